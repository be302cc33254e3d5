<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="dms.menu.approval-requests"/></h1>
<spring:hasBindErrors name="document_filter">
    <c:forEach items="${errors.globalErrors}" var="e"><div class="error"><spring:message message="${e}"/></div></c:forEach>
</spring:hasBindErrors>
<form action="dms/approval-requests" method="post">
    <label><spring:message code="dms.column.title"/>
        <input name="name" value="${fn:escapeXml(document_filter.name)}"></label>
    <button><spring:message code="common.filter"/></button>
</form>
<c:set var="sortAsc" value="${not table.asc}"/>
<table class="list">
    <tr>
        <th><a href="dms/approval-requests?order=name&amp;asc=${table.order == 'name' ? sortAsc : true}"><spring:message code="dms.column.title"/></a></th>
        <th><a href="dms/approval-requests?order=number&amp;asc=${table.order == 'number' ? sortAsc : true}"><spring:message code="dms.pages.document.field.number"/></a></th>
        <th><spring:message code="dms.report.generic.field.document.version"/></th>
        <th><spring:message code="dms.report.generic.field.document.status"/></th>
        <th><a href="dms/approval-requests?order=validityDate&amp;asc=${table.order == 'validityDate' ? sortAsc : true}"><spring:message code="dms.document.validity_date"/></a></th>
        <th><spring:message code="dms.pages.document.field.author"/></th>
        <th><spring:message code="common.actions"/></th>
    </tr>
    <c:forEach items="${table.items}" var="x">
        <%-- links follow the row's rights: EDIT (not while locked) or MANAGE edit, MANAGE deletes --%>
        <c:set var="canEdit" value="${admin}"/>
        <c:set var="canManage" value="${admin}"/>
        <c:forEach items="${x.document.userRightList}" var="r">
            <c:if test="${r.user.id == currentUser.id}">
                <c:if test="${r.operation == 'MANAGE'}"><c:set var="canManage" value="${true}"/><c:set var="canEdit" value="${true}"/></c:if>
                <c:if test="${r.operation == 'EDIT' and not x.document.lock}"><c:set var="canEdit" value="${true}"/></c:if>
            </c:if>
        </c:forEach>
        <c:forEach items="${x.document.roleRightList}" var="r">
            <c:forEach items="${positions}" var="p">
                <c:if test="${r.position.id == p.id}">
                    <c:if test="${r.operation == 'MANAGE'}"><c:set var="canManage" value="${true}"/><c:set var="canEdit" value="${true}"/></c:if>
                    <c:if test="${r.operation == 'EDIT' and not x.document.lock}"><c:set var="canEdit" value="${true}"/></c:if>
                </c:if>
            </c:forEach>
        </c:forEach>
        <tr>
            <td><a href="dms/approval-requests/${x.document.id}/viewDocument?version=${x.id}">${fn:escapeXml(x.name)}</a>
                <c:forEach items="${x.files}" var="f"><br><a href="dms/document/${x.document.id}/files/${fn:escapeXml(f.guid)}">${fn:escapeXml(f.name)}</a></c:forEach></td>
            <td>${fn:escapeXml(x.number)}</td>
            <td>${x.version}</td>
            <td>${fn:escapeXml(x.status.title)}</td>
            <td>${bps:formatDateCommon(x.validityDate, false)}</td>
            <td>${fn:escapeXml(x.author.fullName)}</td>
            <td>
                <a href="dms/approval-requests/${x.document.id}/viewDocument?version=${x.id}"><spring:message code="common.view"/></a>
                <c:if test="${canEdit}"><a href="dms/approval-requests/${x.document.id}/editDocument"><spring:message code="common.edit"/></a></c:if>
                <a href="dms/approval-requests/${x.document.id}/history/view"><spring:message code="common.history"/></a>
                <c:if test="${canManage}">
                    <form action="dms/approval-requests/${x.document.id}/delete" method="post" style="display:inline"><button><spring:message code="common.delete"/></button></form>
                </c:if>
            </td>
        </tr>
    </c:forEach>
</table>
<c:if test="${table.pages > 1}">
    <p>
        <c:if test="${table.page > 1}"><a href="dms/approval-requests?page=${table.page - 1}"><spring:message code="common.previous"/></a></c:if>
        <spring:message code="common.page"/> ${table.page} / ${table.pages}
        <c:if test="${table.page < table.pages}"><a href="dms/approval-requests?page=${table.page + 1}"><spring:message code="common.next"/></a></c:if>
    </p>
</c:if>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
