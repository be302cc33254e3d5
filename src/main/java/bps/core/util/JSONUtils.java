package bps.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * JSON answers for forms posted by script.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * {"success": true|false, "errors": [{"field": name or null for a global error, "message": text}]}.
     * A message is resolved from the error's codes and arguments, then its default message, then
     * its code. The module id is accepted for the platform signature; keys are used as written.
     */
    public static Map<String, Object> jsonResponse(BindingResult br, String module) {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> errors = new ArrayList<>();
        if (br != null) {
            for (ObjectError error : br.getAllErrors()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("field", error instanceof FieldError ? ((FieldError) error).getField() : null);
                item.put("message", resolve(error));
                errors.add(item);
            }
        }
        result.put("success", br == null || !br.hasErrors());
        result.put("errors", errors);
        return result;
    }

    private static String resolve(ObjectError error) {
        String message = MessageUtils.resolve(error);
        return message == null ? error.getCode() : message;
    }
}
