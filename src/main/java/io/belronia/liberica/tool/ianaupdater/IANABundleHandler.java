package io.belronia.liberica.tool.ianaupdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Compiles an IANA time-zone data bundle (tzdataYYYYx.tar.gz) and writes it as the tzdb.dat
 * of a JDK.
 */
public class IANABundleHandler {
    private static final List<String> DATA_FILES = Arrays.asList("africa", "antarctica", "asia",
            "australasia", "backward", "etcetera", "europe", "northamerica", "southamerica");

    private final Path tzDbFile;
    private final Path newTzDbFile;
    private final Path workDir;
    private final Path srcDir;
    private final String version;

    // Unpacks the bundle into a temporary directory, removed when the JVM exits. Throws if the
    // bundle is not a gzip'd tar or has no version file.
    public IANABundleHandler(String tzDbFilePath, String tzBundlePath) throws IOException {
        tzDbFile = Paths.get(tzDbFilePath);
        newTzDbFile = Paths.get(tzDbFilePath + ".new");
        workDir = Files.createTempDirectory(IANAUpdater.PROGNAME);
        Runtime.getRuntime().addShutdownHook(new Thread(this::removeTemporaryFiles));

        Path unpackedDir = Files.createDirectories(workDir.resolve("src").resolve("unpacked"));
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(
                new BufferedInputStream(Files.newInputStream(Paths.get(tzBundlePath)))))) {
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                // The data files lie at the root of the bundle.
                if (entry.isFile()) {
                    Files.copy(tar, unpackedDir.resolve(Paths.get(entry.getName()).getFileName().toString()));
                }
            }
        }
        version = new String(Files.readAllBytes(unpackedDir.resolve("version")), StandardCharsets.UTF_8).trim();
        // The compiler looks for the data in a folder named after its version.
        srcDir = Files.move(unpackedDir, unpackedDir.resolveSibling(version));
    }

    // Compiles the bundle and replaces tzdb.dat with the result. A failure stops the running.
    public void handleTZBundleFile() {
        try {
            Path dstDir = workDir.resolve("dst");
            List<String> args = new ArrayList<>(Arrays.asList("-srcdir", srcDir.getParent().toString(),
                    "-dstdir", dstDir.toString(), "-version", version, "-unpacked"));
            args.addAll(DATA_FILES);
            Method compiler = Class.forName("org.threeten.bp.zone.TzdbZoneRulesCompiler")
                    .getDeclaredMethod("main", String[].class);
            compiler.setAccessible(true);
            compiler.invoke(null, (Object) args.toArray(new String[0]));

            writeTzDb(dstDir.resolve("TZDB.dat"));
            Files.move(newTzDbFile, tzDbFile, StandardCopyOption.REPLACE_EXISTING);
            IANAUpdater.displayMsg("\nThe file [%s] is updated to the version [%s].", tzDbFile, version);
        } catch (Throwable t) {
            System.out.println(String.format("\nThe file [%s] cannot be updated: [%s]", tzDbFile, t));
            System.exit(1);
        }
    }

    // Writes tzdb.dat from TZDB.dat, adding the alias table that the JDK's TimeZone reads.
    private void writeTzDb(Path compiledFile) throws IOException {
        Map<String, Short> ruleOfRegion = new TreeMap<>();
        byte[][] rules;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(compiledFile)))) {
            // Skips the header: format, "TZDB" and the one version.
            in.readByte();
            in.readUTF();
            in.readShort();
            in.readUTF();
            String[] regions = new String[in.readShort()];
            for (int i = 0; i < regions.length; i++) {
                regions[i] = in.readUTF();
            }
            rules = new byte[in.readShort()][];
            for (int i = 0; i < rules.length; i++) {
                rules[i] = new byte[in.readShort()];
                in.readFully(rules[i]);
            }
            for (int i = in.readShort(); i > 0; i--) {
                ruleOfRegion.put(regions[in.readShort()], in.readShort());
            }
        }

        Map<String, String> links = new TreeMap<>();
        for (String dataFile : DATA_FILES) {
            for (String line : Files.readAllLines(srcDir.resolve(dataFile))) {
                // Link TARGET ALIAS, where the keyword may be shortened as far as L.
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 2 && fields[0].matches("(?i)l(i(nk?)?)?")) {
                    links.put(fields[2], fields[1]);
                }
            }
        }
        // The compiler leaves out aliases such as UTC and GMT: they get their target's rules.
        links.forEach((alias, target) -> {
            if (ruleOfRegion.containsKey(target)) {
                ruleOfRegion.putIfAbsent(alias, ruleOfRegion.get(target));
            }
        });
        List<String> regions = new ArrayList<>(ruleOfRegion.keySet());
        links.keySet().retainAll(regions);
        links.values().retainAll(regions);

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(newTzDbFile)))) {
            out.writeByte(1);
            out.writeUTF("TZDB");
            out.writeShort(1);
            out.writeUTF(version);
            out.writeShort(regions.size());
            for (String region : regions) {
                out.writeUTF(region);
            }
            out.writeShort(rules.length);
            for (byte[] rule : rules) {
                out.writeShort(rule.length);
                out.write(rule);
            }
            out.writeShort(regions.size());
            for (int i = 0; i < regions.size(); i++) {
                out.writeShort(i);
                out.writeShort(ruleOfRegion.get(regions.get(i)));
            }
            out.writeShort(links.size());
            for (Map.Entry<String, String> link : links.entrySet()) {
                out.writeShort(regions.indexOf(link.getKey()));
                out.writeShort(regions.indexOf(link.getValue()));
            }
        }
    }

    private void removeTemporaryFiles() {
        newTzDbFile.toFile().delete();
        try (Stream<Path> paths = Files.walk(workDir)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // Nothing more can be done while the JVM exits.
        }
    }
}
