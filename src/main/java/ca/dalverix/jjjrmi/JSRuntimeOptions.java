/*
 * Options for the JavaScript generation run. Input and output directories come from the js_in_dir
 * and js_out_dir config keys. Two switches, both on by default, control JSON and package output.
 */
package ca.dalverix.jjjrmi;

public class JSRuntimeOptions extends RuntimeOptions
{
    private boolean generateJSON = true;
    private boolean generatePackage = true;
    
    public JSRuntimeOptions(String... s)
    {
        super(s);
        // Runs after the base constructor, so these config values replace any directories that
        // constructor set.
        this.setInputDirectory(Config.get("js_in_dir"));
        this.setOutputDirectory(Config.get("js_out_dir"));
    }

    @Override
    protected void processArguments(String... args)
    {
        // Base options are parsed first. Each argument is then checked again for the two flags,
        // and other arguments are ignored.
        super.processArguments(args);
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            switch (arg) 
            {
                case "--no_json"://command line no JSON gen
                    generateJSON = false;
                    break;
                case "--no_pkg"://command line raw folder
                    this.setGeneratePackage(false);
                    break;
                default:
                    break;
            }
        }
    }
    
    public final void setGenerateJSON(Boolean b)
    {
        this.generateJSON = b;
    }
                
    public final boolean isGenerateJSON()
    {
        return generateJSON;
    }

    public boolean isGeneratePackage()
    {
        return generatePackage;
    }

    public void setGeneratePackage(boolean generatePackage)
    {
        this.generatePackage = generatePackage;
    }

}
