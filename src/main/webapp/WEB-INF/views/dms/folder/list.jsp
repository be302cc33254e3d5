<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="dms.menu.folder"/></h1>
<c:set var="base" value="folder"/>
<%@ include file="/WEB-INF/views/dms/folder/documents.jspf" %>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
