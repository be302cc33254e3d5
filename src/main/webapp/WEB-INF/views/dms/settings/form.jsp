<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="dms.menu.settings"/></h1>
<form:form modelAttribute="settings" action="dms/settings/edit" method="post">
    <form:errors element="div" cssClass="error"/>
    <form:hidden path="id"/>
    <p><label><spring:message code="dms.settings.version_auto_inc"/> <form:input path="versionAutoInc"/></label>
        <form:errors path="versionAutoInc" cssClass="error"/></p>
    <p><label><spring:message code="dms.settings.notification_delta_days"/> <form:input path="notificationDeltaDays"/></label>
        <form:errors path="notificationDeltaDays" cssClass="error"/></p>
    <button name="save" value="save"><spring:message code="common.save"/></button>
</form:form>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
