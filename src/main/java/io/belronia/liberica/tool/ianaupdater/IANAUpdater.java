/*
 * Command-line entry point that checks its options, locates the file named by
 * Constant.FILE_NAME_TZ_DB_DAT and passes its path, with the bundle option's value, to
 * IANABundleHandler. main runs fixed steps: parse arguments into PROVIDED_OPTIONS, stop early for
 * the version option, check mandatory options and missing values, resolve the target path, then
 * build the handler and call handleTZBundleFile. Parsed values are stored on the option objects
 * from getInstance(), and later steps read them back the same way. Each validation failure prints
 * a message and exits with status 1.
 */
package io.belronia.liberica.tool.ianaupdater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The main entrance point of this tool.
 *
 */
public class IANAUpdater {
    public static final String PROGNAME = "IANAUpdater";
    public static final String VERSION = "20230215";
    /**
     * Sets the order of the usage lines and the order in which an argument is matched against
     * option names, with the first match winning.
     */
    private static final List<CommandLineOption> AVAILABLE_OPTIONS = Stream.of(
                CommandLineOption.TargetOption.getInstance(),
                CommandLineOption.TzBundleOption.getInstance(),
                CommandLineOption.QuietOption.getInstance(),
                CommandLineOption.VersionOption.getInstance()
            ).collect(Collectors.toList());

    /**
     * Filled in command-line order by parseCommandLineOptions; the checks, and displayMsg's quiet
     * test, read it afterwards.
     */
    private static final LinkedList<CommandLineOption> PROVIDED_OPTIONS = new LinkedList<>();

    public static void main(String[] args) {
        // With no arguments at all, only the usage text is shown.
        if (args.length < 1) {
            System.out.println(getUsage());
            System.exit(1);
        }

        parseCommandLineOptions(args);
        // Runs before the mandatory check, so the version option works on its own even if
        // mandatory options are missing, and it exits with status 0.
        checkVersionOption();
        checkMandatoryOptions();
        checkNoValueOptions();

        String tzDbFilePath = resolveTzDbFilePath();
        CommandLineOption tzBundleOption = CommandLineOption.TzBundleOption.getInstance();
        IANABundleHandler ianaBundleHandler = null;
        // Any Throwable from the constructor is reported as a wrong value of the bundle option,
        // whatever its cause.
        try {
            ianaBundleHandler = new IANABundleHandler(tzDbFilePath, tzBundleOption.value);
        } catch (Throwable t) {
            System.out.println(String.format("\nThe value of the option [-%s/--%s] is incorrect: [%s].",
                    tzBundleOption.shortName, tzBundleOption.longName, tzBundleOption.value));
            System.exit(1);
        }

        ianaBundleHandler.handleTZBundleFile();
    }

    private static String getUsage() {
        return "Usage: java -jar IANAUpdater.jar [-options]\n" + String.join("\n",
                AVAILABLE_OPTIONS.stream().map(cmdOption -> cmdOption.description).collect(Collectors.toList()));
    }

    /**
     * Parse the command line arguments into the list of provided options, keeping
     * their original order. An argument that is not an option is taken as the value
     * of the preceding option if that option requires a value and has none yet;
     * otherwise the running is stopped.
     *
     * @param args command line arguments.
     */
    private static void parseCommandLineOptions(String[] args) {
        Arrays.stream(args).forEach(arg -> {
            // A single dash also covers the double-dash form, so any argument starting with "-",
            // even one meant as a value, is looked up as an option name.
            if (arg.startsWith("--") || arg.startsWith("-")) {
                CommandLineOption commandLineOption = AVAILABLE_OPTIONS.stream()
                        .filter(cmdOpt -> cmdOpt.equalsName(arg))
                        .findFirst().orElse(null);
                if (commandLineOption == null) {
                    System.out.println(String.format("\nUnknown option: [%s]", arg.trim()));
                    System.exit(1);
                } else {
                    // contains compares with equals, so giving the same option twice, under its
                    // short or long name, stops the run.
                    if (PROVIDED_OPTIONS.contains(commandLineOption)) {
                        System.out.println(String.format("\nThe option [-%s/--%s] is defined many times.",
                                commandLineOption.shortName, commandLineOption.longName));
                        System.exit(1);
                    }

                    PROVIDED_OPTIONS.addLast(commandLineOption);
                }
            } else {
                // A bare word before any option has nothing to attach to.
                if (PROVIDED_OPTIONS.isEmpty()) {
                    System.out.println(String.format("\nUnknown option: [%s]", arg.trim()));
                    System.exit(1);
                } else {
                    CommandLineOption lastOption = PROVIDED_OPTIONS.getLast();
                    // A blank value counts as unset: for an option followed by a path, the path
                    // becomes its value, and a second bare word after it finds the value already
                    // set and is rejected.
                    if (lastOption.isValueRequired && lastOption.value.trim().isEmpty()) {
                        lastOption.value = arg;
                    } else {
                        System.out.println(String.format("\nUnknown option: [%s]", arg.trim()));
                        System.exit(1);
                    }
                }
            }
        });
    }

