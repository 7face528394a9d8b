/*
 * Tests the Ant task that writes Java subclasses for @JJJ classes. Each test gets a fresh task
 * tied to an initialized Ant project, then either runs it on sources written to a temporary folder
 * and reads the output, or checks the BuildException message for each bad attribute.
 */
package ca.dalverix.jjjrmi.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.dalverix.jjjrmi.Sources;
import ca.dalverix.jjjrmi.rmibuilder.MainTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateJavaTest
{
    @TempDir
    Path dir;

    /**
     * Each call returns a new task with its own project, so attributes set in one test never reach
     * another.
     */
    private GenerateJava task()
    {
        Project project = new Project();
        project.init();
        GenerateJava task = new GenerateJava();
        task.setProject(project);
        return task;
    }

    @Test
    void writesInPlaceWhenDestDirIsNotGivenAndReadsTheClasspath() throws Exception
    {
        // The base class is found through the nested classpath alone, so no websocket members are
        // added below it.
        Path lib = Sources.write(dir.resolve("lib"), "lib/Base.java",
                "package lib; public class Base extends ca.dalverix.jjjrmi.socket.JJJObject {}");
        // Only the compiled class goes to lib-classes; Base.java stays outside src, so the task
        // can reach Base solely through the classpath set below.
        Sources.compile(dir.resolve("lib-classes"), "lib.Base", lib.resolve("lib/Base.java"));
        Path src = Sources.write(dir.resolve("src"), "demo/Counter.java",
                MainTest.COUNTER.replace("public class Counter", "public class Counter extends lib.Base"));
        GenerateJava task = task();
        task.setSrcDir(src.toFile());
        task.createClasspath().setPath(dir.resolve("lib-classes").toString());
        task.execute();
        // With no destDir the subclass is written into the source tree, under the package of
        // Counter and the name from its @JJJ value.
        String generated = Files.readString(src.resolve("demo/SharedCounter.java"));
        assertTrue(generated.contains("class SharedCounter extends demo.Counter"));
        assertFalse(generated.contains("websockets"));
    }

    @Test
    void attributeChecks()
    {
        File missing = dir.resolve("missing").toFile();
        // One task is reused; each step corrects the previous fault so the next check is reached.
        GenerateJava task = task();
        assertEquals("JJJ-Java: Source directory attribute (srcDir) not set",
                assertThrows(BuildException.class, task::execute).getMessage());
        task.setSrcDir(missing);
        assertEquals("JJJ-Java: Source directory not found: " + missing.getAbsolutePath(),
                assertThrows(BuildException.class, task::execute).getMessage());
        // The temporary folder exists, so only the destination check can fail here.
        task.setSrcDir(dir.toFile());
        task.setDestDir(missing);
        assertEquals("JJJ-Java: Destination directory not found: " + missing.getAbsolutePath(),
                assertThrows(BuildException.class, task::execute).getMessage());
    }
}
