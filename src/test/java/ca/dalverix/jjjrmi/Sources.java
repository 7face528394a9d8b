package ca.dalverix.jjjrmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.tools.ToolProvider;

/**
 * Writes the Java sources of a test into a folder, and compiles them as a user of the generated
 * classes would.
 */
public final class Sources
{
    private Sources()
    {
    }

    /**
     * Writes each pair of a relative path and its text.
     */
    public static Path write(Path root, String... pathsAndTexts) throws IOException
    {
        // Arguments alternate path and text; an odd count throws ArrayIndexOutOfBoundsException
        // when reading the last text.
        for (int i = 0; i < pathsAndTexts.length; i += 2)
        {
            Path file = root.resolve(pathsAndTexts[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndTexts[i + 1]);
        }
        return root;
    }

    /**
     * Compiles the files with javac against the test class path and loads the named class.
     */
    public static Class<?> compile(Path classes, String className, Path... files) throws Exception
    {
        // The test class path lets the written sources import the annotations and runtime classes.
        List<String> args = new ArrayList<>(List.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")));
        for (Path file : files)
        {
            args.add(file.toString());
        }
        // Passing null streams sends javac diagnostics to standard output and error; 0 means every
        // file compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        // The test's own loader is the parent, so casts to types such as HasWebsockets work on the
        // loaded class.
        return new URLClassLoader(new URL[] {classes.toUri().toURL()}, Sources.class.getClassLoader()).loadClass(className);
    }
}
