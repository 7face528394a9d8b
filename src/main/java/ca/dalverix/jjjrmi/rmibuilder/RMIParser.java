package ca.dalverix.jjjrmi.rmibuilder;

import ca.dalverix.jjjrmi.annotations.ClientSide;
import ca.dalverix.jjjrmi.socket.JJJObject;
import ca.dalverix.jjjrmi.utility.JJJOptionsHandler;
import ca.dalverix.utility.console.Console;

import java.util.ArrayList;
import java.util.List;

import spoon.processing.AbstractProcessor;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.reference.CtTypeReference;

class RMIParser extends AbstractProcessor<CtClass<Object>> {

    private final List<CtClass<?>> ctClasses = new ArrayList<>();

    @Override
    public void process(CtClass<Object> ctClass) {
        JJJOptionsHandler jjjOptions = new JJJOptionsHandler(ctClass);
        if (!jjjOptions.hasJJJ()) {
            //only process classes with a @JJJ annotation on it.
            Console.log(1, " ---- " + ctClass.getSimpleName() + " no @JJJ");
        } else if (jjjOptions.isGenerated()) {
            Console.log(1, " +--- " + ctClass.getSimpleName() + " has @Generated");
        } else if (isJJJObject(ctClass) && !hasClientSideMethod(ctClass)) {

            if (jjjOptions.hasName() && jjjOptions.getName().equals(ctClass.getSimpleName())){
                throw new RuntimeException("@JJJ value parameter for class \"" + ctClass.getSimpleName() + "\" must differ from the class name.");
            }            
            Console.log(1, " ++-- " + ctClass.getSimpleName() + " no @ClientSide");
        } else if (isJJJObject(ctClass) && hasClientSideMethod(ctClass)) {
            if (!jjjOptions.hasName()) {
                throw new RuntimeException("class " + ctClass.getSimpleName() + " has a client side method, thus must have the @JJJ value parameter set.");
            } else if (jjjOptions.getName().equals(ctClass.getSimpleName())) {
                throw new RuntimeException("@JJJ value parameter for class \"" + ctClass.getSimpleName() + "\" must differ from the class name.");
            }

            Console.log(1, " +++- " + ctClass.getSimpleName() + " has @ClientSide");

            CtClass<Object> processed = new RMIClassParser().process(ctClass);
            ctClasses.add(processed);
        } else if (!ctClass.isEnum()) {
            Console.log(1, " ++++ " + ctClass.getSimpleName() + " doesn't extend JJJObject");
            if (!jjjOptions.hasName()) {
                throw new RuntimeException("class " + ctClass.getSimpleName() + " doesn't extend JJJObject, thus must have the @JJJ value parameter set.");
            } else if (jjjOptions.hasName() && jjjOptions.getName().equals(ctClass.getSimpleName())) {
                throw new RuntimeException("@JJJ value parameter for class \"" + ctClass.getSimpleName() + "\" must differ from the class name.");
            }
            
            CtClass<Object> processed = new RMIClassParser().process(ctClass);
            ctClasses.add(processed);
        }
    }

    public Iterable<CtClass<?>> ctClasses() {
        return ctClasses;
    }

    private boolean hasClientSideMethod(CtClass<Object> ctClass) {
        for (CtMethod<?> ctMethod : ctClass.getMethods()) {
            if (ctMethod.getAnnotation(ClientSide.class) != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isJJJObject(CtClass<?> ctClass) {
        final CtTypeReference<JJJObject> jjjObjectType = 
                getFactory().Type().createReference(JJJObject.class);
        CtTypeReference<?> current = ctClass.getSuperclass();
        
        while (current != null){
            if (current.isSubtypeOf(jjjObjectType))
                return true;
            else
                current = current.getSuperclass();
        }
        return false;
    }
}
