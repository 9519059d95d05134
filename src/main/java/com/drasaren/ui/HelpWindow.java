package com.drasaren.ui;

import com.drasaren.core.i18n.Translator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The manual: one window that explains the five wizard steps, the report, the languages and the
 * licence. Opening it again brings the open window to the front.
 */
final class HelpWindow {

    /** The same limit MainApp applies to a build without a licence. */
    private static final int trialLimit = 100;

    /** The topics in the order shown; each has help.KEY.title and help.KEY. */
    private static final String[] topics = {"sources", "library", "build", "free", "done", "report", "languages"};

    /** The open manual, or null; only touched on the UI thread. */
    private static Stage window;

    private HelpWindow() {
    }

    /** Shows the manual; openBuyPage runs when the user follows the buy link. */
    static void show(Stage owner, Runnable openBuyPage) {
        if (window != null) {
            window.toFront();
            window.requestFocus();
            return;
        }
        VBox pages = new VBox(10);
        for (String topic : topics) {
            pages.getChildren().add(card(topic, new Label(Translator.translate("help." + topic))));
        }
        Hyperlink buy = new Hyperlink(Translator.translate("help.buy"));
        buy.setId("helpBuy");
        buy.setOnAction(event -> openBuyPage.run());
        pages.getChildren().add(card("licence", new Label(Translator.translate("help.licence",
                Translator.formatCount(trialLimit))), buy));
        ScrollPane scroll = new ScrollPane(pages);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("page-scroll");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Label heading = new Label(Translator.translate("help.heading"));
        heading.getStyleClass().add("h-title");
        Label intro = new Label(Translator.translate("help.intro"));
        intro.getStyleClass().add("tagline");
        intro.setWrapText(true);
        // Without this the growing scroll pane squeezes the intro to one cut-off line.
        intro.setMinHeight(Region.USE_PREF_SIZE);
        Stage stage = new Stage();
        Button close = new Button(Translator.translate("help.close"));
        close.setId("helpClose");
        close.getStyleClass().add("primary");
        close.setCancelButton(true);
        close.setOnAction(event -> stage.close());
        HBox buttons = new HBox(close);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox root = new VBox(12, heading, intro, scroll, buttons);
        root.setId("helpWindow");
        root.setPadding(new Insets(20));
        Scene scene = new Scene(root, 600, 680);
        scene.getStylesheets().add(HelpWindow.class.getResource("app.css").toExternalForm());
        stage.initOwner(owner);
        stage.getIcons().setAll(owner.getIcons());
        stage.setTitle(Translator.translate("help.title"));
        stage.setScene(scene);
        stage.setOnHidden(event -> window = null);
        window = stage;
        stage.show();
        // Focus on the buy link would scroll the manual to its end.
        close.requestFocus();
    }

    /** A card with the topic's heading above the given text and links. */
    private static VBox card(String topic, Label text, Node... extras) {
        Label title = new Label(Translator.translate("help." + topic + ".title"));
        title.getStyleClass().add("kicker");
        text.setWrapText(true);
        VBox card = new VBox(6, title, text);
        card.getChildren().addAll(extras);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(12, 14, 12, 14));
        return card;
    }
}
