package com.drasaren.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.drasaren.core.DataFolder;

/**
 * Language packs: the bundled English texts and the .lang files the user installs. A pack is
 * UTF-8 text of key=value lines; lang.app names the app it is made for, lang.code the language's
 * code and lang.name its own name. Lines starting with # are comments.
 */
public final class Language {

    static final String appName = "DrasaRen";
    private static final String english = "en";

    /** One language: its code and its name in that language. */
    public record LanguagePack(String code, String name) {
    }

    /** A .lang file that cannot be installed. */
    public static final class LanguageException extends Exception {
        private final String otherApp;

        LanguageException(String message, String otherApp) {
            super(message);
            this.otherApp = otherApp;
        }

        /** The app the file was made for when it is another app's, else null (the file is invalid). */
        public String appName() {
            return otherApp;
        }
    }

    private Language() {
    }

    private static Path packFolder() {
        return DataFolder.get().resolve("languages");
    }

    private static Path choiceFile() {
        return DataFolder.get().resolve("language");
    }

    /** Loads the saved choice, else the system's language when a pack exists, else English. */
    public static void load() {
        String chosen = null;
        try {
            chosen = Files.readString(choiceFile(), StandardCharsets.UTF_8).strip();
        } catch (IOException none) {
            // No saved choice.
        }
        if (chosen == null || texts(chosen) == null) {
            chosen = texts(systemCode()) != null ? systemCode() : english;
        }
        Map<String, String> loaded = merged(chosen);
        Translator.use(chosen, loaded.getOrDefault("lang.name", chosen), loaded);
    }

    /** Saves the choice only; load applies it. */
    public static void select(String code) {
        try {
            Files.createDirectories(DataFolder.get());
            Files.writeString(choiceFile(), code, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** The bundled and the installed packs, English first. */
    public static List<LanguagePack> available() {
        List<LanguagePack> packs = new ArrayList<>();
        packs.add(new LanguagePack(english, nameOf(english)));
        try (var files = Files.list(packFolder())) {
            files.map(file -> file.getFileName().toString())
                    .filter(file -> file.endsWith(".lang"))
                    .map(file -> file.substring(0, file.length() - ".lang".length()))
                    .filter(code -> !code.equals(english))
                    .sorted()
                    .forEach(code -> packs.add(new LanguagePack(code, nameOf(code))));
        } catch (IOException none) {
            // No installed packs.
        }
        return packs;
    }

    /** Checks a .lang file and copies it into the data folder. */
    public static LanguagePack install(Path file) throws LanguageException, IOException {
        Map<String, String> pack;
        try {
            pack = parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (MalformedInputException notText) {
            throw new LanguageException("not UTF-8 text", null);
        }
        String app = pack.get("lang.app");
        if (app != null && !app.equalsIgnoreCase(appName)) {
            throw new LanguageException("made for " + app, app);
        }
        String code = pack.get("lang.code");
        if (app == null || code == null || !code.matches("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*")
                || pack.get("lang.name") == null || pack.size() <= 3) {
            throw new LanguageException("not a language file", null);
        }
        Files.createDirectories(packFolder());
        Files.copy(file, packFolder().resolve(code + ".lang"),
                StandardCopyOption.REPLACE_EXISTING);
        return new LanguagePack(code, pack.get("lang.name"));
    }

    /** The text for key in the given language, falling back to English, then to the key. */
    public static String translateIn(String code, String key, Object... args) {
        return Translator.format(merged(code).get(key), key, args);
    }

    /** The language's own name, or the code when no pack has one. */
    public static String nameOf(String code) {
        Map<String, String> pack = texts(code);
        return pack == null ? code : pack.getOrDefault("lang.name", code);
    }

    /** True when the system's language has no pack, so the site with more languages is offered. */
    public static boolean needsSiteHint() {
        return texts(systemCode()) == null;
    }

    private static String systemCode() {
        return Locale.getDefault().getLanguage();
    }

    /** The pack's texts over the English ones, so missing keys fall back to English. */
    private static Map<String, String> merged(String code) {
        Map<String, String> all = new HashMap<>(texts(english));
        Map<String, String> own = texts(code);
        if (own != null) {
            all.putAll(own);
        }
        return all;
    }

    /** The texts of the bundled or installed pack with this code, or null when there is none. */
    private static Map<String, String> texts(String code) {
        try {
            if (english.equals(code)) {
                try (InputStream bundled = Language.class.getResourceAsStream("en.lang")) {
                    return parse(new String(bundled.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            Path installed = packFolder().resolve(code + ".lang");
            return Files.isRegularFile(installed)
                    ? parse(Files.readString(installed, StandardCharsets.UTF_8)) : null;
        } catch (IOException unreadable) {
            return null;
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> pack = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            int equals = line.indexOf('=');
            if (line.isBlank() || line.startsWith("#") || equals <= 0) {
                continue;
            }
            pack.put(line.substring(0, equals).strip(),
                    line.substring(equals + 1).strip().replace("\\n", "\n"));
        }
        return pack;
    }
}
