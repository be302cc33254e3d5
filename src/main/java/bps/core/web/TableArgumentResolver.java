/*
 * Merges three sources in a fixed order: annotation defaults, then the order/asc/page array saved
 * in the session, then request parameters, each overriding the last. The merged state is written
 * back to the session, so the next request to the same list starts from it.
 */
package bps.core.web;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.Table;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Builds the Table of a @DefaultOrder parameter from the request parameters page, order and asc,
 * falling back to the state remembered in the session under the table's name and then to the
 * annotation, and puts it in the model as "table".
 */
public class TableArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(DefaultOrder.class) && parameter.getParameterType() == Table.class;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        DefaultOrder defaultOrder = parameter.getParameterAnnotation(DefaultOrder.class);
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        // With an empty name on servlet path "/admin/users" the key is "table./admin/users"; two
        // lists given the same name share one state.
        String key = "table." + (defaultOrder.name().isEmpty() ? request.getServletPath() : defaultOrder.name());
        HttpSession session = request.getSession();
        // The stored array is {order String, asc Boolean, page Integer}, matching the write at the
        // end; any other layout would fail the casts here.
        Object[] stored = (Object[]) session.getAttribute(key);
        Table<Object> table = new Table<>();
        table.setOrder(defaultOrder.order());
        table.setAsc(defaultOrder.asc());
        if (stored != null) {
            table.setOrder((String) stored[0]);
            table.setAsc((Boolean) stored[1]);
            table.setPage((Integer) stored[2]);
        }
        String page = request.getParameter("page");
        if (page != null) {
            // A page below 1 is raised to 1, so "0" or "-3" gives page 1, and a non-numeric value
            // throws NumberFormatException. A POST without a page parameter restarts at page 1.
            table.setPage(Math.max(1, Integer.parseInt(page)));
        } else if ("POST".equals(request.getMethod())) {
            table.setPage(1);
        }
        if (request.getParameter("order") != null) {
            table.setOrder(request.getParameter("order"));
        }
        if (request.getParameter("asc") != null) {
            table.setAsc(Boolean.parseBoolean(request.getParameter("asc")));
        }
        session.setAttribute(key, new Object[]{table.getOrder(), table.isAsc(), table.getPage()});
        mavContainer.addAttribute("table", table);
        return table;
    }
}
