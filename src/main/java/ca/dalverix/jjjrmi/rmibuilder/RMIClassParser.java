/*
 * Builds, from a Spoon model of a @JJJ-annotated class, a new subclass in the same package. The
 * subclass is named by the @JJJ options, copies the source's annotations, gains @Generated and
 * takes a visibility modifier from the options. process drives every step and must run first,
 * because it stores the factory that most helpers read through getFactory. It then re-creates the
 * non-private constructors as pass-through super calls. Unless an ancestor already implements
 * HasWebsockets, it adds the websocket list and its accessors. Finally it overrides each
 * @ClientSide method with a body that broadcasts the call to every registered InvokesMethods.
 */
package ca.dalverix.jjjrmi.rmibuilder;

import ca.dalverix.jjjrmi.annotations.ClientSide;
import ca.dalverix.jjjrmi.annotations.Generated;
import ca.dalverix.jjjrmi.annotations.JJJ;
import ca.dalverix.jjjrmi.annotations.Transient;
import ca.dalverix.jjjrmi.socket.InvokesMethods;
import ca.dalverix.jjjrmi.translator.HasWebsockets;
import ca.dalverix.jjjrmi.utility.JJJOptionsHandler;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import spoon.reflect.code.CtBlock;
import spoon.reflect.code.CtCodeSnippetStatement;
import spoon.reflect.declaration.CtAnnotation;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtConstructor;
import spoon.reflect.declaration.CtField;
import spoon.reflect.declaration.CtMethod;
import spoon.reflect.declaration.CtPackage;
import spoon.reflect.declaration.CtParameter;
import spoon.reflect.declaration.CtType;
import spoon.reflect.declaration.ModifierKind;
import spoon.reflect.factory.Factory;
import spoon.reflect.reference.CtTypeReference;
import spoon.support.reflect.code.CtCodeSnippetExpressionImpl;

class RMIClassParser {

    /**
     * Set at the start of process and null before that, so calling a helper that uses getFactory
     * before process would fail.
     */
    private Factory factory;
    /**
     * Built per process call from the source class; supplies the generated class's name and scope.
     */
    private JJJOptionsHandler jjjOptions;

    public CtClass<Object> process(CtClass<Object> ctClass) {
        factory = ctClass.getFactory();

        if (ctClass.getAnnotation(JJJ.class) == null) {
            throw new RuntimeException("Can not process a class not annotated by @JJJ");
        }
        this.jjjOptions = new JJJOptionsHandler(ctClass);
        
        
        CtPackage aPackage = ctClass.getPackage();
        // RMIParser rejects a missing name or a name equal to the source's simple name before it
        // calls here, so the new class never takes the source's name.
        CtClass<Object> dstClass = factory.Class().create(aPackage, jjjOptions.getName());
        // Making the source the superclass is what lets the generated super(...) and
        // super.method(...) calls resolve.
        dstClass.setSuperclass(ctClass.getReference());

        List<CtAnnotation<? extends Annotation>> annotations = ctClass.getAnnotations();
        for (CtAnnotation<?> annotation : annotations) {
            dstClass.addAnnotation(annotation);
        }

        // Marks the output as generated; RMIParser logs and skips any class whose options report
        // isGenerated.
        final CtTypeReference<Generated> generatedTypeRef = factory.Type().createReference(Generated.class);
        final CtAnnotation<? extends Annotation> generated = factory.createAnnotation(generatedTypeRef);
        dstClass.addAnnotation(generated);

        switch (jjjOptions.scope()) {
            case PUBLIC:
                dstClass.addModifier(ModifierKind.PUBLIC);
                break;
            case PROTECTED:
                dstClass.addModifier(ModifierKind.PROTECTED);
                break;
            case PRIVATE:
                dstClass.addModifier(ModifierKind.PRIVATE);
                break;
            // Any other scope leaves the class package-private.
            default:
                //no modifier set
                break;
        }

        promoteConstructors(ctClass, dstClass);

        updateClassForJJJ(dstClass);

        // Only methods carrying @ClientSide are overridden; all other methods are simply
        // inherited.
        for (CtMethod<?> ctMethod : ctClass.getMethods()) {
            if (ctMethod.getAnnotation(ClientSide.class) != null) {
                createClientSideCall(dstClass, ctMethod);
            }
        }

        return dstClass;
    }

