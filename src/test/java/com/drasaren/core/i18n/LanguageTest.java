/*
 * Checks installing language pack files into a temp home folder: a pack must name this app and
 * carry a code and a name, or it is refused. Installed packs translate their own keys and fall
 * back to English for the rest. restoreHome reloads Language after putting the real home back, so
 * later tests do not see the temp packs.
 */
package com.drasaren.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drasaren.core.i18n.Language.LanguageException;

class LanguageTest {

    @TempDir
    Path home;
    private String realHome;

    @BeforeEach
    void useTempHome() {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
        Language.load();
    }

    @Test
    void installsValidPacksAndRefusesOthers() throws Exception {
        Path german = Files.writeString(home.resolve("de.lang"),
                "lang.app=DrasaRen\nlang.code=de\nlang.name=Deutsch\nui.run=Starten\n");
        assertEquals(new Language.LanguagePack("de", "Deutsch"), Language.install(german));
        assertEquals("Deutsch", Language.nameOf("de"));
        assertEquals("Starten", Language.translateIn("de", "ui.run"));
        // Keys missing from a pack fall back to English.
        assertEquals("Cancel", Language.translateIn("de", "ui.cancel"));

        Path other = Files.writeString(home.resolve("other.lang"),
                "lang.app=OtherTool\nlang.code=fr\nlang.name=Français\nui.run=Lancer\n");
        // A pack made for another app is refused and the exception names that app.
        assertEquals("OtherTool", assertThrows(LanguageException.class, () -> Language.install(other)).appName());
        // An empty file and one lacking code and name are refused with a null app name.
        for (String invalid : new String[]{"", "lang.app=DrasaRen\nui.run=Run\n"}) {
            Path file = Files.writeString(home.resolve("invalid.lang"), invalid);
            assertNull(assertThrows(LanguageException.class, () -> Language.install(file)).appName());
        }
        // Refused files add nothing: only the German pack joins, leaving two languages.
        assertEquals(2, Language.available().size());
    }
}
