<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="dms.menu.reports.generic"/></h1>

<form action="dms/report/generic/list" method="get">
    <label><spring:message code="dms.column.title"/>
        <input type="text" name="title" value="${fn:escapeXml(dms_generic_report_filter.title)}"></label>
    <input type="hidden" name="page" value="1">
    <button type="submit"><spring:message code="common.filter"/></button>
    <button type="submit" name="reset" value="true"><spring:message code="common.reset"/></button>
</form>

<p><a href="dms/report/generic/add"><spring:message code="common.add"/></a></p>

<table class="list">
    <tr>
        <th><a href="dms/report/generic/list?order=title&asc=${table.order == 'title' ? !table.asc : true}"><spring:message code="dms.column.title"/></a></th>
        <th><spring:message code="common.actions"/></th>
    </tr>
    <c:forEach items="${table.items}" var="r">
        <tr>
            <td><a href="dms/report/generic/${r.id}/view">${fn:escapeXml(r.title)}</a></td>
            <td>
                <a href="dms/report/generic/${r.id}/view"><spring:message code="common.view"/></a>
                <a href="dms/report/generic/${r.id}/edit"><spring:message code="common.edit"/></a>
                <a href="dms/report/generic/${r.id}/copy"><spring:message code="dms.report.generic.copy"/></a>
                <a href="dms/report/generic/${r.id}/download/pdf">PDF</a>
                <a href="dms/report/generic/${r.id}/download/xlsx">XLSX</a>
                <form action="dms/report/generic/${r.id}/delete" method="post" style="display:inline"
                      onsubmit="return confirm('<spring:message code="dms.report.generic.delete.confirm" javaScriptEscape="true"/>')">
                    <button type="submit"><spring:message code="common.delete"/></button>
                </form>
            </td>
        </tr>
    </c:forEach>
    <c:if test="${empty table.items}">
        <tr><td colspan="2"><spring:message code="dms.report.generic.none"/></td></tr>
    </c:if>
</table>

<c:if test="${table.pages > 1}">
    <p>
        <c:if test="${table.page > 1}"><a href="dms/report/generic/list?page=${table.page - 1}"><spring:message code="common.previous"/></a></c:if>
        <spring:message code="common.page"/> ${table.page} / ${table.pages}
        <c:if test="${table.page < table.pages}"><a href="dms/report/generic/list?page=${table.page + 1}"><spring:message code="common.next"/></a></c:if>
    </p>
</c:if>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
