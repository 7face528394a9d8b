package ca.dalverix.jjjrmi.jsbuilder;

import ca.dalverix.jjjrmi.Config;
import ca.dalverix.jjjrmi.JSRuntimeOptions;
import ca.dalverix.jjjrmi.utility.JJJOptionsHandler;
import ca.dalverix.utility.console.Console;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import spoon.SpoonModelBuilder;
import spoon.compiler.Environment;
import spoon.processing.AbstractProcessor;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.factory.FactoryImpl;
import spoon.support.DefaultCoreFactory;
import spoon.support.StandardEnvironment;
import spoon.support.compiler.jdt.JDTBasedSpoonCompiler;

/**
 * Parses Java sources with Spoon, collects the @JJJ classes, and writes each one out as a
 * JavaScript class, in a node package or in a raw folder.
 */
public class Main implements Runnable
{
    private final JSRuntimeOptions runtimeOptions;

    /**
     * The spoon processor factory.
     */
    private final FactoryImpl factory = new FactoryImpl(new DefaultCoreFactory(), new StandardEnvironment());

    private final List<CtClass<?>> ctClasses = new ArrayList<>();

    /**
     * JS name of each collected class, by qualified Java name.
     */
    private final Map<String, String> jsNames = new LinkedHashMap<>();

    public Main(JSRuntimeOptions runtimeOptions)
    {
        this.runtimeOptions = runtimeOptions;
        Console.setLevel(runtimeOptions.getVerbosity());
    }

    public void printHeader() throws IOException
    {
        Console.log(2, "JJJ JS Code Generator, version " + Config.get("version"));
    }

    @Override
    public void run()
    {
        Console.log(2, "JJJ JS Code Generator: Parsing files");
        Environment env = factory.getEnvironment();
        env.setNoClasspath(true);
        env.setCommentEnabled(false);
        env.setShouldCompile(false);
        env.setComplianceLevel(8);

        SpoonModelBuilder comp = new JDTBasedSpoonCompiler(factory);
        comp.addInputSource(new File(runtimeOptions.getInputDirectory()));
        comp.setSourceClasspath(runtimeOptions.getClasspath());
        comp.build();
        comp.process(Collections.singletonList(new ClassCollector()));

        Console.log(2, "JJJ JS Code Generator: Generating output");
        File dir = new File(runtimeOptions.getOutputDirectory());
        if (runtimeOptions.isGeneratePackage())
        {
            dir = new File(dir, runtimeOptions.getPackageName());
        }
        dir.mkdirs();
        // A class that cannot be translated is logged and left out; the others are still written. A
        // file that cannot be written stops the run.
        List<String> written = new ArrayList<>();
        for (CtClass<?> ctClass : ctClasses)
        {
            String name = jsNames.get(ctClass.getQualifiedName());
            try
            {
                write(new File(dir, name + ".js"), new JSClassTranslator(ctClass, name, jsNames).translate());
                written.add(name);
                Console.log(1, "output class \"" + name + "\" to \"" + dir + "\"");
            }
            catch (IOException ex)
            {
                throw new UncheckedIOException(ex);
            }
            catch (JSBuilderException ex)
            {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (!runtimeOptions.isGeneratePackage())
        {
            return;
        }
        StringBuilder index = new StringBuilder("module.exports = {\n");
        for (String name : written)
        {
            index.append(String.format("    %s: require(\"./%s\"),\n", name, name));
        }
        try
        {
            write(new File(dir, "index.js"), index.append("};\n").toString());
            if (runtimeOptions.isGenerateJSON())
            {
                String name = JSClassTranslator.quote(runtimeOptions.getPackageName());
                write(new File(dir, "package.json"), "{\"name\": " + name + ", \"main\": \"index.js\"}\n");
            }
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    private static void write(File file, String text) throws IOException
    {
        Files.writeString(file.toPath(), text);
    }

    /**
     * Keeps the top level classes that have @JJJ and no @Generated, logging the others as
     * RMIParser does.
     */
    private class ClassCollector extends AbstractProcessor<CtClass<Object>>
    {
        @Override
        public void process(CtClass<Object> ctClass)
        {
            JJJOptionsHandler jjjOptions = new JJJOptionsHandler(ctClass);
            if (!jjjOptions.hasJJJ())
            {
                Console.log(1, " ---- " + ctClass.getSimpleName() + " no @JJJ");
            }
            else if (jjjOptions.isGenerated())
            {
                Console.log(1, " +--- " + ctClass.getSimpleName() + " has @Generated");
            }
            else if (ctClass.isEnum() || !ctClass.isTopLevel())
            {
                Console.log(1, " ++-- " + ctClass.getSimpleName() + " is an enum or a nested class");
            }
            else
            {
                ctClasses.add(ctClass);
                jsNames.put(ctClass.getQualifiedName(), jjjOptions.getName());
            }
        }
    }
}
