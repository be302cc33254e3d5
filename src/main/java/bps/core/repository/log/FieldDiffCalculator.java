package bps.core.repository.log;

import java.util.List;

/**
 * Computes the differences of one field for the change log. Implementations need a public no-arg
 * constructor.
 */
public interface FieldDiffCalculator {

    /**
     * @param fieldName the Java field name
     * @return the differences, or null when this calculator does not handle the field
     */
    <T> List<? extends FieldDiff> diff(String fieldName, T oldValue, T newValue);
}
