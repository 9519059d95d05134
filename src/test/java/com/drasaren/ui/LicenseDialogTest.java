/*
 * Writes a stored licence key and a cancelled-key list into a temporary home before the window
 * opens. It then checks the status label, the refusal messages returned by validateLicense and the
 * key entry dialog. A refused key leaves the dialog open, and closing it leaves the window in
 * trial mode. Keys are made by key from a payload joined to a Base64 signature part.
 */
package com.drasaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import com.drasaren.core.i18n.Translator;

import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** Keys are refused with their own texts, and a cancelled stored key leaves the trial in force. */
@ExtendWith(ApplicationExtension.class)
class LicenseDialogTest {

    @TempDir
    static Path home;
    private static String realHome;
    /**
     * Its first field, gone-1, is the line written to cancelled-keys below, so this stored key
     * counts as cancelled.
     */
    private static final String cancelledKey = key("gone-1|Ada|contactattic:2");
    private MainApp app;
    private Stage stage;

    @Start
    void start(Stage stage) throws Exception {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Both files go into the data folder before start, so MainApp finds them when the window
        // opens.
        Path data = Files.createDirectories(home.resolve(".drasaren"));
        Files.writeString(data.resolve("cancelled-keys"), "gone-1\n");
        Files.writeString(data.resolve("license.key"), cancelledKey);
        this.stage = stage;
        app = new MainApp();
        app.start(stage);
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Test
    void refusesKeysAndKeepsTheTrial(FxRobot robot) {
        // The status label shows the cancelled-key text with 100 filled in.
        assertEquals(Translator.translate("ui.license.cancelled", "100"),
                robot.lookup("#licenseStatus").queryLabeled().getText());
        // Input of only spaces gets the empty-key message.
        assertEquals(Translator.translate("ui.license.err.empty"), app.validateLicense("  "));
        assertEquals(Translator.translate("ui.license.err.cancelled"), app.validateLicense(cancelledKey));

        // This key's first field is not in the cancelled list, and the dialog refuses it with the
        // invalid-key text.
        robot.clickOn("#enterLicense").clickOn("#licenseField").write(key("k9|Bob|contactattic:3"));
        robot.type(KeyCode.ENTER);
        DialogPane problem = robot.lookup("#licenseProblem").queryAs(DialogPane.class);
        assertEquals(Translator.translate("ui.license.err.invalid"), problem.getContentText());
        // This ENTER closes only the problem dialog.
        robot.type(KeyCode.ENTER);
        // The key dialog stays open; closing it leaves the trial.
        assertTrue(robot.lookup("#licenseField").tryQuery().isPresent());
        // Escape closes the key dialog. The plain title and the still-visible status label show
        // that the trial applies.
        robot.type(KeyCode.ESCAPE);
        assertEquals("DrasaRen 0.0.1", stage.getTitle());
        assertTrue(robot.lookup("#licenseStatus").queryLabeled().isVisible());
    }

    private static String key(String payload) {
        // Payload and signature are each URL-safe Base64 without padding, joined by a dot. The
        // signature part is 64 zero bytes.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + base64.encodeToString(new byte[64]);
    }
}