    private Factory getFactory() {
        return factory;
    }

    /**
     * A source constructor (int a, String b) becomes a constructor with the same signature whose
     * whole body is super(a, b). A no-argument constructor yields super().
     */
    private void promoteConstructors(CtClass<Object> srcClass, CtClass<Object> dstClass) {
        // Shadows the field and is taken from the source class, so this method works even without
        // the field.
        Factory factory = srcClass.getFactory();

        Set<? extends CtConstructor<?>> constructors = srcClass.getConstructors();
        for (CtConstructor<?> constructor : constructors) {
            // Private constructors are skipped because a subclass cannot call them.
            if (constructor.hasModifier(ModifierKind.PRIVATE)) {
                continue;
            }

            CtConstructor<Object> create = factory.Constructor().create(dstClass, constructor);
            dstClass.addConstructor(create);

            List<CtParameter<?>> parameters = constructor.getParameters();

            StringBuilder builder = new StringBuilder();
            builder.append("super(");

            // Adds a comma after every name except the last, so an empty list gives super().
            for (int i = 0; i < parameters.size(); i++) {
                builder.append(parameters.get(i).getSimpleName());
                if (i != parameters.size() - 1) {
                    builder.append(", ");
                }
            }
            builder.append(")");
            // Replaces the copied body, so the new constructor only delegates to the source
            // constructor.
            create.setBody(factory.createCodeSnippetStatement(builder.toString()));
        }
    }

    /**
     * The override copies the source method's modifiers, return type, name, parameters and thrown
     * types, and gets a generated body. process ignores the returned method.
     */
    private CtMethod<?> createClientSideCall(CtClass<?> destClass, CtMethod<?> srcMethod) {
        final CtTypeReference<?> returnType = srcMethod.getType();

        CtMethod<?> destMethod = srcMethod.getFactory().Method().create(destClass, srcMethod.getModifiers(),
                srcMethod.getType(), srcMethod.getSimpleName(), srcMethod.getParameters(), srcMethod.getThrownTypes());

        final CtCodeSnippetStatement snippet = buildInvokeSnippet(srcMethod, returnType);
        destMethod.setBody(snippet);

        return destMethod;
    }

    private CtCodeSnippetStatement buildInvokeSnippet(CtMethod<?> ctMethod, CtTypeReference<?> declaredType) {
        final ClientSide annotation = ctMethod.getAnnotation(ClientSide.class);

        final CtTypeReference<?> returnType = ctMethod.getType();
        final StringBuilder builder = new StringBuilder();
        // Non-void methods are rejected because the broadcast loop produces no value to return.
        if (returnType.getActualClass() != void.class) {
            final CtType<?> ctType = ctMethod.getDeclaringType();
            throw new RuntimeException(
                    "In @ClientSide methods for MultiCast objects '"
                    + ctType.getSimpleName() + "." + ctMethod.getSimpleName()
                    + "' return type must be void.");
        }
        // When the annotation value is true, the inherited implementation runs locally first, with
        // the same arguments in order, and the call is then broadcast.
        if (annotation.value()) {
            builder.append("super.").append(ctMethod.getSimpleName()).append("(");
            List<CtParameter<?>> parameters = ctMethod.getParameters();
            if (parameters.size() > 0) {
                builder.append(parameters.get(0).getSimpleName());
            }
            for (int i = 1; i < parameters.size(); i++) {
                builder.append(", ");
                builder.append(parameters.get(i).getSimpleName());
            }
            builder.append(");\n");
        }
        // Arguments are boxed into an Object array in parameter order; a method with no parameters
        // gives an empty array.
        builder.append("Object[] args = {");
        List<CtParameter<?>> parameters = ctMethod.getParameters();
        for (int i = 0; i < parameters.size(); i++) {
            final CtParameter<?> parameter = parameters.get(i);

            if (i != 0) {
                builder.append(", ");
            }
            builder.append(parameter.getSimpleName());
        }
        builder.append("};\n");
        // Fully qualified names are used because the snippet is plain text, so its types must
        // resolve without imports.
        builder.append("for (ca.dalverix.jjjrmi.socket.InvokesMethods invokes : this.getWebsockets()){\n");
        builder.append("\tinvokes.invokeClientMethod(this, ");
        builder.append("\"").append(ctMethod.getSimpleName()).append("\", ");
        builder.append("args);\n}");

        // The whole multi-line text becomes one snippet statement, which is used as the method
        // body.
        return getFactory().Code().createCodeSnippetStatement(builder.toString());
    }

