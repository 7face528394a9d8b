/*
 * Keeps one shared set of string properties, read from the classpath resource config.properties
 * when the class first loads; get looks keys up there.
 */
package ca.dalverix.jjjrmi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Config extends Properties
{	
    private static final Config instance = new Config("config.properties");
    
    public static Config loadProperties(InputStream s) throws IOException
    {
        // Keys read here replace same-named values in the shared instance.
        instance.load(s);
        return instance;
    }

    public static String get(String propertyName)
    {
        return instance.getProperty(propertyName);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Creation">

    private Config(String filename)
    {
        try (InputStream s = getClass().getClassLoader().getResourceAsStream(filename))
        {
            load(s);
        }
        catch (IOException ex)
        {
            // Logged rather than thrown, so the instance still exists with whatever was read.
            Logger.getLogger(Config.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    // </editor-fold>
}
