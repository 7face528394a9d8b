package ca.dalverix.jjjrmi;

import java.util.ArrayList;
import java.util.List;

/**
 * Options shared by the Java and JS generators, read from command line arguments:
 * -i DIR (input directory), -o DIR (output directory) and -v N (verbosity).
 */
public class RuntimeOptions
{
    private String inputDirectory = null;
    private String outputDirectory = null;
    private String packageName = "";
    private int verbosity = 0;
    private final List<String> classpath = new ArrayList<>();

    public RuntimeOptions(String... args)
    {
        processArguments(args);
    }

    protected void processArguments(String... args)
    {
        // Arguments other than these options are left to subclasses.
        for (int i = 0; i + 1 < args.length; i++)
        {
            switch (args[i])
            {
                case "-i":
                    inputDirectory = args[++i];
                    break;
                case "-o":
                    outputDirectory = args[++i];
                    break;
                case "-v":
                    verbosity = Integer.parseInt(args[++i]);
                    break;
                default:
                    break;
            }
        }
    }

    public String getInputDirectory()
    {
        return inputDirectory;
    }

    public void setInputDirectory(String inputDirectory)
    {
        this.inputDirectory = inputDirectory;
    }

    public String getOutputDirectory()
    {
        return outputDirectory;
    }

    public void setOutputDirectory(String outputDirectory)
    {
        this.outputDirectory = outputDirectory;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public int getVerbosity()
    {
        return verbosity;
    }

    public void addToClasspath(String path)
    {
        classpath.add(path);
    }

    public String[] getClasspath()
    {
        return classpath.toArray(new String[0]);
    }

    @Override
    public String toString()
    {
        return String.format("%s: input '%s', output '%s', package '%s', verbosity %d, classpath %s",
                getClass().getSimpleName(), inputDirectory, outputDirectory, packageName, verbosity, classpath);
    }
}
