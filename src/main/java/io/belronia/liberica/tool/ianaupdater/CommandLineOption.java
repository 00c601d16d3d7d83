/*
 * Describes the options the tool accepts and holds what was given for each. Each nested kind
 * builds its one instance eagerly and hands it out through getInstance, so the mutable value is
 * shared by every caller in the JVM. The base class fixes the names, whether a value follows, and
 * a help line for the usage text.
 */
package io.belronia.liberica.tool.ianaupdater;

/**
 * An option of the command line. Each kind is a singleton that holds the value given to it.
 */
public abstract class CommandLineOption {
    public final String shortName;
    public final String longName;
    public final String description;
    public final boolean isMandatory;
    public final boolean isValueRequired;
    /**
     * Starts empty; it is public and not final, so whatever code sets it changes it for every
     * holder of the singleton.
     */
    public String value = "";

    protected CommandLineOption(String shortName, String longName, String valueName,
            boolean isMandatory, String help) {
        this.shortName = shortName;
        this.longName = longName;
        this.isMandatory = isMandatory;
        // A null valueName marks a flag, such as quiet or version, that takes no value.
        this.isValueRequired = valueName != null;
        // The long name plus any value placeholder is left-aligned in 18 columns: "target <path>"
        // is 13 characters, so five spaces follow it before "(mandatory) " and the help text.
        this.description = String.format("    -%s, --%-18s %s%s", shortName,
                longName + (isValueRequired ? " <" + valueName + ">" : ""),
                isMandatory ? "(mandatory) " : "", help);
    }

    // True if the argument names this option, as -shortName or --longName.
    public boolean equalsName(String arg) {
        return arg.equals("-" + shortName) || arg.equals("--" + longName);
    }

    public static class TargetOption extends CommandLineOption {
        private static final TargetOption INSTANCE = new TargetOption();

        private TargetOption() {
            super("t", "target", "path", true, "a JDK directory, or the path of its tzdb.dat");
        }

        public static TargetOption getInstance() {
            return INSTANCE;
        }
    }

    public static class TzBundleOption extends CommandLineOption {
        private static final TzBundleOption INSTANCE = new TzBundleOption();

        private TzBundleOption() {
            super("b", "tzbundle", "file", true, "the IANA time-zone data bundle, tzdataYYYYx.tar.gz");
        }

        public static TzBundleOption getInstance() {
            return INSTANCE;
        }
    }

    public static class QuietOption extends CommandLineOption {
        private static final QuietOption INSTANCE = new QuietOption();

        private QuietOption() {
            super("q", "quiet", null, false, "hide the messages of the update");
        }

        public static QuietOption getInstance() {
            return INSTANCE;
        }
    }

    public static class VersionOption extends CommandLineOption {
        private static final VersionOption INSTANCE = new VersionOption();

        private VersionOption() {
            super("v", "version", null, false, "print the version of this tool and exit");
        }

        public static VersionOption getInstance() {
            return INSTANCE;
        }
    }
}
