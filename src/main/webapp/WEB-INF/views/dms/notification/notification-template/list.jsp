<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="base" value="dms/notification/notification-template"/>
<c:set var="filter" value="${DMS_NOTIFICATION_TEMPLATE_FILTER}"/>
<h1><spring:message code="dms.menu.notification.notification-templates"/></h1>
<form action="${base}/list" method="get">
    <label><spring:message code="dms.column.title"/> <input name="title" value="${fn:escapeXml(filter.title)}"></label>
    <label><spring:message code="dms.notification.template.type"/>
        <select name="type">
            <option value=""></option>
            <c:forEach items="${types}" var="t">
                <option value="${t}" ${filter.type == t ? 'selected' : ''}>${fn:escapeXml(t.translatedName)}</option>
            </c:forEach>
        </select>
    </label>
    <button><spring:message code="common.filter"/></button>
    <a href="${base}/list?reset"><spring:message code="common.reset"/></a>
</form>
<c:if test="${existAvailableTypes}">
    <p><a href="${base}/add"><spring:message code="common.add"/></a></p>
</c:if>
<table class="list">
    <tr>
        <th><a href="${base}/list?order=title&asc=${!(table.order == 'title' && table.asc)}"><spring:message code="dms.column.title"/></a></th>
        <th><spring:message code="dms.notification.template.type"/></th>
        <th><spring:message code="common.actions"/></th>
    </tr>
    <c:forEach items="${table.items}" var="item">
        <tr>
            <td><a href="${base}/${item.id}/edit">${fn:escapeXml(item.title)}</a></td>
            <td>${fn:escapeXml(item.type.translatedName)}</td>
            <td>
                <a href="${base}/${item.id}/edit"><spring:message code="common.edit"/></a>
                <form action="${base}/${item.id}/delete" method="post" style="display:inline"><button><spring:message code="common.delete"/></button></form>
            </td>
        </tr>
    </c:forEach>
</table>
<p>
    <c:if test="${table.page > 1}"><a href="${base}/list?page=${table.page - 1}"><spring:message code="common.previous"/></a></c:if>
    <spring:message code="common.page"/> ${table.page} / ${table.pages} (${table.total})
    <c:if test="${table.page < table.pages}"><a href="${base}/list?page=${table.page + 1}"><spring:message code="common.next"/></a></c:if>
</p>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
