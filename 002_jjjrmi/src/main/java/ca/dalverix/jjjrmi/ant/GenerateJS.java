package ca.dalverix.jjjrmi.ant;

import ca.dalverix.jjjrmi.jsbuilder.Main;
import ca.dalverix.jjjrmi.translator.RuntimeOptions;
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
 * Generate javascript interface classes from sourcecode.
 * This is intended as a 'compile-style ant task.
 */
public class GenerateJS extends Task implements LogHandler {

   /**
    * All javascript files found on this path.
    */
   private ArrayList<Resource> files = null;
   
   /**
    * Destination directory (in node modules )where packages will be copied
    */
   private File destDir = new File("node_modules"); 
   
   /**
    * The source class directory to parse
    */
   private File srcDir = null;

   /**
    * Name of the package to generate, or empty string for the default 'package'.
    */
   private String packageName = "";

   /**
    * pathname of the file to output.
    */
   private String filename = "";
   
   /**
    * Wheter to generate package.json
    */
   private boolean generateJSON = true;
   
   /**
    * Java classpath, use standard CLASSPATH element:
    * for example:
    *
    * <classpath>
    *   <pathelement location="${javaclasses}" />
    * </classpath>
    */
   private Path classpath;
   
   /**
    * Each new task is pushed onto the Console handler stack, so console output from the generator
    * is routed through this task's Ant log.
    */
   public GenerateJS() {
      Console.pushHandler(this);
   }

   @Override
   public void consoleLog(int level, Object data) {
      String out;
      // A null message is logged as "[NULL]" instead of failing on toString.
      if (data == null) out = "[NULL]";
      else out = data.toString();
      
      switch(level) {
      case 0:
         log("JJJ-JS "+out, Project.MSG_DEBUG);
         break;
      case 1:
         log("JJJ-JS "+out, Project.MSG_VERBOSE);
         break;
      case 2:
         log("JJJ-JS "+out, Project.MSG_INFO);
         break;
      case 3:
         log("JJJ-JS "+out, Project.MSG_WARN);
         break;
      case 4:
         log("JJJ-JS "+out, Project.MSG_ERR);
         break;
      }
   }
   
   @Override
   public void execute() {
      RuntimeOptions options = new RuntimeOptions();
      
      log(String.format("JJJ-JS: classpath = %b", (classpath != null)), Project.MSG_INFO);
      
      // The check passes when only files is set, but srcDir is still dereferenced below, so srcDir
      // must be non-null by this point.
      if (srcDir == null && files == null) {
         String message = String.format("JJJ-JS: Source directory attribute (srcDir) not set");
         throw new BuildException(message);
      }
      // destDir defaults to "node_modules", so this fails only if the setter was given null.
      if (destDir == null) {
         String message = String.format("JJJ-JS: Destination directory attribute (destDir) not set");
         throw new BuildException(message);
      }
      
      if (!srcDir.exists()) {
         String message = String.format("JJJ-JS: Source directory not found: %s", srcDir.getAbsolutePath());
         throw new BuildException(message);
      }
      
      // The destination directory must already exist; this task does not create it.
      if (!destDir.exists()) {
         String message = String.format("JJJ-JS: Destination directory not found: %s", destDir.getAbsolutePath());
         throw new BuildException(message);
      }
      
      // An empty package name falls back to "package", and that value then feeds the filename
      // default below.
      if(packageName.isEmpty()) {
         String message = String.format("JJJ-JS: Package name not set, defaulting to 'package'.");
         log(message, Project.MSG_INFO);
         packageName = "package";
      }
      
      // This runs after the package default, so an unset filename becomes "package" when neither
      // attribute is given.
      if(filename.isEmpty()) {
         String message = String.format("JJJ-JS: Filename not set, defaulting to package name.");
         log(message, Project.MSG_INFO);
         filename = packageName;         
      }

      options.setInputDirectory(srcDir.getAbsolutePath());
      options.setOutputDirectory(destDir.getAbsolutePath());
      // Only the package name reaches the options; filename is resolved above but never passed on.
      options.setPackageName(packageName); //TODO: Filename
      options.setGenerateJSON(generateJSON);
      
      if (classpath != null) {
         // A classpath entry that does not exist is still added, and only a warning is logged.
         for(String file : classpath.list()) {
            String message = String.format("JJJ-JS: adding '%s' to classpath", file);
            log(message, Project.MSG_VERBOSE);
            options.addToClasspath(file);
            if (!new File(file).exists()) {
               message = String.format("JJJ-JS: warning, '%s' not found", file);
               log(message, Project.MSG_WARN);
            }
         }
      }

      Main main = new Main(options);
      main.run();
   }
   
   public void setSrcDir(File f) {
      this.srcDir = f;
   }
   
   public void setDestDir(File f) {
      this.destDir = f;
   }
   
   /**
    * The name of the javascript package/module/file to generate. If not specified,
    * defaults to 'package'
    * @param s 
    */
   public void setPackage(String s) {
      this.packageName = s;      
   }
   
   public void setFilename(String s) {
      this.filename = s;      
   }
      
   public void setGenerateJSON (boolean b) {
      this.generateJSON = b;
   }
   
   /**
    * Creates a new <code>Path</code> instance. 
    *
    * @return the created Path instance.
    */
   public Path createClasspath() {
      // The first nested classpath element creates the shared Path; later ones append to it
      // through createPath.
      if (classpath == null) classpath = new Path(null);
      return classpath.createPath();
   }

}
