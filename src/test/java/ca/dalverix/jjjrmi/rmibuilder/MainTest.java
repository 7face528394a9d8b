package ca.dalverix.jjjrmi.rmibuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.dalverix.jjjrmi.Sources;
import ca.dalverix.jjjrmi.socket.InvokesMethods;
import ca.dalverix.jjjrmi.translator.HasWebsockets;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest
{
    public static final String COUNTER = """
            package demo;

            import ca.dalverix.jjjrmi.annotations.ClientSide;
            import ca.dalverix.jjjrmi.annotations.JJJ;

            @JJJ("SharedCounter")
            public class Counter {
                public int count;
                public Counter() {}
                public Counter(int start) { count = start; }
                private Counter(String s) {}
                @ClientSide(true)
                public void add(int by) { count += by; }
                @ClientSide
                public void reset(String reason, int value) { count = value; }
            }
            """;

    @TempDir
    Path dir;

    /**
     * An object whose websockets are this list of calls.
     */
    static List<String> record(HasWebsockets object)
    {
        List<String> calls = new ArrayList<>();
        object.addWebsocket(new InvokesMethods()
        {
            @Override
            public void invokeClientMethod(Object target, String methodName, Object[] args)
            {
                calls.add((target == object) + " " + methodName + Arrays.toString(args));
            }

            @Override
            public void forget(Object target)
            {
                calls.add("forget");
            }
        });
        return calls;
    }

    @Test
    void commandLineWritesASubclassThatForwardsClientSideCalls() throws Exception
    {
        Path src = Sources.write(dir.resolve("src"), "demo/Counter.java", COUNTER);
        Path out = dir.resolve("out");
        Main.main("-i", src.toString(), "-o", out.toString(), "-v", "1");

        Path generated = out.resolve("demo/SharedCounter.java");
        Class<?> type = Sources.compile(dir.resolve("classes"), "demo.SharedCounter", src.resolve("demo/Counter.java"), generated);
        assertThrows(NoSuchMethodException.class, () -> type.getConstructor(String.class));
        HasWebsockets counter = (HasWebsockets) type.getConstructor(int.class).newInstance(5);
        List<String> calls = record(counter);

        type.getMethod("add", int.class).invoke(counter, 2);
        type.getMethod("reset", String.class, int.class).invoke(counter, "why", 0);
        counter.forget();
        assertEquals(List.of("true add[2]", "true reset[why, 0]", "forget"), calls);
        // Only @ClientSide(true) runs the local method first.
        assertEquals(7, type.getField("count").get(counter));
    }

    @Test
    void writesNothingForPlainGeneratedOrQuietClasses() throws Exception
    {
        String head = "package demo;\nimport ca.dalverix.jjjrmi.annotations.*;\nimport ca.dalverix.jjjrmi.socket.JJJObject;\n";
        Path src = Sources.write(dir.resolve("src"),
                "demo/Plain.java", head + "public class Plain { @ClientSide public void a() {} }",
                "demo/Made.java", head + "@JJJ(\"Other\") @Generated public class Made {}",
                "demo/Quiet.java", head + "@JJJ public class Quiet extends JJJObject { public void a() {} }",
                "demo/Room.java", head + "@JJJ(\"SharedRoom\") public class Room extends JJJObject { @ClientSide public void say(String s) {} }");
        Path out = dir.resolve("out");
        Main.main("-i", src.toString(), "-o", out.toString());

        try (Stream<Path> files = Files.list(out.resolve("demo")))
        {
            assertEquals(List.of("SharedRoom.java"), files.map(f -> f.getFileName().toString()).toList());
        }
        // Below a JJJObject the websockets come from JJJObject itself.
        Path generated = out.resolve("demo/SharedRoom.java");
        assertFalse(Files.readString(generated).contains("websockets"));
        Class<?> type = Sources.compile(dir.resolve("classes"), "demo.SharedRoom", src.resolve("demo/Room.java"), generated);
        HasWebsockets room = (HasWebsockets) type.getConstructor().newInstance();
        List<String> calls = record(room);
        type.getMethod("say", String.class).invoke(room, "hi");
        assertEquals(List.of("true say[hi]"), calls);
    }

    @Test
    void parserAndOutputErrorsStopTheRun() throws Exception
    {
        String head = "package demo;\nimport ca.dalverix.jjjrmi.annotations.*;\nimport ca.dalverix.jjjrmi.socket.JJJObject;\n";
        Map<String, String> cases = Map.of(
                "@JJJ public class Bad {}", "must have the @JJJ value parameter set",
                "@JJJ(\"Bad\") public class Bad extends JJJObject {}", "must differ from the class name",
                "@JJJ(\"B\") public class Bad { @ClientSide public int a() { return 1; } }", "return type must be void");
        int n = 0;
        for (Map.Entry<String, String> c : cases.entrySet())
        {
            Path src = Sources.write(dir.resolve("src" + n), "demo/Bad.java", head + c.getKey());
            String out = dir.resolve("out" + n++).toString();
            RuntimeException error = assertThrows(RuntimeException.class, () -> Main.main("-i", src.toString(), "-o", out));
            assertTrue(error.getMessage().contains(c.getValue()), error.getMessage());
        }
        Path src = Sources.write(dir.resolve("src"), "demo/Counter.java", COUNTER);
        Path file = Files.createFile(dir.resolve("file"));
        assertThrows(UncheckedIOException.class, () -> Main.main("-i", src.toString(), "-o", file.toString()));
    }
}