    /**
     * Check if these mandatory options are provided in the command line. Report an
     * error if any of those mandatory options are absent.
     */
    private static void checkMandatoryOptions() {
        // findAny reports just one missing mandatory option per run, even if several are absent.
        CommandLineOption commandLineOption = AVAILABLE_OPTIONS.stream()
                .filter(cmdOption -> cmdOption.isMandatory
                        && !PROVIDED_OPTIONS.contains(cmdOption))
                .findAny().orElse(null);
        if (commandLineOption != null) {
            System.out.println(String.format("\nThe option [-%s/--%s] is mandatory.",
                    commandLineOption.shortName, commandLineOption.longName));
            System.exit(1);
        }
    }

    private static void checkNoValueOptions() {
        // Catches a value-requiring option given last, or followed directly by another option,
        // since no bare word filled its value.
        CommandLineOption commandLineOption = PROVIDED_OPTIONS.stream()
                        .filter(cmdOption -> cmdOption.isValueRequired && cmdOption.value.trim().isEmpty())
                        .findAny().orElse(null);
        if (commandLineOption != null) {
            System.out.println(String.format("\nThe value of the option [-%s/--%s] is not defined.",
                    commandLineOption.shortName, commandLineOption.longName));
            System.exit(1);
        }
    }

    private static void checkVersionOption() {
        if (PROVIDED_OPTIONS.contains(CommandLineOption.VersionOption.getInstance())) {
            System.out.println("IANAUpdater version " + VERSION);
            System.exit(0);
        }
    }

    /**
     * Find the absolute path of the file tzdb.dat.
     *
     * No value is returned and the running will be stopped if no target file is
     * found.
     *
     * @return the absolute path of the file tzdb.dat.
     */
    private static String resolveTzDbFilePath() {
        String targetPath = CommandLineOption.TargetOption.getInstance().value;

        // Files.notExists is false when existence cannot be determined, so such a path goes on to
        // the checks below and ends as an unknown target path.
        if (Files.notExists(Paths.get(targetPath))) {
            System.out.println(String.format("\nThe target path [%s] is invalid or does not exist.", targetPath));
            System.exit(1);
        }

        if (Files.isDirectory(Paths.get(targetPath))) {
            Path pathTzDbFile = null;
            // The search walks the whole tree at any depth and keeps the first regular file with
            // the wanted name in walk order; the try closes the directory stream.
            try (Stream<Path> found = Files.find(Paths.get(targetPath), Integer.MAX_VALUE,
                        (path, fileAttributes) -> Files.isRegularFile(path)
                                && path.getFileName().toString().equals(Constant.FILE_NAME_TZ_DB_DAT))) {
                pathTzDbFile = found.findFirst().orElse(null);
            } catch (Exception e) {
                // Errors raised during the walk land here; being sent through displayMsg, this
                // message and the not-found one below are hidden under the quiet option.
                displayMsg("\nThe target file [%s] cannot be found: [%s]",
                        Constant.FILE_NAME_TZ_DB_DAT, e.getMessage());
                System.exit(1);
            }

            if (pathTzDbFile == null) {
                displayMsg("\nThe target file [%s] is not found", Constant.FILE_NAME_TZ_DB_DAT);
                System.exit(1);
            }

            return pathTzDbFile.toAbsolutePath().toString();
        } else {
            // A path that is not a directory must be a regular file whose name is exactly the tzdb
            // file name.
            if (Files.isRegularFile(Paths.get(targetPath))
                    && Paths.get(targetPath).getFileName().toString().equals(Constant.FILE_NAME_TZ_DB_DAT)) {
                return Paths.get(targetPath).toAbsolutePath().toString();
            } else {
                System.out.println(String.format("\nUnknown target path [%s].", targetPath));
                System.exit(1);
            }
        }

        // Reached only on paths that call System.exit, which does not return normally; the
        // statement satisfies the method's String return type.
        return null;
    }

    public static void displayMsg(String msg) {
        // Before parsing, PROVIDED_OPTIONS is empty, so messages always print; afterwards the
        // quiet option silences them.
        if (!PROVIDED_OPTIONS.contains(CommandLineOption.QuietOption.getInstance())) {
            System.out.println(msg);
        }
    }

    public static void displayMsg(String format, Object... args) {
        displayMsg(String.format(format, args));
    }
}
