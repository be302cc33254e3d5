package bps.core.repository.log;

import lombok.Getter;

/**
 * The old and new value of a changed field.
 */
@Getter
public class FieldDiff {

    private final String oldValue;
    private final String newValue;

    public FieldDiff(String oldValue, String newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
