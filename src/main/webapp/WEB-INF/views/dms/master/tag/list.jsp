<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="ctx" value="tag"/>
<%@ include file="/WEB-INF/views/dms/master/common/list.jspf" %>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
