package bps.core.util;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Static access to the application's MessageSource in the current locale
 * ({@link LocaleContextHolder}). The bean stores the MessageSource on construction; before that,
 * and for a missing key, the key itself is returned.
 */
@Component
public class MessageUtils {

    private static volatile MessageSource messageSource;

    public MessageUtils(MessageSource messageSource) {
        MessageUtils.messageSource = messageSource;
    }

    public static String getMessage(String code) {
        return getMessage(code, (Object[]) null);
    }

    public static String getMessage(String code, Object... args) {
        MessageSource source = messageSource;
        if (source == null || code == null) {
            return code;
        }
        return source.getMessage(code, args, code, LocaleContextHolder.getLocale());
    }

    /**
     * Resolves a resolvable (e.g. a binding error): its codes in order, then its default message.
     * Returns null when nothing resolves (before start-up: the default message).
     */
    public static String resolve(MessageSourceResolvable resolvable) {
        MessageSource source = messageSource;
        if (source == null || resolvable == null) {
            return resolvable == null ? null : resolvable.getDefaultMessage();
        }
        try {
            return source.getMessage(resolvable, LocaleContextHolder.getLocale());
        } catch (NoSuchMessageException e) {
            return null;
        }
    }
}
