/*
 * Parses the Java sources in the input directory into a Spoon model, runs RMIParser over it, and
 * writes each class the parser collected back out as source under the output directory. The
 * options come either from command-line arguments or from a ready RuntimeOptions object, and they
 * set the Console level and the directories. Calling run first builds the model and then processes
 * it, which fills socketParser, and only after that calls output. So output relies on run having
 * been called first.
 */
package ca.dalverix.jjjrmi.rmibuilder;

import ca.dalverix.jjjrmi.jsbuilder.JSBuilderException;
import ca.dalverix.jjjrmi.RuntimeOptions;
import ca.dalverix.utility.console.Console;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
   public static void main(String ... args) throws FileNotFoundException, JSBuilderException, IOException {
      Main main = new Main(args);
      main.run();
   }

   /**
    * Processors handed to the Spoon compiler; run adds socketParser here before processing.
    */
   private List<Processor<? extends CtElement>> processors = new ArrayList<Processor<? extends CtElement>>();

   /**
    * Collects classes while the model is processed; output reads them back through ctClasses.
    */
   private final RMIParser socketParser = new RMIParser();
   
   
   /**
    * Options as read from command line arguments
    */
   private RuntimeOptions runtimeOptions;

   /**
    * The spoon processor factory.
    */
   private final FactoryImpl factory;
   
   /**
    * Time of generation, written into the header of each output file.
    */
   private final Date date;
   
   /**
    * Formats the current date (to generate timestamps)
    */
   private final SimpleDateFormat dateFormat;

   @SuppressWarnings({ "LeakingThisInConstructor" })
   public Main(String ... args) {
      dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
      // Captured once, so every file written by this instance carries the same timestamp, even
      // across repeated runs.
      date = new Date();
      
      runtimeOptions = new RuntimeOptions(args);
      // Sets the Console level from the parsed options before any generator output is logged.
      Console.setLevel(runtimeOptions.getVerbosity());
      
      factory = new FactoryImpl(
         // a core factory and a factory environment
         new DefaultCoreFactory(),
         new StandardEnvironment()
      );      
   }

   @SuppressWarnings({ "LeakingThisInConstructor" })
   public Main(RuntimeOptions runtimeOptions) {
      this.runtimeOptions = runtimeOptions;
      dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
      date = new Date();
      
      Console.setLevel(runtimeOptions.getVerbosity());
      factory = new FactoryImpl(
         // a core factory and a factory environment
         new DefaultCoreFactory(),
         new StandardEnvironment()
      );
   }
   
   @Override
   public void run() {
      Console.log(2, "JJJ Java Code Generator: Parsing files");
      Console.logMethod(1, "Source Directory: "+runtimeOptions.getInputDirectory());
      Console.logMethod(1, "Destination Directory: "+runtimeOptions.getOutputDirectory());

      processors.add(socketParser);
      
      Environment env = factory.getEnvironment();
      
      // No-classpath mode lets Spoon build the model even when referenced types cannot be
      // resolved, and shouldCompile false keeps it from producing bytecode.
      env.setNoClasspath(true);
      env.setCommentEnabled(true);
      env.setShouldCompile(false);
      env.setComplianceLevel(8);
      
      SpoonModelBuilder comp = new JDTBasedSpoonCompiler(factory);
      File f = new File(runtimeOptions.getInputDirectory());

      comp.addInputSource(f);
      // The classpath comes from the options.
      comp.setSourceClasspath(runtimeOptions.getClasspath());
      // The model must be built before processing, because the processors walk the built model.
      comp.build();
      comp.process(processors);
 
      // Output errors are rethrown, so the caller and the Ant build fail when they occur.
      try {
         this.output();
      } catch (FileNotFoundException ex) {
         // Runnable.run cannot throw checked exceptions, so they are wrapped in unchecked ones and
         // still reach the caller.
         throw new UncheckedIOException(ex);
      } catch (JSBuilderException ex) {
         throw new RuntimeException(ex);
      }
   }   
   
   /**
    * Writes the source of each parsed class to the output directory.
    * @throws FileNotFoundException
    */
   public void output() throws FileNotFoundException, JSBuilderException {

      Console.log(2, "JJJ Java Code Generator: Generating output");
      
      for (CtClass<?> c: socketParser.ctClasses()) {
         CtPackage ctPackage = c.getPackage();
         
         // A package name such as a.b becomes the path outputDir/a/b/.
         String path = ctPackage.toString().replace(".", "/");
         path = runtimeOptions.getOutputDirectory() + "/" + path + "/";
         
         // Creates any missing parent folders so the PrintWriter below can open its file.
         new File(path).mkdirs();
         
         // add the filename in the path
         path = path + c.getSimpleName() + ".java";
         // Creates the file or overwrites an existing one, and throws FileNotFoundException if it
         // cannot be opened.
         PrintWriter out = new PrintWriter(path);

         out.print(String.format("/* generated %s */\n", dateFormat.format(date)));
         // The package declaration is written out ahead of the class text.
         out.print("package "+c.getPackage().toString()+";\n");
         out.print(c.toString());
         out.close();

         Console.log(1, "output class \""+ c.getSimpleName() +"\" to \""+path+"\"");
      }
   }
   
   /**
    * Builds a compiler over the input directory only, with no classpath or environment settings
    * applied and nothing built yet.
    */
   public SpoonModelBuilder createCompiler() {
		SpoonModelBuilder comp = new JDTBasedSpoonCompiler(factory);
      
      File f = new File(runtimeOptions.getInputDirectory());
      comp.addInputSource(f);

      return comp;
   }
   
}
