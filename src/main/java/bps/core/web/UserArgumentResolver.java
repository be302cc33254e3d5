/*
 * Supplies the signed-in user's entity to handler methods and, through the static currentUser, to
 * MenuInterceptor. Both share the request attribute "currentUser", so once a user is found, later
 * calls in the same request reuse it without another query.
 */
package bps.core.web;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Hands an unannotated User handler parameter the signed-in user's entity.
 */
public class UserArgumentResolver implements HandlerMethodArgumentResolver {

    static final String CURRENT_USER = "currentUser";

    private final CommonRepository repository;

    public UserArgumentResolver(CommonRepository repository) {
        this.repository = repository;
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Only a User parameter with no annotations is claimed, so an annotated User parameter
        // such as a @ModelAttribute form object is left to other resolvers.
        return parameter.getParameterType() == User.class && parameter.getParameterAnnotations().length == 0;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        return currentUser(repository, webRequest.getNativeRequest(HttpServletRequest.class));
    }

    /**
     * The signed-in user's entity, looked up once per request and kept as the request attribute
     * "currentUser" (the pages read it there too).
     */
    static User currentUser(CommonRepository repository, HttpServletRequest request) {
        User user = (User) request.getAttribute(CURRENT_USER);
        Principal principal = request.getUserPrincipal();
        // Anonymous requests have no principal and get null; otherwise the user is matched on its
        // login field by the principal's name. When no user has that login, null is stored and the
        // next call queries again.
        if (user == null && principal != null) {
            user = repository.find(User.class, new Filter().where(Condition.equal("login", principal.getName())));
            request.setAttribute(CURRENT_USER, user);
        }
        return user;
    }
}
