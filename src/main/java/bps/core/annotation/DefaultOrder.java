package bps.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code Table} handler argument: the default sort property and direction, and the name
 * under which the table state is remembered.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultOrder {

    String order();

    String name() default "";

    boolean asc() default true;
}
