package com.drasaren.ui;

import javafx.stage.Stage;

/** The manual. */
final class HelpWindow {

    private HelpWindow() {
    }

    static void show(Stage owner, Runnable openBuyPage) {
    }
}
