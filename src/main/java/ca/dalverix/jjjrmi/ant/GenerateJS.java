package ca.dalverix.jjjrmi.ant;

import ca.dalverix.jjjrmi.Config;
import ca.dalverix.jjjrmi.JSRuntimeOptions;
import ca.dalverix.jjjrmi.jsbuilder.Main;
import ca.dalverix.utility.console.Console;
import ca.dalverix.utility.console.LogHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;

/**
 * Ant task that checks its attributes, copies them into JSRuntimeOptions and runs the JS builder.
 */
public class GenerateJS extends Task implements LogHandler
{
    /**
     * All javascript files found on this path.
     */
    private ArrayList<Resource> files = null;
    /**
     * Destination directory (in node modules )where packages will be copied
     * The default comes from js_out_dir; if that key is absent, there is no default.
     */
    private File destDir = Config.get("js_out_dir") == null ? null : new File(Config.get("js_out_dir"));
    /**
     * The source class directory to parse
     */
    private File srcDir = null;
    /**
     * Name of the package to generate, or empty string for the default 'package'.
     */
    private String packageName = "";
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
     * Created once per task, so options set by one execute call remain for the next.
     */
    private JSRuntimeOptions runtimeOptions = new JSRuntimeOptions();
    
    /* maps console levels (0 = most verbose .. 4 = error) onto Ant message levels */
    @Override
    public void consoleLog(int i, Object o)
    {
        // A null message is logged as "[NULL]"; levels outside 0 to 4 are dropped.
        String msg = o == null ? "[NULL]" : o.toString();
        switch (i)
        {
            case 0:
                log(msg, Project.MSG_DEBUG);
                break;
            case 1:
                log(msg, Project.MSG_VERBOSE);
                break;
            case 2:
                log(msg, Project.MSG_INFO);
                break;
            case 3:
                log(msg, Project.MSG_WARN);
                break;
            case 4:
                log(msg, Project.MSG_ERR);
                break;
            default:
                break;
        }
    }
    
    /**
     * Called by the project to let the task do its work.
     * This method may be called more than once, if the task is invoked more than once.
     * For example, if target1 and target2 both depend on target3, then running "ant target1 target2" will run all tasks in target3 twice.
     *
     * @throws BuildException
     * if something goes wrong with the build
     */
    @Override
    public void execute()
    {
        // This task takes the Console output while it runs, and hands it back when it ends.
        Console.pushHandler(this);
        try
        {
            // Main is built before validation, so the header prints even when attributes are invalid;
            // a header IOException is only logged.
            final Main main = new Main(runtimeOptions);
        
            try
            {
                main.printHeader();
            }
            catch (IOException ex)
            {
                Logger.getLogger(GenerateJS.class.getName()).log(Level.SEVERE, null, ex);
            }
        
            if (srcDir == null && files == null)
            {
                String message = String.format("JJJ-JS: Source directory attribute (srcDir) not set");
                throw new BuildException(message);
            }
        
            if (destDir == null)
            {
                String message = String.format("JJJ-JS: Destination directory attribute (destDir) not set");
                throw new BuildException(message);
            }
        
            if (!srcDir.exists())
            {
                String message = String.format("JJJ-JS: Source directory not found: %s", srcDir.getAbsolutePath());
                throw new BuildException(message);
            }
            if (!destDir.exists())
            {
                String message = String.format("JJJ-JS: Destination directory not found: %s", destDir.getAbsolutePath());
                throw new BuildException(message);
            }
            // The default is written back to the field, so later runs of the same task keep "package".
            if (packageName.isEmpty())
            {
                String message = String.format("JJJ-JS: Package name not set, defaulting to 'package'.");
                log(message, Project.MSG_INFO);
                packageName = "package";
            }
            // Attributes reach the options only after every check has passed, as absolute paths.
            runtimeOptions.setInputDirectory(srcDir.getAbsolutePath());
            runtimeOptions.setOutputDirectory(destDir.getAbsolutePath());
            runtimeOptions.setPackageName(packageName);
            runtimeOptions.setGenerateJSON(generateJSON);
            if (classpath != null)
            {
                // Every entry is added even if it does not exist; a missing entry only produces a
                // warning.
                for (String path : classpath.list())
                {
                    String message = String.format("JJJ-JS: adding '%s' to classpath", path);
                    log(message, Project.MSG_VERBOSE);
                    runtimeOptions.addToClasspath(path);
                    if (!new File(path).exists())
                    {
                        message = String.format("JJJ-JS: warning, '%s' not found", path);
                        log(message, Project.MSG_WARN);
                    }
                }
            }
            // The full options dump appears only at verbosity 1 or above.
            if (runtimeOptions.getVerbosity() >= 1)
            {
                Console.log(runtimeOptions.toString());
            }
            // Spoon loads the annotation classes through the context class loader, which in Ant does
            // not see the taskdef's classpath.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            main.run();
        }
        finally
        {
            Console.removeHandler(this);
        }
    }
    
    public void setSrcDir(File srcDir)
    {
        this.srcDir = srcDir;        
    }
    
    
    public void setDestDir(File destDir)
    {
        this.destDir = destDir;
    }
    
    /**
     * The name of the javascript package/module/file to generate. If not specified,
     * defaults to 'package'
     * @param packageName the package name
     */
    public void setPackage(String packageName)
    {
        this.packageName = packageName;
    }
    
    public void setJson(boolean value)
    {
        this.generateJSON = value;
    }

    public void setGenerateJSON(boolean b)
    {
        this.generateJSON = b;
    }
        
    /**
     * Unlike json, this is written straight into the options instead of being copied in execute.
     */
    public void setPkg(boolean value)
    {
        this.runtimeOptions.setGeneratePackage(value);
    }
        
    /**
     * Creates a new <code>Path</code> instance. 
     * Each nested classpath element gets a new child of one shared root Path, which has no project
     * set.
     *
     * @return the created Path instance.
     */
    public Path createClasspath()
    {
        if (this.classpath == null)
        {
            this.classpath = new Path(null);
        }
        return this.classpath.createPath();
    }
}
