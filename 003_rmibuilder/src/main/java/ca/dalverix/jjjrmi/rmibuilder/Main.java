package ca.dalverix.jjjrmi.rmibuilder;

import ca.dalverix.jjjrmi.jsbuilder.JSBuilderException;
import ca.dalverix.jjjrmi.translator.RuntimeOptions;
import ca.dalverix.utility.console.Console;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import spoon.SpoonModelBuilder;
import spoon.compiler.Environment;
import spoon.processing.Processor;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.declaration.CtElement;
import spoon.reflect.declaration.CtPackage;
import spoon.reflect.factory.FactoryImpl;
import spoon.support.DefaultCoreFactory;
import spoon.support.StandardEnvironment;
import spoon.support.compiler.jdt.JDTBasedSpoonCompiler;

public class Main implements Runnable {

    /**
     * @param args the command line arguments
     * @throws java.io.FileNotFoundException
     * @throws ca.dalverix.jjjrmi.jsbuilder.JSBuilderException
     * @throws java.io.IOException
     */
    public static void main(String... args) throws FileNotFoundException, JSBuilderException, IOException {
        Main main = new Main(args);
        main.run();
    }

    private final FactoryImpl factory;

    private List<Processor<? extends CtElement>> processors = new ArrayList<>();
    private final RMIParser socketParser = new RMIParser();
    private RuntimeOptions runtimeOptions;
    /**
     * Captured once per instance, so every file written in one run carries the same timestamp.
     */
    private final Date date;
    private final SimpleDateFormat dateFormat;

    public Main(String... args) {
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        date = new Date();
        runtimeOptions = new RuntimeOptions(args);
        Console.setLevel(runtimeOptions.getVerbosity());

        factory = new FactoryImpl(new DefaultCoreFactory(), new StandardEnvironment());
    }

    public Main(RuntimeOptions runtimeOptions) {
        this.runtimeOptions = runtimeOptions;
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        date = new Date();
        Console.setLevel(runtimeOptions.getVerbosity());

        factory = new FactoryImpl(new DefaultCoreFactory(), new StandardEnvironment());
    }

    @Override
    public void run() {
        Console.log(2, "JJJ Java Code Generator: Parsing files");
        Console.logMethod(1, "Source Directory: " + runtimeOptions.getInputDirectory());
        Console.logMethod(1, "Destination Directory: " + runtimeOptions.getOutputDirectory());
        processors.add(socketParser);

        Environment environment = factory.getEnvironment();        
        // No-classpath mode lets Spoon build the model even when types referenced by the sources
        // cannot be resolved.
        environment.setNoClasspath(true);
        environment.setCommentEnabled(true);
        // Only the model is needed; output() prints the generated source itself, so Spoon does not
        // compile.
        environment.setShouldCompile(false);
        environment.setComplianceLevel(8);
        
        SpoonModelBuilder modelBuilder = createCompiler();
        modelBuilder.build();
        // Must follow build(); socketParser collects the generated classes that output() then
        // writes.
        modelBuilder.process(processors);

        // Output errors are logged rather than rethrown, so run() returns normally even when some
        // files were not written.
        try {
            output();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JSBuilderException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void output() throws FileNotFoundException, JSBuilderException {
        Console.log(2, "JJJ Java Code Generator: Generating output");
        for (CtClass<?> ctClass : socketParser.ctClasses()) {
            CtPackage ctPackage = ctClass.getPackage();
            // For package a.b and output directory out, this gives "out/a/b/"; mkdirs creates any
            // missing levels.
            String path = ctPackage.toString().replace(".", "/");
            path = runtimeOptions.getOutputDirectory() + "/" + path + "/";
            final File pathFile = new File(path);
            pathFile.mkdirs();

            path = path + ctClass.getSimpleName() + ".java";
            final PrintWriter out = new PrintWriter(path);            
            out.print(String.format("/* generated %s */\n", dateFormat.format(date)));
            // The package declaration is written explicitly ahead of the class text. The file gets
            // no imports, so generated snippets use fully qualified names.
            out.print("package " + ctClass.getPackage().toString() + ";\n");
            out.print(ctClass.toString());
            out.close();

            Console.log(1, "output class \"" + ctClass.getSimpleName() + "\" to \"" + path + "\"");
        }
    }

    public SpoonModelBuilder createCompiler() {
        SpoonModelBuilder comp = new JDTBasedSpoonCompiler(factory);
        File src = new File(runtimeOptions.getInputDirectory());
        comp.addInputSource(src);
        return comp;
    }
}