    /**
     * Walks up from the class's superclass and returns true at the first ancestor that is a
     * subtype of HasWebsockets. The class's own interfaces are not checked, so a class whose
     * superclass is Object returns false.
     */
    private boolean implementsHasWebsockets(CtClass<?> ctClass) {
        final CtTypeReference<HasWebsockets> hasWebsocketsType = getFactory().Type().createReference(HasWebsockets.class);
        CtTypeReference<?> current = ctClass.getSuperclass();
        
        while (current != null) {
            if (current.isSubtypeOf(hasWebsocketsType)) {
                return true;
            } else {
                current = current.getSuperclass();
            }
        }
        return false;
    }

    private void updateClassForJJJ(CtClass<?> ctClass) {
        // If an ancestor already implements HasWebsockets, its list and methods are inherited, so
        // adding them again would duplicate them.
        if (implementsHasWebsockets(ctClass)) {
            // Already been added.  Don't parse again.
            return;
        }
        // These five additions make up the HasWebsockets support; all the added methods work on
        // the one websockets field.
        addHasWebsockets(ctClass);
        addWebsocketField(ctClass);
        addMethodGetWebsockets(ctClass);
        addMethodAddWebsocket(ctClass);
        addMethodRemoveWebsocket(ctClass);
        addMethodForget(ctClass);
    }

    private void addHasWebsockets(CtClass<?> ctClass) {

        CtTypeReference<HasWebsockets> ctTypeReference = getFactory().createCtTypeReference(HasWebsockets.class);
        ctClass.addSuperInterface(ctTypeReference);
    }

    private void addWebsocketField(CtClass<?> ctClass) {
        // A private field named websockets, typed ArrayList<InvokesMethods> and marked @Transient.
        // Each instance starts with its own empty list.
        final CtField<ArrayList<InvokesMethods>> websocket = getFactory().Core().createField();

        final CtTypeReference<Annotation> transientAnnotation = getFactory().createCtTypeReference(Transient.class);
        final CtAnnotation<Annotation> annotationType = getFactory().createAnnotation().setAnnotationType(transientAnnotation);

        websocket.addAnnotation(annotationType);
        websocket.setSimpleName("websockets");
        websocket.addModifier(ModifierKind.PRIVATE);

        final CtTypeReference<ArrayList<InvokesMethods>> arrayListTypeRef = 
                getFactory().createCtTypeReference(ArrayList.class);
        final CtTypeReference<InvokesMethods> invokesTypeRef = 
                getFactory().createCtTypeReference(InvokesMethods.class);
        // Without this type argument the field would be declared as a raw ArrayList.
        arrayListTypeRef.addActualTypeArgument(invokesTypeRef);

        websocket.setType(arrayListTypeRef);

        // The initializer is raw text, so its types are fully qualified, as in the invoke snippet.
        final CtCodeSnippetExpressionImpl assignmentSnippet = new CtCodeSnippetExpressionImpl();
        assignmentSnippet.setValue("new java.util.ArrayList<ca.dalverix.jjjrmi.socket.InvokesMethods>()");
        websocket.setAssignment(assignmentSnippet);
        

        ctClass.addField(websocket);
    }

