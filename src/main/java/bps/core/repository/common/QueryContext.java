package bps.core.repository.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.Query;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

/**
 * Turns a {@link Filter} on a root entity into the parts of a JPQL query and holds its named
 * parameters.
 * <p>
 * Path rule: a path that holds a function call, or whose first segment is the root alias or a join
 * alias, is used as written; any other path is prefixed with the root alias.
 */
public class QueryContext {

    private static final Pattern ORDER_KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("right", "left", "order", "group", "select", "from",
            "where", "join", "inner", "outer", "full", "member", "by", "and", "or", "not", "in", "is", "as", "on",
            "with", "fetch", "all", "case", "end", "new", "class", "set", "update", "delete", "having"));

    private final Metamodel metamodel;
    private final EntityType<?> root;
    private final String rootAlias;
    private final Filter filter;
    private final Map<String, Join> joins = new LinkedHashMap<>();
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private int parameterCount;
    private String where;

    public QueryContext(Metamodel metamodel, Class<?> rootType, Filter filter) {
        this.metamodel = metamodel;
        this.root = metamodel.entity(rootType);
        this.filter = filter == null ? new Filter() : filter;
        String alias = this.filter.getAlias();
        if (alias == null || alias.isEmpty()) {
            String name = rootType.getSimpleName();
            alias = Character.toLowerCase(name.charAt(0)) + name.substring(1);
            if (RESERVED.contains(alias)) {
                alias = alias + "_";
            }
        }
        this.rootAlias = alias;
        this.filter.getJoins().forEach(j -> joins.put(j.getAlias(), j));
    }

    public String getRootAlias() {
        return rootAlias;
    }

    public boolean isDistinct() {
        return filter.isDistinct();
    }

    /**
     * @return " from Entity alias [joins]"
     */
    public String from() {
        StringBuilder sb = new StringBuilder(" from ").append(root.getName()).append(' ').append(rootAlias);
        joins.values().forEach(j -> sb.append(j.isInner() ? " inner join " : " left join ")
                .append(path(j.getPath())).append(' ').append(j.getAlias()));
        return sb.toString();
    }

    /**
     * @return " where ..." or "" when nothing restricts the query; rendered once
     */
    public String where() {
        if (where == null) {
            String conditions = new ConditionGroup(false, filter.getConditions()).toJpql(this);
            where = conditions == null ? "" : " where " + conditions;
        }
        return where;
    }

    /**
     * Binds the parameters registered while rendering the where clause.
     */
    public void bind(Query query) {
        parameters.forEach(query::setParameter);
    }

    public String path(String path) {
        if (path == null || path.contains("(")) {
            return path;
        }
        String first = firstSegment(path);
        return first.equals(rootAlias) || joins.containsKey(first) ? path : rootAlias + "." + path;
    }

    /**
     * @return ":name" of a new parameter holding the value
     */
    public String parameter(Object value) {
        String name = "p" + ++parameterCount;
        parameters.put(name, value);
        return ":" + name;
    }

    /**
     * Like {@link #parameter(Object)}, converting the value to the type of the compared attribute
     * where they differ (a java.util.Date for a LocalDate attribute, an int for a long, ...).
     */
    public String parameter(Object value, String resolvedPath) {
        Class<?> type = resolvedPath == null ? null : valueType(resolvedPath);
        if (value instanceof java.util.Collection) {
            return parameter(((java.util.Collection<?>) value).stream().map(v -> convert(v, type)).collect(Collectors.toList()));
        }
        return parameter(convert(value, type));
    }

    /**
     * Registers a parameter under its own name (used by subqueries).
     */
    public void placeholder(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * @return whether the (resolved) path denotes a collection attribute
     */
    public boolean isCollection(String resolvedPath) {
        Attribute<?, ?> attribute = attribute(resolvedPath);
        return attribute != null && attribute.isCollection();
    }

    /**
     * Resolves an order key of a table: a join alias or an alias-qualified path as written, any
     * other path prefixed with the root alias.
     *
     * @return the order expression, or null when the key is not a known path
     */
    public String orderPath(String key) {
        if (key == null || !ORDER_KEY.matcher(key).matches()) {
            return null;
        }
        String resolved = path(key);
        return resolved.indexOf('.') < 0 || attribute(resolved) != null ? resolved : null;
    }

    /**
     * @return whether the expression is a single-valued attribute of the root itself, whose column
     * is part of the selected root
     */
    public boolean isRootColumn(String resolvedPath) {
        String[] segments = resolvedPath.split("\\.");
        if (segments.length != 2 || !segments[0].equals(rootAlias)) {
            return false;
        }
        Attribute<?, ?> attribute = attribute(resolvedPath);
        return attribute != null && !attribute.isCollection();
    }

    /**
     * Replaces an order expression that equals the path of a join by the join's alias.
     */
    public String joinAliasFor(String expression) {
        String trimmed = expression.trim();
        for (Join join : joins.values()) {
            if (path(join.getPath()).equals(trimmed)) {
                return join.getAlias();
            }
        }
        return trimmed;
    }

    /**
     * @return the join paths marked as fetch, relative to the root ("document.userRightList")
     */
    public List<String> fetchPaths() {
        return joins.values().stream().filter(Join::isFetch).map(j -> rootRelative(path(j.getPath())))
                .filter(p -> p != null && !p.isEmpty()).collect(Collectors.toList());
    }

    private String rootRelative(String resolvedPath) {
        String first = firstSegment(resolvedPath);
        String rest = resolvedPath.length() > first.length() ? resolvedPath.substring(first.length() + 1) : "";
        if (first.equals(rootAlias)) {
            return rest;
        }
        Join join = joins.get(first);
        if (join == null || resolvedPath.contains("(")) {
            return null;
        }
        String base = rootRelative(path(join.getPath()));
        return base == null ? null : rest.isEmpty() ? base : base + "." + rest;
    }

    private static String firstSegment(String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * @return the attribute the last segment of an alias-qualified path denotes, or null
     */
    private Attribute<?, ?> attribute(String resolvedPath) {
        if (resolvedPath == null || resolvedPath.contains("(")) {
            return null;
        }
        String[] segments = resolvedPath.split("\\.");
        ManagedType<?> type = aliasType(segments[0], 0);
        Attribute<?, ?> attribute = null;
        for (int i = 1; i < segments.length; i++) {
            if (type == null) {
                return null;
            }
            try {
                attribute = type.getAttribute(segments[i]);
            } catch (IllegalArgumentException e) {
                return null;
            }
            type = managedType(attribute);
        }
        return attribute;
    }

    /**
     * @return the Java type of the values the path yields (the element type for collections)
     */
    private Class<?> valueType(String resolvedPath) {
        Attribute<?, ?> attribute = attribute(resolvedPath);
        if (attribute == null && joins.containsKey(resolvedPath)) {
            attribute = attribute(path(joins.get(resolvedPath).getPath()));
        }
        if (attribute == null) {
            return null;
        }
        return attribute instanceof PluralAttribute ? ((PluralAttribute<?, ?, ?>) attribute).getElementType().getJavaType()
                : attribute.getJavaType();
    }

    private ManagedType<?> aliasType(String alias, int depth) {
        if (alias.equals(rootAlias)) {
            return root;
        }
        Join join = joins.get(alias);
        if (join == null || depth > joins.size()) {
            return null;
        }
        String[] segments = path(join.getPath()).split("\\.");
        ManagedType<?> type = aliasType(segments[0], depth + 1);
        for (int i = 1; i < segments.length && type != null; i++) {
            try {
                type = managedType(type.getAttribute(segments[i]));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return type;
    }

    private static ManagedType<?> managedType(Attribute<?, ?> attribute) {
        Type<?> type = attribute instanceof PluralAttribute ? ((PluralAttribute<?, ?, ?>) attribute).getElementType()
                : attribute instanceof SingularAttribute ? ((SingularAttribute<?, ?>) attribute).getType() : null;
        return type instanceof ManagedType ? (ManagedType<?>) type : null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof Date) {
            LocalDateTime dateTime = (value instanceof java.sql.Date ? new Date(((Date) value).getTime()) : (Date) value)
                    .toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            if (type == LocalDate.class) {
                return dateTime.toLocalDate();
            }
            if (type == LocalDateTime.class) {
                return dateTime;
            }
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Long.class || type == long.class) {
                return n.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return n.intValue();
            }
            if (type == Short.class || type == short.class) {
                return n.shortValue();
            }
            if (type == Double.class || type == double.class) {
                return n.doubleValue();
            }
            if (type == Float.class || type == float.class) {
                return n.floatValue();
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(n.toString());
            }
            if (type == BigInteger.class) {
                return BigInteger.valueOf(n.longValue());
            }
        }
        return value;
    }
}
