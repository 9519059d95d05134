/*
 * Starts the main window with user.home in a temporary folder, installs a German language file
 * there and picks it in the language dialog. It then checks the rebuilt window and that the choice
 * survives a reload. restoreHome puts back the real home and reloads the language from it.
 */
package com.drasaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import com.drasaren.core.i18n.Language;
import com.drasaren.core.i18n.Translator;

import javafx.stage.Stage;

/** Choosing an installed language in the language dialog rebuilds the window in it. */
@ExtendWith(ApplicationExtension.class)
class LanguageSwitchTest {

    @TempDir
    static Path home;
    private static String realHome;

    @Start
    void start(Stage stage) {
        // Read before the home is replaced, so restoreHome can put it back.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        new MainApp().start(stage);
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
        Language.load();
    }

    @Test
    void usesTheChosenLanguageAndKeepsItAtTheNextStart(FxRobot robot) throws Exception {
        // The file translates only a few keys, which is why the help button below still shows the
        // English "Manual".
        Language.install(Files.writeString(home.resolve("de.lang"),
                "lang.app=DrasaRen\nlang.code=de\nlang.name=Deutsch\nlang.use=Verwenden\nui.wiz.next=Weiter\n"));
        robot.clickOn("#language");
        // Selects the list's second entry, which the assertions below require to be the installed
        // German language.
        robot.interact(() -> robot.lookup("#languages").queryListView().getSelectionModel().select(1));
        robot.clickOn("Verwenden");

        assertEquals("Weiter", robot.lookup("#wizNext").queryButton().getText());
        assertEquals("Deutsch", robot.lookup("#language").queryButton().getText());
        assertEquals("Manual", robot.lookup("#help").queryButton().getText());
        // Reloading from the same home shows the choice was stored, not only held in memory.
        Language.load();
        assertEquals("de", Translator.currentCode());
    }
}
