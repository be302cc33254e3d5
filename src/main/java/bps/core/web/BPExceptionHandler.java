/*
 * Turns a BPException escaping any controller into the common/error view, with the exception's
 * localized message under "message" and a status chosen from its key.
 */
package bps.core.web;

import bps.core.util.BPException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

/**
 * Shows a BPException that leaves a handler as the error page; errors.not_found answers 404.
 */
@ControllerAdvice
public class BPExceptionHandler {

    @ExceptionHandler(BPException.class)
    public ModelAndView handle(BPException e, HttpServletResponse response) {
        // Only the exact key errors.not_found gives 404; every other key answers 400 Bad Request.
        response.setStatus("errors.not_found".equals(e.getMessageKey())
                ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_BAD_REQUEST);
        return new ModelAndView("common/error", "message", e.getMessage());
    }
}
