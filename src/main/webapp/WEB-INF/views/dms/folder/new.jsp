<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="dms.list.new_folder"/></h1>
<c:set var="action" value="dms/folder/new"/>
<%@ include file="/WEB-INF/views/dms/folder/form.jspf" %>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