    /**
     * The generated forget() passes this object to forget on each registered websocket.
     */
    private void addMethodForget(CtClass<?> ctClass) {
        CtMethod<Void> method = getFactory().createMethod();
        method.setSimpleName("forget");
        CtCodeSnippetStatement snippet = getFactory().Code().createCodeSnippetStatement(
                "getWebsockets().forEach(s->s.forget(this))");
        CtBlock<?> block = getFactory().Code().createCtBlock(snippet);
        method.setBody(block);
        method.setType(getFactory().createCtTypeReference(void.class));
        method.addModifier(ModifierKind.PUBLIC);

        ctClass.addMethod(method);
    }

    /**
     * The generated getWebsockets() returns the field itself, so callers see and can change the
     * same list that the broadcast loop iterates.
     */
    private void addMethodGetWebsockets(CtClass<?> ctClass) {
        CtMethod<Collection<InvokesMethods>> method = getFactory().createMethod();
        method.setSimpleName("getWebsockets");
        CtCodeSnippetStatement snippet = getFactory().Code().createCodeSnippetStatement("return this.websockets");
        CtBlock<?> block = getFactory().Code().createCtBlock(snippet);
        method.setBody(block);

        final CtTypeReference<Collection<InvokesMethods>> collectionTypeRef =
                getFactory().createCtTypeReference(Collection.class);
        final CtTypeReference<InvokesMethods> invokesTypeRef = getFactory().createCtTypeReference(InvokesMethods.class);
        collectionTypeRef.addActualTypeArgument(invokesTypeRef);
        method.setType(collectionTypeRef);
        method.addModifier(ModifierKind.PUBLIC);

        ctClass.addMethod(method);
    }

    /**
     * The generated addWebsocket appends to the ArrayList without a duplicate check, so a
     * websocket added twice receives each broadcast twice.
     */
    private void addMethodAddWebsocket(CtClass<?> ctClass) {
        final CtMethod<Void> method = getFactory().createMethod();
        method.setSimpleName("addWebsocket");
        final CtParameter<Object> parameter = getFactory().createParameter();
        parameter.setType(getFactory().createCtTypeReference(InvokesMethods.class));
        parameter.setSimpleName("websocket");
        method.addParameter(parameter);
        final CtCodeSnippetStatement snippet = getFactory().Code().createCodeSnippetStatement("this.websockets.add(websocket)");
        final CtBlock<?> block = getFactory().Code().createCtBlock(snippet);
        method.setBody(block);
        method.setType(getFactory().createCtTypeReference(void.class));
        method.addModifier(ModifierKind.PUBLIC);

        ctClass.addMethod(method);
    }

    /**
     * The generated removeWebsocket calls ArrayList.remove(Object), which removes only the first
     * equal entry and does nothing if there is none.
     */
    private void addMethodRemoveWebsocket(CtClass<?> ctClass) {
        final CtMethod<Void> method = getFactory().createMethod();
        method.setSimpleName("removeWebsocket");
        final CtParameter<Object> parameter = getFactory().createParameter();
        parameter.setType(getFactory().createCtTypeReference(InvokesMethods.class));
        parameter.setSimpleName("websocket");
        method.addParameter(parameter);

        CtCodeSnippetStatement snippet = getFactory().Code().createCodeSnippetStatement("this.websockets.remove(websocket)");
        CtBlock<?> block = getFactory().Code().createCtBlock(snippet);
        method.setBody(block);
        method.setType(getFactory().createCtTypeReference(void.class));
        method.addModifier(ModifierKind.PUBLIC);

        ctClass.addMethod(method);
    }
}
