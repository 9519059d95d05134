package com.drasaren.ui;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/** The activity log in the window: lines appended from any thread land on the UI thread. */
final class LogWriter implements Consumer<String> {

    private final TextArea area;

    LogWriter(TextArea area) {
        this.area = area;
    }

    void append(String line) {
        onUiThread(() -> area.appendText(area.getText().isEmpty() ? line : "\n" + line));
    }

    void clear() {
        onUiThread(area::clear);
    }

    /** The build's log lines. */
    @Override
    public void accept(String line) {
        append(line);
    }

    private static void onUiThread(Runnable change) {
        if (Platform.isFxApplicationThread()) {
            change.run();
        } else {
            Platform.runLater(change);
        }
    }
}
