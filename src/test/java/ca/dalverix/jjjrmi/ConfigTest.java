package ca.dalverix.jjjrmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

class ConfigTest
{
    @Test
    void optionsTakeTheirFoldersFromConfig()
    {
        JSRuntimeOptions js = new JSRuntimeOptions();
        assertEquals(Config.get("js_in_dir"), js.getInputDirectory());
        assertEquals("node_modules", js.getOutputDirectory());
        JavaRuntimeOptions java = new JavaRuntimeOptions("-i", "elsewhere");
        assertEquals("src", java.getInputDirectory());
        assertEquals(Config.get("java_out_dir"), java.getOutputDirectory());
    }

    @Test
    void loadPropertiesMergesAndGetAnswersNullWhenAbsent() throws Exception
    {
        // Config is static state, so this holds only while no earlier test in the same JVM has
        // loaded this key.
        assertNull(Config.get("jjjrmi_test_key"));
        Config.loadProperties(new ByteArrayInputStream("jjjrmi_test_key=1".getBytes("UTF-8")));
        assertEquals("1", Config.get("jjjrmi_test_key"));
        // Loading merges into the properties already held: earlier keys such as js_in_dir stay.
        assertEquals("src", Config.get("js_in_dir"));
    }
}
