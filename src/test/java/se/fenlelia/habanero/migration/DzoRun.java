package se.fenlelia.habanero.migration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Runs the Dzo command the way the jar starts it, with its output in a file of a folder of the
 * test's own.
 */
public final class DzoRun {

    /**
     * Each instance has its own temp folder, so tests share no files; the folder is not deleted
     * afterwards.
     */
    public final Path dir;

    public DzoRun() {
        try {
            dir = Files.createTempDirectory("dzo");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a file in the folder and gives its path. */
    public String file(String name, String text) {
        try {
            return Files.writeString(dir.resolve(name), text).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs Dzo.main with "-f out" before the arguments and gives what it wrote. */
    public String dzo(String... args) {
        try {
            Path out = dir.resolve("out");
            // The old output is removed so that a run which writes nothing returns "" instead of
            // the previous run's text.
            Files.deleteIfExists(out);
            List<String> all = new ArrayList<>(Arrays.asList("-f", out.toString()));
            all.addAll(Arrays.asList(args));
            Dzo.main(all.toArray(new String[0]));
            return Files.exists(out) ? Files.readString(out) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Compiles Java sources (file name to text) into dir, with the test's own classpath. */
    public static void compile(Path dir, String... nameAndText) {
        try {
            List<String> args = new ArrayList<>(Arrays.asList("-d", dir.toString(), "-cp", System.getProperty("java.class.path")));
            Path src = Files.createTempDirectory("src");
            // Arguments alternate between a file name and its text; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < nameAndText.length; i += 2)
                args.add(Files.writeString(src.resolve(nameAndText[i]), nameAndText[i + 1]).toString());
            // With null streams the compiler's messages go to System.err; any nonzero result
            // counts as a failure.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
                throw new IllegalStateException("compile failed");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The statements of an ALTER output, without its comment and delimiter lines. */
    public static String statements(String alter) {
        StringBuilder sb = new StringBuilder();
        // Also drops "runTheSql" and "#postExecute" lines, so an output holding only comments and
        // delimiters gives "".
        for (String line : alter.split("\n"))
            if (!line.startsWith("--") && !line.equals("runTheSql") && !line.startsWith("#postExecute"))
                sb.append(line).append('\n');
        return sb.toString();
    }
}
