package ca.dalverix.jjjrmi.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class written by the generator, so that it is not processed again.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Generated
{
}
