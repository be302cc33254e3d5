<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="dms.notification.template"/></h1>
<c:set var="action" value="dms/notification/notification-template/add"/>
<%@ include file="form.jspf" %>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
