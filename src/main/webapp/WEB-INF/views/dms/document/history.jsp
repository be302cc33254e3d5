<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="cb" value="${callback == 'folder' or callback == 'wiki' or callback == 'approval-requests' ? callback : ''}"/>
<h1><spring:message code="dms.doc.history"/></h1>
<spring:hasBindErrors name="filter"><div class="error"><c:forEach items="${errors.allErrors}" var="e">
    <spring:message message="${e}" htmlEscape="true"/><br></c:forEach></div></spring:hasBindErrors>
<p><a href="dms/document/${documentId}/${contextMode == 'edit' ? 'edit' : 'view'}?callback=${cb}"><spring:message code="dms.doc.view"/></a>
    | <a href="dms/${not empty cb ? cb : isWiki ? 'wiki' : 'folder'}?folderId=${folderId}"><spring:message code="common.back"/></a></p>
<table class="list">
    <tr><th><spring:message code="dms.doc.date"/></th><th><spring:message code="dms.doc.user"/></th><th><spring:message code="dms.doc.event"/></th></tr>
    <c:forEach items="${table.items}" var="row">
    <tr><td>${bps:formatDateCommon(row.date, true)}</td>
        <td>${fn:escapeXml(row.user.fullName)}</td>
        <%-- args are stored HTML (values escaped when written) and may hold commas: passed as one argument --%>
        <td><spring:message code="${row.message}" text="${row.message}" htmlEscape="false"><spring:argument value="${row.args}"/></spring:message></td></tr>
    </c:forEach>
</table>
<c:if test="${table.pages > 1}"><p><spring:message code="common.page"/>:
    <c:forEach begin="1" end="${table.pages}" var="p">
        <c:choose><c:when test="${p == table.page}">${p}</c:when>
        <c:otherwise><a href="dms/document/${documentId}/history?callback=${cb}&amp;contextMode=${fn:escapeXml(contextMode)}&amp;page=${p}">${p}</a></c:otherwise></c:choose>
    </c:forEach></p></c:if>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
