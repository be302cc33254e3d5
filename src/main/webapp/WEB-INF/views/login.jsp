<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h1><spring:message code="login.title"/></h1>
<c:if test="${param.error != null}"><div class="error"><spring:message code="login.error"/></div></c:if>
<form action="login" method="post">
    <p><label><spring:message code="login.username"/> <input name="username" autofocus></label></p>
    <p><label><spring:message code="login.password"/> <input name="password" type="password"></label></p>
    <button><spring:message code="login.submit"/></button>
</form>
<%@ include file="/WEB-INF/views/common/footer.jspf" %>
