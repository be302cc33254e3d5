<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<div class="report-result">
<c:choose>
    <c:when test="${not empty reportError}">
        <div class="error">${fn:escapeXml(reportError)}</div>
    </c:when>
    <c:otherwise>
        <table class="list">
            <tr>
                <c:forEach items="${report.columnFields}" var="f"><th>${fn:escapeXml(f.translatedName)}</th></c:forEach>
            </tr>
            <c:forEach items="${table.items}" var="row">
                <tr>
                    <c:forEach items="${row.cells}" var="cell"><td>${fn:escapeXml(cell)}</td></c:forEach>
                </tr>
            </c:forEach>
        </table>
        <p><spring:message code="dms.report.generic.total" arguments="${table.total}"/></p>
    </c:otherwise>
</c:choose>
</div>
