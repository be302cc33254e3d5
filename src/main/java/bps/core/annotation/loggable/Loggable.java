package bps.core.annotation.loggable;

import bps.core.repository.log.FieldDiffCalculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Entities whose changes are written to the change log when saved with an executor.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Loggable {

    /**
     * @return the entity name stored in the change log
     */
    String name();

    /**
     * @return the calculator of field differences; FieldDiffCalculator.class means none
     */
    Class<? extends FieldDiffCalculator> diffProcessor() default FieldDiffCalculator.class;
}
