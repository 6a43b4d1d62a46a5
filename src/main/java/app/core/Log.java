package app.core;

/**
 * Console log used by the loader and the resource packs; every message goes to System.out.
 */
public final class Log {
    /**
     * Level names by number: 0 all, 1 info, 2 warn, 3 error.
     */
    private static final String[] LEVELS = {"ALL", "INFO", "WARN", "ERROR"};

    private Log() {
    }

    public static void write(String tag, String msg, byte level) {
        System.out.println("[" + describe(level) + "] " + tag + " " + msg);
    }

    public static void writeValue(String name, int value, byte level) {
        System.out.println("[" + describe(level) + "] " + name + " = " + value);
    }

    public static void writeLine(String msg, byte level) {
        System.out.println("[" + describe(level) + "] " + msg);
    }

    /**
     * An unknown level is shown as its number.
     */
    public static String describe(byte level) {
        if (level >= 0 && level < LEVELS.length) {
            return LEVELS[level];
        }
        return String.valueOf(level);
    }
}
