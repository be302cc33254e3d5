/*
 * Turns a report field value into display text according to its FieldType, through a singleton
 * that holds one formatter per type. Each formatter checks the runtime class of the value and
 * returns an empty string when it does not match. Callers therefore get text rather than a
 * ClassCastException when a value has the wrong class.
 */
package bps.module.dms.service.report.generic.field;

import bps.core.taglib.BPSTags;
import bps.core.util.MessageUtils;
import bps.core.util.ObjectUtils;
import bps.module.admin.model.User;
import bps.module.dms.model.master.Category;
import bps.module.dms.model.master.Classification;
import bps.module.dms.model.master.Status;
import bps.module.dms.model.master.Tag;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public enum FieldTypePrinter {
    INSTANCE;

    /**
     * Filled once in the constructor and only read afterwards; it holds an entry for every
     * FieldType constant.
     */
    private final Map<FieldType, Function<Object, String>> printers = new HashMap<>();

    FieldTypePrinter() {
        printers.put(FieldType.AUTHOR, value -> value instanceof User ? ((User) value).getFullName() : "");
        printers.put(FieldType.STATUS, value -> value instanceof Status ? ((Status) value).getTitle() : "");
        printers.put(FieldType.CATEGORY, value -> value instanceof Category ? ((Category) value).getTitle() : "");
        printers.put(FieldType.CLASSIFICATION,
                value -> value instanceof Classification ? ((Classification) value).getTitle() : "");
        // Accepts either a single Tag or a non-empty ArrayList whose first element is a Tag; any
        // other collection type falls through to the empty string.
        printers.put(FieldType.TAG, value -> {
            if (value instanceof Tag) {
                return ((Tag) value).getTitle();
            } else if (value instanceof ArrayList && ((ArrayList) value).size() > 0
                    && ((ArrayList) value).get(0) instanceof Tag) {
                // the accumulator is a Tag only on the first step, afterwards it is the joined string
                return ((ArrayList) value).stream()
                        .reduce((x, y) -> {
                            // For tags A, B and C, the first step joins two Tags into "A, B", and
                            // the second joins that string with C into "A, B, C".
                            if (x instanceof Tag) {
                                return String.format("%s, %s", ((Tag) x).getTitle(), ((Tag) y).getTitle());
                            } else {
                                return String.format("%s, %s", x, ((Tag) y).getTitle());
                            }
                        }).orElse("")
                        .toString();
            } else {
                return "";
            }
        });
        printers.put(FieldType.BOOLEAN, value -> {
            // A null value is not rejected here; it goes to ObjectUtils.toBoolean and then
            // resolves the yes or no message.
            if (value != null && !(value instanceof Boolean)) {
                return "";
            } else {
                return MessageUtils.getMessage(ObjectUtils.toBoolean((Boolean) value) ? "yes" : "no");
            }
        });
        printers.put(FieldType.INTEGER,
                value -> value instanceof Number ? BPSTags.number(value, 0) : "");
        printers.put(FieldType.DECIMAL,
                value -> value instanceof Number ? BPSTags.number(value, 2) : "");
        printers.put(FieldType.DATE, value -> {
            if (value instanceof Date) {
                return BPSTags.formatDateCommon(value, false);
            } else if (value instanceof LocalDate) {
                // A LocalDate is taken as midnight in the JVM default zone, so it can use the same
                // Date formatter.
                Date date = Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
                return BPSTags.formatDateCommon(date, false);
            } else {
                return "";
            }
        });
        printers.put(FieldType.STRING, value -> value instanceof String ? value.toString() : "");
    }

    public String print(FieldType type, Object value) {
        // A type with no registered printer, including a null type, gives an empty string.
        if (printers.containsKey(type)) {
            return printers.get(type).apply(value);
        }
        return "";
    }
}
