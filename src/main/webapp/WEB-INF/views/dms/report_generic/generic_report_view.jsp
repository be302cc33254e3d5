<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1>${fn:escapeXml(report.title)}</h1>
<p>
    <a href="dms/report/generic/list"><spring:message code="common.back"/></a>
    <c:if test="${not empty report.id}">
        <a href="dms/report/generic/${report.id}/edit"><spring:message code="common.edit"/></a>
        <a href="dms/report/generic/${report.id}/download/pdf">PDF</a>
        <a href="dms/report/generic/${report.id}/download/xlsx">XLSX</a>
    </c:if>
</p>
<jsp:include page="generic_report_view.table.jsp"/>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
