package bps.core.repository.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Conditions joined with AND or OR. Members that restrict nothing are left out; a group without
 * any restricting member restricts nothing itself.
 */
public class ConditionGroup implements ConditionValue {

    private final boolean or;
    private final List<ConditionValue> values;

    public ConditionGroup(boolean or, List<? extends ConditionValue> values) {
        this.or = or;
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    @Override
    public String toJpql(QueryContext context) {
        List<String> parts = new ArrayList<>();
        values.stream().filter(Objects::nonNull).map(v -> v.toJpql(context)).filter(Objects::nonNull).forEach(parts::add);
        if (parts.isEmpty()) {
            return null;
        }
        return parts.size() == 1 ? parts.get(0) : "(" + String.join(or ? " or " : " and ", parts) + ")";
    }
}
