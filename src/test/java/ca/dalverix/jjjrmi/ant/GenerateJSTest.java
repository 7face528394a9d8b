package ca.dalverix.jjjrmi.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.dalverix.jjjrmi.Sources;
import ca.dalverix.jjjrmi.jsbuilder.Main;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerateJSTest
{
    static final String ACCOUNT = """
            package shop;

            import ca.dalverix.jjjrmi.annotations.JJJ;
            import ca.dalverix.jjjrmi.annotations.Transient;
            import java.util.List;

            @JJJ("Acct")
            public class Account {
                static String PREFIX = "acct-";
                protected int balance = 10;
                String label;
                boolean open;
                char grade = 'b';
                @Transient Object socket = "x";
                int[] hist;

                public Account(String label, int[] hist) {
                    this.label = PREFIX + label;
                    this.hist = hist;
                    open = true;
                }

                public int deposit(int amount) {
                    if (amount <= 0) {
                        throw new Error("bad");
                    } else if (amount > 1000) return -1;
                    balance += amount;
                    hist[0] = hist[0] + amount / 3;
                    return balance;
                }

                public int sum(List<Integer> xs) {
                    int total = 0;
                    for (int x : xs) {
                        if (x < 0) continue;
                        total += x;
                    }
                    for (int i = 0, j = 2; i < 3; i++, j--) total = total + i * j;
                    int k = 0;
                    while (true) {
                        k++;
                        if (k >= 5) break;
                    }
                    total -= ~k;
                    long big = 7L;
                    return open ? total + (int) big : -total;
                }

                static int twice(int x) { return x * 2; }

                public String describe() {
                    return label + ":" + grade + ":" + twice(balance) + ":" + (socket == null);
                }
            }
            """;

    static final String SAVINGS = """
            package shop;

            import ca.dalverix.jjjrmi.annotations.JJJ;

            @JJJ
            public class Savings extends Account {
                double rate = 0.5;

                public Savings(String label) {
                    super(label, null);
                    rate = rate * 2;
                }

                public double interest() { return balance * rate; }
            }
            """;

    @TempDir
    Path dir;

    private File run(boolean pkg, boolean json, String... sources) throws Exception
    {
        Project project = new Project();
        project.init();
        GenerateJS task = new GenerateJS();
        task.setProject(project);
        task.setSrcDir(Sources.write(dir.resolve("src"), sources).toFile());
        task.setDestDir(dir.toFile());
        task.setPackage("shop");
        task.setPkg(pkg);
        task.setJson(json);
        task.execute();
        return pkg ? dir.resolve("shop").toFile() : dir.toFile();
    }

    private static Set<String> files(File folder)
    {
        return Stream.of(folder.list()).filter(f -> f.contains(".")).collect(Collectors.toSet());
    }

    @Test
    void nodeRunsThePackageAsJavaWould() throws Exception
    {
        File out = run(true, true, "shop/Account.java", ACCOUNT, "shop/Savings.java", SAVINGS);
        String script = "const p = require(process.argv[1]);"
                + "const a = new p.Acct('x', [0]); const s = new p.Savings('y');"
                + "let thrown = false; try { a.deposit(0); } catch (e) { thrown = true; }"
                + "console.log([a.deposit(7), a.hist[0], a.deposit(5000), a.sum([1, 2, -3, 4]), a.describe(),"
                + " 'socket' in a, thrown, s.interest(), s.describe(), s instanceof p.Acct].join(' '));";
        Process node = new ProcessBuilder("node", "-e", script, out.getAbsolutePath()).redirectErrorStream(true).start();
        String output = new String(node.getInputStream().readAllBytes()).trim();
        assertEquals(0, node.waitFor(), output);
        assertEquals("17 2 -1 21 acct-x:b:34:false false true 10 acct-y:b:20:false true", output);
        assertEquals("{\"name\": \"shop\", \"main\": \"index.js\"}", Files.readString(out.toPath().resolve("package.json")).trim());
    }

    @Test
    void pkgAndJsonAttributes() throws Exception
    {
        String good = "package shop;\n@ca.dalverix.jjjrmi.annotations.JJJ public class Good {}";
        assertEquals(Set.of("Good.js"), files(run(false, true, "shop/Good.java", good)));
        assertEquals(Set.of("Good.js", "index.js"), files(run(true, false, "shop/Good.java", good)));
    }

    @Test
    void anUnwritablePackageFolderFailsTheTask() throws Exception
    {
        Files.createFile(dir.resolve("shop"));
        String good = "package shop;\n@ca.dalverix.jjjrmi.annotations.JJJ public class Good {}";
        assertThrows(UncheckedIOException.class, () -> run(true, true, "shop/Good.java", good));
    }

    @Test
    void skipsClassesAndLogsUntranslatableOnes() throws Exception
    {
        List<String> errors = new ArrayList<>();
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                errors.add(record.getThrown().getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        Logger.getLogger(Main.class.getName()).addHandler(handler);
        String head = "package shop;\nimport ca.dalverix.jjjrmi.annotations.*;\n";
        File out = run(true, true,
                "shop/Plain.java", head + "public class Plain {}",
                "shop/Made.java", head + "@JJJ @Generated public class Made {}",
                "shop/Kind.java", head + "@JJJ public enum Kind { A }",
                "shop/Outer.java", head + "@JJJ public class Outer { @JJJ static class Inner {} }",
                "shop/Bad.java", head + "@JJJ public class Bad { int f(int x) { switch (x) { default: return 1; } } }",
                "shop/Twice.java", head + "@JJJ public class Twice { Twice() { this(1); } Twice(int a) {} }");
        Logger.getLogger(Main.class.getName()).removeHandler(handler);

        assertEquals(Set.of("Outer.js", "index.js", "package.json"), files(out));
        assertEquals(Set.of("shop.Bad.f: unsupported construct Switch", "shop.Twice.constructor: unsupported construct this(...)"),
                Set.copyOf(errors));
        assertTrue(Files.readString(out.toPath().resolve("index.js")).contains("Outer: require(\"./Outer\")"));
    }
}
