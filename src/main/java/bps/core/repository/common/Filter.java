package bps.core.repository.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Describes a query of {@code CommonRepository}: distinct, root alias, joins and where conditions
 * (ANDed). The static {@code and}/{@code or} build condition groups.
 */
@Getter
public class Filter {

    private boolean distinct;
    private String alias;
    private final List<Join> joins = new ArrayList<>();
    private final List<ConditionValue> conditions = new ArrayList<>();

    public Filter distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    /**
     * Sets the alias of the query root (default: the entity's simple name with a lower-case first
     * letter).
     */
    public Filter alias(String alias) {
        this.alias = alias;
        return this;
    }

    public Filter join(Join join) {
        joins.add(join);
        return this;
    }

    public Filter joins(List<Join> joins) {
        if (joins != null) {
            this.joins.addAll(joins);
        }
        return this;
    }

    public Filter where(ConditionValue... conditions) {
        if (conditions != null) {
            this.conditions.addAll(Arrays.asList(conditions));
        }
        return this;
    }

    public static ConditionGroup and(ConditionValue... values) {
        return new ConditionGroup(false, values == null ? null : Arrays.asList(values));
    }

    public static ConditionGroup and(List<? extends ConditionValue> values) {
        return new ConditionGroup(false, values);
    }

    public static ConditionGroup or(ConditionValue... values) {
        return new ConditionGroup(true, values == null ? null : Arrays.asList(values));
    }

    public static ConditionGroup or(List<? extends ConditionValue> values) {
        return new ConditionGroup(true, values);
    }
}
