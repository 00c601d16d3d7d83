/*
 * Checks the tool end to end by launching its main class in a separate JVM and comparing the exit
 * code and printed text with exact strings. Helpers build a gzip'd tar bundle from name-to-content
 * pairs in the per-test temporary directory. The tests cover the usage and version output, each
 * rejected command line, and a full compile of a tiny bundle into a copied tzdb.dat whose tables
 * are read back. They also cover inputs that are not bundles.
 */
package io.belronia.liberica.tool.ianaupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IANAUpdaterTest {
    @TempDir
    Path dir;

    // Runs the real main in a child JVM, as main ends in System.exit: gives "exit code:output".
    private String run(String... args) throws Exception {
        // Reuses the running JDK's java and classpath so the child sees the same compiled classes
        // and libraries.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), IANAUpdater.class.getName()));
        command.addAll(Arrays.asList(args));
        Path output = dir.resolve("output");
        int exitCode = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile())
                .start().waitFor();
        // Trimming drops the trailing newline, so the expected messages need none.
        return exitCode + ":" + new String(Files.readAllBytes(output), StandardCharsets.UTF_8).trim();
    }

    /**
     * Entries are written flat at the archive root, where the handler expects the data files;
     * every call writes the same bundle path.
     */
    private Path writeBundle(Map<String, String> files) throws Exception {
        Path bundle = dir.resolve("tzdata2099z.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(bundle)))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(file.getKey());
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        return bundle;
    }

    @Test
    void printsUsageOrVersion() throws Exception {
        String usage = run();
        assertTrue(usage.startsWith("1:Usage: java -jar IANAUpdater.jar [-options]"), usage);
        for (String option : new String[] {"-t, --target", "-b, --tzbundle", "-q, --quiet", "-v, --version"}) {
            assertTrue(usage.contains(option), option);
        }
        assertEquals("0:IANAUpdater version 20230215", run("-v"));
        // The version is still printed although -t has no value after it.
        assertEquals("0:IANAUpdater version 20230215", run("-q", "-v", "-t"));
    }

    @Test
    void stopsOnEachMistake() throws Exception {
        String other = Files.createFile(dir.resolve("other.dat")).toString();
        assertEquals("1:Unknown option: [-x]", run("-x"));
        assertEquals("1:Unknown option: [bare]", run("bare"));
        // "-t a" consumes "a" as its value, so "b" is left as a stray argument.
        assertEquals("1:Unknown option: [b]", run("-t", "a", "b"));
        assertEquals("1:The option [-q/--quiet] is defined many times.", run("-q", "-t", "a", "-q"));
        assertEquals("1:The option [-b/--tzbundle] is mandatory.", run("-t", "a"));
        assertEquals("1:The value of the option [-t/--target] is not defined.", run("-t", "-b", "x"));
        assertEquals("1:The target path [nowhere] is invalid or does not exist.", run("-t", "nowhere", "-b", "x"));
        // The directory exists but holds no tzdb.dat.
        assertEquals("1:The target file [tzdb.dat] is not found", run("-t", dir.toString(), "-b", "x"));
        // An existing file whose name is not tzdb.dat is refused as a target.
        assertEquals("1:Unknown target path [" + other + "].", run("-t", other, "-b", "x"));
    }

    @Test
    void updatesTzDbFromBundle() throws Exception {
        Map<String, String> files = new TreeMap<>();
        // Every data file the compiler reads must exist, even empty; leapseconds is extra and is
        // only unpacked.
        for (String name : "africa antarctica asia australasia backward northamerica southamerica leapseconds".split(" ")) {
            files.put(name, "");
        }
        files.put("version", "2099z\n");
        // The alias UTC must end up with the rules of Etc/UTC.
        files.put("etcetera", "Zone\tEtc/UTC\t0\t-\tUTC\nLink\tEtc/UTC\tUTC\n");
        files.put("europe", "Rule\tTest\t2000\tmax\t-\tMar\tlastSun\t1:00u\t1:00\tS\n"
                + "Rule\tTest\t2000\tmax\t-\tOct\tlastSun\t1:00u\t0\t-\n"
                + "Zone\tEurope/Testtown\t1:00\tTest\tCE%sT\n"
                + "L\tEurope/Testtown\tEurope/Testville\n");
        Path lib = Files.createDirectories(dir.resolve("jdk").resolve("lib"));
        // The running JDK's own tzdb.dat is the file updated, and the target is given as the JDK
        // directory above lib.
        Path tzDb = Files.copy(Paths.get(System.getProperty("java.home"), "lib", "tzdb.dat"), lib.resolve("tzdb.dat"));

        // Quiet mode leaves the output empty on success.
        assertEquals("0:", run("-q", "-t", lib.getParent().toString(), "-b", writeBundle(files).toString()));

        StringBuilder content = new StringBuilder();
        try (DataInputStream in = new DataInputStream(Files.newInputStream(tzDb))) {
            // Header: format byte, "TZDB", the version count and the version string.
            content.append(in.readByte()).append(in.readUTF()).append(in.readShort()).append(in.readUTF());
            for (int i = in.readShort(); i > 0; i--) {
                content.append(' ').append(in.readUTF());
            }
            for (int i = in.readShort(); i > 0; i--) {
                // The rule blobs are skipped by their length prefixes.
                in.skipBytes(in.readShort());
            }
            // The region-to-rules table, then the alias table, as pairs of indexes.
            for (int table = 0; table < 2; table++) {
                content.append(" |");
                for (int i = in.readShort(); i > 0; i--) {
                    content.append(' ').append(in.readShort()).append('>').append(in.readShort());
                }
            }
            // Nothing may follow the alias table.
            assertEquals(-1, in.read());
        }
        // Regions are sorted: 0 Etc/UTC, 1 Europe/Testtown, 2 Europe/Testville, 3 UTC. The aliases
        // 2 and 3 take the rules of targets 1 and 0, and the alias table maps 2 to 1 and 3 to 0.
        assertEquals("1TZDB12099z Etc/UTC Europe/Testtown Europe/Testville UTC | 0>0 1>1 2>1 3>0 | 2>1 3>0",
                content.toString());
    }

    @Test
    void rejectsWhatIsNoBundle() throws Exception {
        Path tzDb = Files.createFile(dir.resolve("tzdb.dat"));
        // An empty file that is not gzip, and a tar with no version file, must both be reported as
        // an incorrect bundle.
        for (Path bundle : new Path[] {tzDb, writeBundle(Collections.singletonMap("europe", ""))}) {
            assertEquals("1:The value of the option [-b/--tzbundle] is incorrect: [" + bundle + "].",
                    run("-t", tzDb.toString(), "-b", bundle.toString()));
        }
    }
}
