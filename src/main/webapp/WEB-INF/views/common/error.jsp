<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="errors.page.title"/></h1>
<div class="error">${fn:escapeXml(message)}</div>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
