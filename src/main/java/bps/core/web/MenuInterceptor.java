/*
 * After a handler runs, looks up the signed-in user through UserArgumentResolver.currentUser,
 * which caches the entity as a request attribute, and stores that user's menu from BPS as the
 * request attribute "menu" for the view to render.
 */
package bps.core.web;

import bps.core.component.BPS;
import bps.core.repository.CommonRepository;
import bps.module.admin.model.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Hands every rendered page the signed-in user and the menu of every module for that user.
 */
public class MenuInterceptor extends HandlerInterceptorAdapter {

    private final CommonRepository repository;

    private final BPS bps;

    public MenuInterceptor(CommonRepository repository, BPS bps) {
        this.repository = repository;
        this.bps = bps;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
                           ModelAndView modelAndView) {
        // Skipped when no named view will be rendered: no model, a view given as an object rather
        // than a name, or a redirect or forward.
        if (modelAndView == null || modelAndView.getViewName() == null
                || modelAndView.getViewName().startsWith("redirect:") || modelAndView.getViewName().startsWith("forward:")) {
            return;
        }
        User user = UserArgumentResolver.currentUser(repository, request);
        if (user != null) {
            request.setAttribute("menu", bps.getMenu(user));
        }
    }
}
