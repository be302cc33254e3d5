package bps.core.util;

import java.util.Arrays;

import org.springframework.validation.Errors;

/**
 * Checked platform exception: a code, a message key and the message parameters. The parameters
 * fill the message placeholders in their order ({0}, {1}, ...); their names only describe them.
 */
public class BPException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final WEP[] NO_PARAMS = new WEP[0];

    private final String code;

    private final String messageKey;

    private final WEP[] params;

    public BPException(String code, String messageKey) {
        this(code, messageKey, NO_PARAMS);
    }

    public BPException(String code, String messageKey, WEP[] params) {
        super(messageKey);
        this.code = code;
        this.messageKey = messageKey;
        this.params = params == null ? NO_PARAMS : params.clone();
    }

    public BPException(String messageKey, WEP[] params) {
        this(messageKey, messageKey, params);
    }

    public String getCode() {
        return code;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * The parameter values in order, as message arguments. Numbers are passed as text so that ids
     * are not printed with grouping separators.
     */
    public Object[] getParamValues() {
        return Arrays.stream(params)
                .map(p -> p == null ? null : p.getValue())
                .map(v -> v instanceof Number ? v.toString() : v)
                .toArray();
    }

    /**
     * The localized message of the key with the parameters filled in.
     */
    @Override
    public String getMessage() {
        return MessageUtils.getMessage(messageKey, getParamValues());
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }

    /**
     * Adds this exception as a global error (key, parameters and the resolved text as default).
     */
    public void describeException(Errors errors) {
        errors.reject(messageKey, getParamValues(), getMessage());
    }

    /**
     * A named message parameter.
     */
    public static class WEP {

        private final String name;

        private final Object value;

        public WEP(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
