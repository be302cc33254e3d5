package bps.core.repository.common;

/**
 * A part of a where clause: a single {@link Condition} or a {@link ConditionGroup}.
 */
public interface ConditionValue {

    /**
     * Renders this condition as JPQL, registering its values as named parameters of the context.
     *
     * @return the JPQL, or null when this condition restricts nothing
     */
    String toJpql(QueryContext context);
}
