/*
 * Renders one JPQL predicate through toJpql: paths go through QueryContext.path, and values are
 * registered as numbered parameters with context.parameter, which the context binds to the query
 * later. Each factory builds the condition once, and ifNotEmpty is the only state changed
 * afterwards. A null result means the condition restricts nothing, and ConditionGroup leaves it
 * out. FALSE, an empty IN list and a null value with an ordering operator render as "1 = 0", which
 * matches nothing.
 */
package bps.core.repository.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A single where condition. Paths are resolved by {@link QueryContext#path(String)}; values are
 * bound as named parameters. After {@link #ifNotEmpty()} the condition drops out when its value
 * (or any placeholder value) is null, an empty string or an empty collection.
 */
public class Condition implements ConditionValue {

    /**
     * Only the six comparison operators carry a sign, and the default branch of toJpql reads it;
     * every other operator has its own case there.
     */
    private enum Operator {
        EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_OR_EQUAL("<="), GREATER(">"), GREATER_OR_EQUAL(">="),
        ANYWHERE(null), IN(null), IS_NULL(null), CONTAINS(null), NOT_CONTAINS(null), IN_SUBQUERY(null), FALSE(null);

        private final String sign;

        Operator(String sign) {
            this.sign = sign;
        }
    }

    private final Operator operator;
    private final String path;
    private final Concat concat;
    private final Object value;
    private final String subquery;
    private final List<Placeholder> placeholders;
    private boolean ifNotEmpty;

    /**
     * Placeholders are non-null only for IN_SUBQUERY, and they are streamed only for that
     * operator.
     */
    private Condition(Operator operator, String path, Concat concat, Object value, String subquery, Placeholder[] placeholders) {
        this.operator = operator;
        this.path = path;
        this.concat = concat;
        this.value = value;
        this.subquery = subquery;
        this.placeholders = placeholders == null ? null : Arrays.asList(placeholders);
    }

    private static Condition of(Operator operator, String path, Object value) {
        return new Condition(operator, path, null, value, null, null);
    }

    public static Condition equal(String path, Object value) {
        return of(Operator.EQUAL, path, value);
    }

    public static Condition notEqual(String path, Object value) {
        return of(Operator.NOT_EQUAL, path, value);
    }

    public static Condition less(String path, Object value) {
        return of(Operator.LESS, path, value);
    }

    public static Condition lessOrEqual(String path, Object value) {
        return of(Operator.LESS_OR_EQUAL, path, value);
    }

    public static Condition greater(String path, Object value) {
        return of(Operator.GREATER, path, value);
    }

    public static Condition greaterOrEqual(String path, Object value) {
        return of(Operator.GREATER_OR_EQUAL, path, value);
    }

    /**
     * Case-insensitive match of the value anywhere in the path's text.
     */
    public static Condition anywhere(String path, String value) {
        return of(Operator.ANYWHERE, path, value);
    }

    /**
     * Case-insensitive match of the value anywhere in the concatenated text.
     */
    public static Condition anywhere(Concat expression, String value) {
        // The path stays null, so toJpql renders the concatenation instead of resolving a path.
        return new Condition(Operator.ANYWHERE, null, expression, value, null, null);
    }

    public static Condition in(String path, Collection<?> values) {
        return of(Operator.IN, path, values);
    }

    /**
     * IS NULL, or IS EMPTY on a collection path.
     */
    public static Condition isNull(String path) {
        return of(Operator.IS_NULL, path, null);
    }

    /**
     * The collection at the path holds the element (MEMBER OF).
     */
    public static Condition contains(String collectionPath, Object element) {
        return of(Operator.CONTAINS, collectionPath, element);
    }

    public static Condition notContains(String collectionPath, Object element) {
        return of(Operator.NOT_CONTAINS, collectionPath, element);
    }

    /**
     * {@code path in (jpql)}; the named parameters of the JPQL are bound from the placeholders.
     */
    public static Condition inSubquery(String path, String jpql, Placeholder... placeholders) {
        return new Condition(Operator.IN_SUBQUERY, path, null, null, jpql, placeholders);
    }

    public static Placeholder placeholder(String name, Object value) {
        return new Placeholder(name, value);
    }

    /**
     * A condition that matches nothing.
     */
    public static Condition alwaysFalse() {
        // No path is needed, because toJpql returns before it resolves one.
        return of(Operator.FALSE, null, null);
    }

    public static Concat concat(String... paths) {
        return new Concat(paths);
    }

    /**
     * Drops this condition when its value is empty.
     */
    public Condition ifNotEmpty() {
        // Mutates this instance and returns it so it can be chained after a factory call.
        ifNotEmpty = true;
        return this;
    }

    @Override
    public String toJpql(QueryContext context) {
        // hasEmptyValue is false for FALSE and IS_NULL, so those two never drop out.
        if (ifNotEmpty && hasEmptyValue()) {
            return null;
        }
        if (operator == Operator.FALSE) {
            return "1 = 0";
        }
        String p = concat != null ? concat.toJpql(context) : context.path(path);
        switch (operator) {
            case ANYWHERE:
                // Lower-casing with Locale.ROOT on both sides makes the match case-insensitive. A
                // null value gives the pattern "%%", which every non-null text matches.
                String text = value == null ? "" : value.toString().toLowerCase(Locale.ROOT);
                return "lower(" + p + ") like " + context.parameter("%" + text + "%");
            case IN:
                Collection<?> values = (Collection<?>) value;
                // Passing the resolved path lets the context convert each element to the
                // attribute's type. For example, Integer ids against a Long attribute are bound as
                // Longs.
                return values == null || values.isEmpty() ? "1 = 0" : p + " in (" + context.parameter(values, p) + ")";
            case IS_NULL:
                // A collection attribute cannot be tested with "is null", so "is empty" is used
                // instead.
                return p + (context.isCollection(p) ? " is empty" : " is null");
            case CONTAINS:
                // A null path skips type conversion, and the element is bound as given.
                return context.parameter(value, null) + " member of " + p;
            case NOT_CONTAINS:
                return context.parameter(value, null) + " not member of " + p;
            case IN_SUBQUERY:
                // Placeholders are registered under their own names, so the subquery must use
                // exactly those :name references.
                placeholders.forEach(ph -> context.placeholder(ph.getName(), ph.getValue()));
                return p + " in (" + subquery + ")";
            default:
                if (value == null) {
                    // EQUAL and NOT_EQUAL with null become null tests, and an ordering operator
                    // becomes "1 = 0". For example, less("age", null) matches nothing.
                    return operator == Operator.EQUAL ? p + " is null" : operator == Operator.NOT_EQUAL ? p + " is not null" : "1 = 0";
                }
                // With root alias "order_", notEqual("state", 3) gives "(order_.state <> :p1 or
                // order_.state is null)", with :p1 bound to 3 converted to the attribute type.
                String comparison = p + " " + operator.sign + " " + context.parameter(value, p);
                // A field without a value also differs from the given value.
                return operator == Operator.NOT_EQUAL ? "(" + comparison + " or " + p + " is null)" : comparison;
        }
    }

    private boolean hasEmptyValue() {
        // A subquery counts as empty when any of its placeholders is empty.
        if (operator == Operator.IN_SUBQUERY) {
            return placeholders.stream().anyMatch(ph -> isEmpty(ph.getValue()));
        }
        return operator != Operator.FALSE && operator != Operator.IS_NULL && isEmpty(value);
    }

    /**
     * A string of only spaces is not empty.
     */
    private static boolean isEmpty(Object value) {
        return value == null
                || value instanceof String && ((String) value).isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    /**
     * A named parameter of a subquery.
     */
    @Getter
    public static class Placeholder {
        private final String name;
        private final Object value;

        public Placeholder(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Paths concatenated as text, optionally with a delimiter between them.
     */
    public static class Concat {
        /**
         * Arrays.asList gives a fixed-size list. toJpql takes its last element, so at least one
         * path is needed.
         */
        private final List<String> paths;
        private String delimiter = "";

        public Concat(String... paths) {
            this.paths = Arrays.asList(paths);
        }

        public Concat delimiter(String delimiter) {
            this.delimiter = delimiter == null ? "" : delimiter;
            return this;
        }

        String toJpql(QueryContext context) {
            List<String> parts = paths.stream().map(context::path).collect(Collectors.toList());
            // Single quotes in the delimiter are doubled so it stays one JPQL string literal.
            String literal = "'" + delimiter.replace("'", "''") + "'";
            // Two-argument CONCAT nested from the right: CONCAT(a, CONCAT(' ', b))
            String result = parts.get(parts.size() - 1);
            for (int i = parts.size() - 2; i >= 0; i--) {
                if (!delimiter.isEmpty()) {
                    result = "concat(" + literal + ", " + result + ")";
                }
                result = "concat(" + parts.get(i) + ", " + result + ")";
            }
            return result;
        }
    }
}
