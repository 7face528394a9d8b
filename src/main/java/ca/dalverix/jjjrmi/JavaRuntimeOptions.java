/*
 * Options for the Java side, taking directories from the java_in_dir and java_out_dir config keys.
 */
package ca.dalverix.jjjrmi;

public class JavaRuntimeOptions extends RuntimeOptions
{
    public JavaRuntimeOptions(String... s)
    {
        super(s);
        this.setInputDirectory(Config.get("java_in_dir"));
        this.setOutputDirectory(Config.get("java_out_dir"));
    }

}
