package ca.dalverix.jjjrmi.ant;

import ca.dalverix.jjjrmi.rmibuilder.Main;
import ca.dalverix.jjjrmi.RuntimeOptions;
import ca.dalverix.utility.console.Console;
import ca.dalverix.utility.console.LogHandler;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;

/**
 * Ant task to generate java RMI interface classes from sourcecode.
 *This is intended as a 'compile-style ant task.
 */
public class GenerateJava extends Task implements LogHandler {

   /**
    * All java files found on this path.
    */
   private ArrayList<Resource> files = null;
   
   /**
    * Destination directory of generated files.
    */
   private File destDir = null; 
   
   /**
    * The source class directory to parse
    */
   private File srcDir = null;
   
   /**
    * Java classpath, use standard CLASSPATH element:
    * for example:
    *
    * <classpath>
    *   <pathelement location="${javaclasses}" />
    * </classpath>
    */
   private Path classpath;
   
   
   @Override
   public void consoleLog(int level, Object data) {
      // Levels outside 0 to 4 are dropped, and a null message throws here because toString is
      // called directly.
      switch(level) {
      case 0:
         log("JJJ-Java "+data.toString(), Project.MSG_DEBUG);
         break;
      case 1:
         log("JJJ-Java "+data.toString(), Project.MSG_VERBOSE);
         break;
      case 2:
         log("JJJ-Java "+data.toString(), Project.MSG_INFO);
         break;
      case 3:
         log("JJJ-Java "+data.toString(), Project.MSG_WARN);
         break;
      case 4:
         log("JJJ-Java "+data.toString(), Project.MSG_ERR);
         break;
      }
   }
   
   @Override
   public void execute() {
      // This task is pushed onto the Console handler stack while it runs, so generator output
      // goes to its Ant log; it is taken off when the run ends.
      Console.pushHandler(this);
      try {
         RuntimeOptions options = new RuntimeOptions();
      
         // The check passes when only files is set, but srcDir is dereferenced on the next check, so
         // srcDir must be non-null.
         if (srcDir == null && files == null) {
            String message = String.format("JJJ-Java: Source directory attribute (srcDir) not set");
            throw new BuildException(message);
         }
      
         if (!srcDir.exists()) {
            String message = String.format("JJJ-Java: Source directory not found: %s", srcDir.getAbsolutePath());
            throw new BuildException(message);
         }
      
         // A null destDir is allowed here; only a destination that was given must already exist.
         if (destDir != null && !destDir.exists()) {
            String message = String.format("JJJ-Java: Destination directory not found: %s", destDir.getAbsolutePath());
            throw new BuildException(message);
         }
      
         //Allow nulls in destination to modify classes in place
         if (destDir == null) destDir = srcDir;

         // destDir is non-null from here on, because it falls back to srcDir when unset.
         options.setInputDirectory(srcDir.getAbsolutePath());
         options.setOutputDirectory(destDir.getAbsolutePath());      
         if (classpath != null) {
            for (String file : classpath.list()) options.addToClasspath(file);
         }

         // Spoon loads the annotation classes through the context class loader, which in Ant does
         // not see the taskdef's classpath.
         Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
         Main main = new Main(options);
         main.run();
      } finally {
         Console.removeHandler(this);
      }
   }
   
   public void setSrcDir(File f) {
      this.srcDir = f;
   }
   
   public void setDestDir(File f) {
      this.destDir = f;
   }
   
   /**
    * Creates a new <code>Path</code> instance. 
    *
    * @return the created Path instance.
    */
   public Path createClasspath() {
      if (classpath == null) classpath = new Path(null);
      return classpath.createPath();
   }
   
   /**
    * Runs the JavaScript generator on "src" with output to the current directory, using that
    * task's defaults.
    */
   public static void main(String ... args) {

      GenerateJS task = new GenerateJS();
      task.setSrcDir(new File("src"));
      task.setDestDir(new File("."));
      task.execute();
   }

}
