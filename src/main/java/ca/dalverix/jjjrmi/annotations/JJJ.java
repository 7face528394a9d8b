package ca.dalverix.jjjrmi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class for the generators. The value names the generated class; the scope is the access
 * of the generated Java class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JJJ
{
    String value() default "";

    Scope scope() default Scope.PUBLIC;

    enum Scope
    {
        PUBLIC, PROTECTED, PRIVATE, PACKAGE
    }
}
