<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="dms.list.rename_folder"/></h1>
<c:set var="action" value="dms/folder/edit"/>
<%@ include file="/WEB-INF/views/dms/folder/form.jspf" %>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
