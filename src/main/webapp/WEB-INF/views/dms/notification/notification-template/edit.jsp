<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="dms.notification.template"/>: ${fn:escapeXml(template.title)}</h1>
<c:set var="action" value="dms/notification/notification-template/${template.id}/edit"/>
<%@ include file="form.jspf" %>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
