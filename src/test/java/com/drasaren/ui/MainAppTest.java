/*
 * Opens the main window once per test and checks what it shows at start. It checks the title, the
 * current wizard step, the trial status and that no visible text is still an untranslated key. It
 * also checks the F1 manual and the Add drive button. collectTexts walks the scene graph to gather
 * the shown texts that these checks search.
 */
package com.drasaren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import com.drasaren.core.scan.DriveList;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

/** The main window as it opens. */
@ExtendWith(ApplicationExtension.class)
class MainAppTest {

    private Stage stage;

    @Start
    void start(Stage stage) {
        this.stage = stage;
        new MainApp().start(stage);
    }

    @Test
    void opensOnTheFirstStepInEnglish(FxRobot robot) {
        assertEquals("DrasaRen 0.0.1", stage.getTitle());
        assertTrue(robot.lookup("#step0").queryLabeled().getStyleClass().contains("step-current"));
        // The status mentions 100, the trial's contact limit.
        assertTrue(robot.lookup("#licenseStatus").queryLabeled().getText().contains("100"));
        List<String> raw = new ArrayList<>();
        collectTexts(stage.getScene().getRoot(), raw);
        // Keeps only texts still containing a key such as ui.x or help.y, so an empty list means
        // every visible text was translated.
        raw.removeIf(text -> !text.matches("(?s).*\\b(ui|lang|log|free|error|help|report)\\.[a-z].*"));
        assertEquals(List.of(), raw);

        Button next = robot.lookup("#wizNext").queryButton();
        // Next stays disabled until at least one source is listed, and adding "/tmp" on the FX
        // thread enables it.
        assertTrue(next.isDisabled());
        ListView<String> sources = robot.lookup("#sources").queryListView();
        robot.interact(() -> sources.getItems().add("/tmp"));
        assertFalse(next.isDisabled());
    }

    @Test
    void f1OpensTheManual(FxRobot robot) {
        robot.type(KeyCode.F1);
        Parent manual = robot.lookup("#helpWindow").queryParent();
        List<String> texts = new ArrayList<>();
        collectTexts(manual, texts);
        assertTrue(texts.contains("Buy a licence"), texts::toString);
        // No text in the manual may be a raw help key.
        assertFalse(texts.stream().anyMatch(text -> text.startsWith("help.")), texts::toString);
        robot.clickOn("#helpClose");
        assertTrue(robot.lookup("#helpWindow").tryQuery().isEmpty());
    }

    @Test
    void addDriveAddsTheChosenRoot(FxRobot robot) {
        robot.clickOn("Add drive…");
        // ENTER accepts the chooser's preselected drive, which the assertion expects to be the
        // first root DriveList reports.
        robot.type(KeyCode.ENTER);
        assertEquals(List.of(DriveList.roots().get(0).getPath()),
                robot.lookup("#sources").queryListView().getItems());
    }

    /** Every text a visible control shows. */
    static void collectTexts(Node node, List<String> texts) {
        // An invisible control's own text is skipped, but the recursion below still visits its
        // children.
        if (node instanceof Labeled labeled && labeled.getText() != null && node.isVisible()) {
            texts.add(labeled.getText());
        }
        if (node instanceof Parent parent) {
            parent.getChildrenUnmodifiable().forEach(child -> collectTexts(child, texts));
        }
    }
}
