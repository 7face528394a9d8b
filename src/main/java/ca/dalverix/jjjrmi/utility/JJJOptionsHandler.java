package ca.dalverix.jjjrmi.utility;

import ca.dalverix.jjjrmi.annotations.Generated;
import ca.dalverix.jjjrmi.annotations.JJJ;

import spoon.reflect.declaration.CtClass;

/**
 * Reads the @JJJ and @Generated annotations of a class.
 */
public class JJJOptionsHandler
{
    private final CtClass<?> ctClass;
    private final JJJ jjj;

    public JJJOptionsHandler(CtClass<?> ctClass)
    {
        this.ctClass = ctClass;
        this.jjj = ctClass.getAnnotation(JJJ.class);
    }

    public boolean hasJJJ()
    {
        return jjj != null;
    }

    public boolean isGenerated()
    {
        return ctClass.getAnnotation(Generated.class) != null;
    }

    public boolean hasName()
    {
        return jjj != null && !jjj.value().isEmpty();
    }

    /**
     * The @JJJ value, else the class name.
     */
    public String getName()
    {
        return hasName() ? jjj.value() : ctClass.getSimpleName();
    }

    public JJJ.Scope scope()
    {
        return jjj == null ? JJJ.Scope.PUBLIC : jjj.scope();
    }
}
