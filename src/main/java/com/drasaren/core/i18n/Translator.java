package com.drasaren.core.i18n;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

/** The texts of the loaded language; Language.load fills it. */
public final class Translator {

    private static volatile Map<String, String> texts = Map.of();
    private static volatile String code = "en";
    private static volatile String name = "English";

    private Translator() {
    }

    static void use(String languageCode, String languageName, Map<String, String> loaded) {
        texts = loaded;
        code = languageCode;
        name = languageName;
    }

    /** The text for key with {0}-style arguments filled in; an unknown key gives the key. */
    public static String translate(String key, Object... args) {
        return format(texts.get(key), key, args);
    }

    static String format(String pattern, String key, Object... args) {
        if (pattern == null) {
            return key;
        }
        if (args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern.replace("'", "''"), Locale.forLanguageTag(code)).format(args);
    }

    public static String currentCode() {
        return code;
    }

    public static String currentName() {
        return name;
    }

    /** Grouped digits, e.g. 12,345. */
    public static String formatCount(long count) {
        return NumberFormat.getIntegerInstance(Locale.forLanguageTag(code)).format(count);
    }

    /** A size such as "1.4 MB". */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return formatCount(bytes) + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag(code));
        format.setMaximumFractionDigits(1);
        return format.format(value) + " " + units[unit];
    }
}
