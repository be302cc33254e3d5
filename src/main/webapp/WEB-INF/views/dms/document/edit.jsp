<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/dms/document/form.jspf" %>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
