package io.belronia.liberica.tool.ianaupdater;

/**
 * Constants shared by the classes of this tool.
 */
public final class Constant {
    public static final String FILE_NAME_TZ_DB_DAT = "tzdb.dat";

    private Constant() {
    }
}
