/*
 * Runs a JavaFX wizard that gathers contact sources (files, folders, whole drives or archives),
 * picks a library folder, builds the library with an Archiver on a worker thread, then offers
 * leftover source files for moving to the system trash and ends on a summary page with a report
 * that can be saved. Background work such as the build, screening, the move, folder probing and
 * update checks runs on daemon threads, mostly as Tasks whose success and failure handlers run
 * back on the UI thread and update the shared fields. The lists safeItems and partialItems carry
 * the free-up candidates from the build through screening to the free-up page and the report, and
 * a non-null archiver marks a running build. Without an accepted license a build is capped at
 * trialLimit items, and a capped build resumes once a key is entered. Changing the language
 * rebuilds the window by calling buildUi again on the same reused controls, keeping the current
 * step.
 */
package com.drasaren.ui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.drasaren.core.archive.Archiver;
import com.drasaren.core.archive.Archiver.ArchiveResult;
import com.drasaren.core.cleanup.FolderCheck;
import com.drasaren.core.cleanup.FolderCheck.FolderProblem;
import com.drasaren.core.cleanup.PartialFile;
import com.drasaren.core.cleanup.SafeFile;
import com.drasaren.core.cleanup.TrashManager;
import com.drasaren.core.cleanup.TrashManager.FreeResult;
import com.drasaren.core.cleanup.TrashManager.SkippedFile;
import com.drasaren.core.cleanup.TrashManager.TrashLocation;
import com.drasaren.core.i18n.Language;
import com.drasaren.core.i18n.Language.LanguageException;
import com.drasaren.core.i18n.Language.LanguagePack;
import com.drasaren.core.i18n.Translator;
import com.drasaren.core.license.LicenseManager;
import com.drasaren.core.license.LicenseManager.License;
import com.drasaren.core.license.Product;
import com.drasaren.core.license.UpdateChecker;
import com.drasaren.core.license.UpdateChecker.UpdateInfo;
import com.drasaren.core.report.Report;
import com.drasaren.core.report.Report.ReportRow;
import com.drasaren.core.scan.DriveList;
import com.drasaren.core.scan.TempSweeper;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.filechooser.FileSystemView;

/**
 * Launched from main, so JavaFX creates the instance and calls start on the UI thread; onProgress
 * writes activityDetail from worker threads, and the cancel, navigation and resume logic read
 * archiver.
 */
public final class MainApp extends Application {

    /**
     * Item cap handed to Archiver.run while license is null; the trial, cancelled-key and cap
     * notes format the same number, so changing it changes both the limit and the texts.
     */
    private static final int trialLimit = 100;
    /**
     * A key whose versionFor(product) is below this number counts as no license, both when read at
     * startup in refreshLicenseStatus and when typed into the key dialog in validateLicense.
     */
    private static final int minLicenseVersion = 2;
    private static final Product product = Product.CONTACT_ATTIC;
    /**
     * Computed once when the class loads; it appears in the window title, the footer, the report
     * header and the comparison that decides whether an update is newer.
     */
    private static final String version = readVersion();

    /** Archive types the file picker offers alongside the source types. */
    static final String[] archivePatterns = {
            "*.zip", "*.rar", "*.7z", "*.tar", "*.gz", "*.tgz", "*.bz2", "*.tbz2", "*.tbz",
            "*.xz", "*.txz", "*.zst", "*.tzst", "*.lz4", "*.lzma", "*.tlz",
            "*.z", "*.br", "*.sz", "*.cpio", "*.cpgz", "*.ar", "*.deb", "*.arj"};

    private final ListView<String> sourceList = new ListView<>();
    private final TextField outputField = new TextField();
    private final TextArea logArea = new TextArea();
    /**
     * Writes into logArea; the log is cleared at the start of each build and by Start over, and
     * free-up runs and report saves append to it.
     */
    private final LogWriter log = new LogWriter(logArea);
    private final Label summaryLabel = new Label();
    private final ProgressIndicator progressSpinner = new ProgressIndicator();
    private final Label activityLabel = new Label();
    /**
     * Created on the first startTimer and reused afterwards, so repeated builds and free-up runs
     * do not pile up timelines.
     */
    private Timeline elapsedTimeline;
    /**
     * System.nanoTime at the start of the current timed work; formatElapsed subtracts it to get
     * the seconds shown.
     */
    private long startNanos;
    /** Work detail appended to the elapsed-time line. */
    private volatile String activityDetail = "";
    private final Label licenseStatusLabel = new Label();
    /**
     * Every wrapped label whose height relayout recomputes; buildUi also reads it to tell a first
     * build (empty) from a rebuild (filled by the previous build).
     */
    private final List<Label> taglineLabels = new ArrayList<>();
    private final Button runButton = new Button();
    private final Button cancelButton = new Button();
    private final Button enterLicenseButton = new Button();
    private final Button buyButton = new Button();
    /**
     * On the build page it leads to the free-up step; updateNextButton decides when it is enabled.
     */
    private final Button nextStepButton = new Button();

    // Details of the latest build, for the report.
    private ZonedDateTime runStart;
    private ZonedDateTime runEnd;
    /**
     * Snapshot of the source list taken when a build starts, so the report shows what that build
     * used even if the list is edited later.
     */
    private List<String> sourcePaths = List.of();
    private String outputPath = "";
    private String summaryText = "";
    /**
     * One row per file moved or skipped by free-up runs since the last build; cleared when a build
     * starts and by Start over.
     */
    private final List<ReportRow> reportRows = new ArrayList<>();
    /**
     * Disabled until a build finishes; the done page's copy binds its disabled state to this
     * button, so toggling this one controls both.
     */
    private final Button saveReportButton = new Button();

    // Wizard layout.
    static final int stepChoose = 0;
    /**
     * Recreated on each build; shown only on the choose step by showStep.
     */
    private Label taglineLabel;
    static final int stepLibrary = 1;
    static final int stepBuild = 2;
    static final int stepFree = 3;
    static final int stepDone = 4;
    /**
     * Indexed by the step constants above, so entry i labels step i in the step bar.
     */
    private static final String[] stepKeys = {
            "ui.wiz.step.choose", "ui.wiz.step.library", "ui.wiz.step.build",
            "ui.wiz.step.free", "ui.wiz.step.done"};
    private final StackPane pageStack = new StackPane();
    /**
     * Indexed by the step constants and added to pageStack in that order; the free-up slot is
     * replaced each time that step is shown.
     */
    private final Node[] pages = new Node[5];
    /**
     * Survives a rebuild: buildUi ends with goToStep(currentStep), so a language change reopens
     * the step the user was on.
     */
    private int currentStep = stepChoose;
    private final HBox stepBar = new HBox(6);
    private final HBox navBar = new HBox(10);
    private final Button wizBackButton = new Button();
    private final Button wizNextButton = new Button();
    private final Button startOverButton = new Button();
    private final Button saveReportDoneButton = new Button();
    private final Button openLibraryButton = new Button();
    private final Label doneRunLabel = new Label();
    private final Label doneFreeLabel = new Label();
    /**
     * Null until a free-up run succeeds; the done page then shows the no-free-up text instead.
     */
    private String freeResultText;
    /**
     * True once a build has finished successfully; it gates the button leading to the free-up
     * step.
     */
    private boolean buildDone;
    /**
     * Replaced with new lists rather than changed in place, which lets screenFreeItems detect by
     * identity whether a newer build replaced them while it was screening.
     */
    private List<SafeFile> safeItems = List.of();
    private List<PartialFile> partialItems = List.of();
    /**
     * The target folder of the last successful build; Open library stays disabled while it is
     * null.
     */
    private Path libraryPath;
    /**
     * Set when a build starts and cleared in its success or failure handler; non-null is read
     * throughout as a build is running.
     */
    private volatile Archiver archiver;
    private Stage primaryStage;
    private HBox licenseBar;

    /**
     * Replaced by reloadLicense so the stored license state is read again.
     */
    private LicenseManager licenseManager = new LicenseManager();
    private final Hyperlink checkUpdatesLink = new Hyperlink();
    /** The active license, or null in trial mode. */
    private License license;
    private static final double smallGap = 12;
    private static final double mediumGap = 16;
    /** The build stopped at the trial cap: continue it as soon as a key is accepted. */
    private boolean pendingResume;
    /**
     * Cleared when each build starts, so remembered archive passwords last for one build only.
     */
    private final PasswordVault passwordVault = new PasswordVault();
    /** The last buildUi's listeners that point at its own nodes; a rebuild removes them. */
    private ChangeListener<String> folderNoteListener;
    private ChangeListener<String> taglineTextListener;

    /** Each list on the free-up page shows at most this many entries. */
    private static final int maxListedRows = 2000;
    /**
     * The attic.updateUrl system property overrides the built-in address for the update check.
     */
    static final String updateUrl = System.getProperty("attic.updateUrl", "https://updates.example/update.txt");
    /**
     * Upper bound on the key field's length, kept by filterLicenseInput on every edit.
     */
    static final int maxLicenseLength = 1000;

    /**
     * Reads Implementation-Version from the jar manifest of this package and strips a -SNAPSHOT
     * suffix; when there is no manifest value, as when running from plain class folders, the fixed
     * fallback is used.
     */
    private static String readVersion() {
        String implementationVersion = MainApp.class.getPackage().getImplementationVersion();
        return implementationVersion == null ? "0.0.1" : implementationVersion.replace("-SNAPSHOT", "");
    }

    /**
     * The order matters: Language.load must run before buildUi because every control text goes
     * through Translator, and primaryStage must be set first because handlers and dialogs use it
     * as their owner.
     */
    @Override
    public void start(Stage stage) {
        AppLog.info(version);
        Startup.init();
        // A daemon thread, so the sweep neither blocks the window from opening nor keeps the JVM
        // running after the window closes.
        Thread sweep = new Thread(TempSweeper::sweep, "drasaren-temp-sweep");
        sweep.setDaemon(true);
        sweep.start();
        Language.load();
        primaryStage = stage;
        buildUi(stage);
    }

    /**
     * Also called by applyLanguage to rebuild the window in a new language. The controls are
     * reused fields, so lists they feed, such as taglineLabels and the stage icons, are cleared
     * first to keep them from growing, and so are their listeners.
     */
    private void buildUi(Stage stage) {
        // Only the first build finds taglineLabels empty. A rebuild removes the previous build's
        // listeners and does not add again those that every build would add the same.
        boolean rebuild = !taglineLabels.isEmpty();
        // Only these two listeners capture nodes of one build; the sourceList and outputField
        // listeners added under !rebuild below capture none, so they are added once and kept.
        if (rebuild) {
            outputField.textProperty().removeListener(folderNoteListener);
            taglineLabels.forEach(label -> label.textProperty().removeListener(taglineTextListener));
        }
        // Emptied before this build adds its labels again, so relayout and the removal above only
        // ever see the current build's labels.
        taglineLabels.clear();

        // Cleared so a rebuild does not add a second set; icon sizes without a matching resource
        // are skipped.
        stage.getIcons().clear();
        stage.setTitle("DrasaRen " + version);
        for (int size : new int[]{16, 20, 24, 32, 40, 48, 64, 128, 256}) {
            URL icon = getClass().getResource("icon-" + size + ".png");
            if (icon != null) {
                stage.getIcons().add(new Image(icon.toExternalForm()));
            }
        }

        sourceList.setId("sources");
        outputField.setId("output");
        runButton.setId("run");
        summaryLabel.setId("summary");
        licenseStatusLabel.setId("licenseStatus");
        enterLicenseButton.setId("enterLicense");
        runButton.setText(Translator.translate("ui.run"));
        cancelButton.setText(Translator.translate("ui.cancel"));
        enterLicenseButton.setText(Translator.translate("ui.enterLicense"));
        buyButton.setId("buyLicense");
        buyButton.setText(Translator.translate("ui.buy"));
        nextStepButton.setId("freeUpSpace");
        // setOnAction replaces any earlier handler, so repeating it on a rebuild does not stack
        // handlers, unlike addListener.
        nextStepButton.setOnAction(event -> goToFreeStep());
        // Sets the button's text in the language now loaded, as well as its enabled state.
        updateNextButton();

        Label brandContact = new Label("Contact");
        brandContact.getStyleClass().add("h-title");
        Label brandAttic = new Label("Attic");
        brandAttic.getStyleClass().add("h-title-accent");
        HBox brand = new HBox(0, brandContact, brandAttic);
        brand.setAlignment(Pos.CENTER_LEFT);
        Button feedbackButton = new Button(Translator.translate("ui.feedback"));
        // The subject is passed already percent-encoded, with %20 for the space, because it is
        // appended to the mailto address as is.
        feedbackButton.setOnAction(event ->
                mailTo("feedback@mail.example", "DrasaRen%20feedback"));
        Button helpButton = new Button(Translator.translate("ui.manual"));
        helpButton.setId("help");
        helpButton.setOnAction(event -> HelpWindow.show(primaryStage, this::openBuyPage));
        // The button shows the current language name; the tooltip lists the word in several
        // languages so the button can be found whatever language is active.
        Button languageButton = new Button(Translator.currentName(), siteGlobeIcon());
        languageButton.setId("language");
        languageButton.setGraphicTextGap(7);
        languageButton.setTooltip(new Tooltip("Language · Sprache · Langue · Idioma · 言語"));
        languageButton.setOnAction(event -> showLanguageDialog());
        Hyperlink languageSiteLink = new Hyperlink(Translator.translate("lang.site"), siteGlobeIcon());
        languageSiteLink.setId("siteHint");
        languageSiteLink.setGraphicTextGap(6);
        languageSiteLink.setOnAction(event -> openSitePage());
        // Hidden and unmanaged together, so the link takes no space in the top bar when
        // Language.needsSiteHint is false.
        boolean showHint = Language.needsSiteHint();
        languageSiteLink.setVisible(showHint);
        languageSiteLink.setManaged(showHint);
        Region brandSpacer = new Region();
        HBox.setHgrow(brandSpacer, Priority.ALWAYS);
        // Decoded at 80×80 and shown at 40×40 with smoothing. Given by URL, the image closes the
        // stream it reads.
        ImageView brandLogo = new ImageView(
                new Image(getClass().getResource("icon-256.png").toExternalForm(), 80, 80, true, true));
        brandLogo.setId("brandLogo");
        brandLogo.setFitWidth(40);
        brandLogo.setFitHeight(40);
        brandLogo.setSmooth(true);
        // brandSpacer grows to fill the row, pushing the link and the three buttons to the right
        // edge.
        HBox topBar = new HBox(smallGap, brandLogo, brand, brandSpacer,
                languageSiteLink, feedbackButton, helpButton, languageButton);
        topBar.setAlignment(Pos.CENTER_LEFT);

        taglineLabel = new Label(Translator.translate("ui.tagline"));
        taglineLabel.getStyleClass().add("tagline");
        taglineLabel.setWrapText(true);
        taglineLabels.add(taglineLabel);

        sourceList.setPrefHeight(220);
        VBox.setVgrow(sourceList, Priority.ALWAYS);
        sourceList.setPlaceholder(new Label(Translator.translate("ui.sources.empty")));
        // Long paths wrap instead of scrolling sideways.
        sourceList.setCellFactory(listView -> new ListCell<>() {
            {
                // The cell's width follows the list's width less 30, which keeps long entries from
                // forcing a horizontal scroll bar.
                prefWidthProperty().bind(listView.widthProperty().subtract(30));
            }

            @Override
            protected void updateItem(String path, boolean empty) {
                super.updateItem(path, empty);
                // Cells are reused as the list scrolls, so an empty cell must drop the label an
                // earlier item left.
                if (empty || path == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                // A new wrapping label per update, kept 28 narrower than the cell, shows the full
                // path over several lines.
                Label label = new Label(path);
                label.setWrapText(true);
                label.maxWidthProperty().bind(widthProperty().subtract(28));
                setGraphic(label);
            }
        });

        Button addFiles = new Button(Translator.translate("ui.addFiles"));
        // Offers the contact file types together with every archive pattern; pickFiles builds the
        // filters.
        addFiles.setOnAction(event -> pickFiles(stage, Translator.translate("ui.addFiles.title2"),
                Translator.translate("ui.addFiles.filter2"), "*.vcf", "*.vcard", "*.csv"));
        Button addFolder = new Button(Translator.translate("ui.addFolder"));
        addFolder.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(Translator.translate("ui.addFolder.title"));
            // showDialog returns null when the user cancels, so nothing is added then.
            File folder = chooser.showDialog(stage);
            if (folder != null) {
                addSource(folder.getAbsolutePath());
            }
        });
        Button addDrive = new Button(Translator.translate("ui.addDrive"));
        addDrive.setOnAction(event -> chooseDrive());
        HBox sourceButtons = new HBox(8, addDrive, addFolder, addFiles);
        VBox sourceStep = card(kickerLabel(Translator.translate("ui.step1")),
                addTaglineLabel(Translator.translate("ui.step1.sub")), sourceList, sourceButtons);

        outputField.setPromptText(Translator.translate("ui.output.prompt"));
        Button browse = new Button(Translator.translate("ui.browse"));
        browse.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(Translator.translate("ui.browse.title"));
            File folder = chooser.showDialog(stage);
            if (folder != null) {
                outputField.setText(folder.getAbsolutePath());
            }
        });
        HBox outputRow = new HBox(8, outputField, browse);
        HBox.setHgrow(outputField, Priority.ALWAYS);
        // Starts empty and is registered as a tagline label, so relayout adjusts its height when
        // the probe fills it in.
        Label folderNote = addTaglineLabel("");
        folderNote.setId("outputNote");
        folderNote.getStyleClass().add("folder-note");
        // Kept in a field so the next rebuild can remove it; otherwise the old note label would
        // keep being probed on each edit.
        folderNoteListener = (obs, oldText, newText) -> refreshFolderNote(folderNote, newText);
        outputField.textProperty().addListener(folderNoteListener);
        // Fills the note at once for text that survived a rebuild, since the listener only fires
        // on later changes.
        refreshFolderNote(folderNote, outputField.getText());
        VBox outputStep = card(kickerLabel(Translator.translate("ui.step2")), outputRow, folderNote,
                addTaglineLabel(Translator.translate("ui.step2.sub")));

        // Emptied first because refreshLicenseStatus writes the trial text only into an empty
        // label; a message set below is then kept.
        licenseStatusLabel.setText("");
        license = licenseManager.current();
        // A cancelled key leaves current() null and isCancelled() true; the cancelled text is set
        // here so refreshLicenseStatus keeps it instead of the plain trial text.
        if (license == null && licenseManager.isCancelled()) {
            licenseStatusLabel.setText(Translator.translate("ui.license.cancelled",
                    Translator.formatCount(trialLimit)));
        }
        licenseStatusLabel.getStyleClass().add("tagline");
        enterLicenseButton.setOnAction(event -> enterLicense());
        Region buyMargin = new Region();
        HBox.setHgrow(buyMargin, Priority.ALWAYS);
        buyButton.setOnAction(event -> openBuyPage());
        licenseBar = new HBox(8, licenseStatusLabel, buyMargin, buyButton, enterLicenseButton);
        licenseBar.setAlignment(Pos.CENTER_LEFT);
        refreshLicenseStatus();

        runButton.getStyleClass().add("primary");
        runButton.setOnAction(event -> startBuild());
        // These listeners touch only reused controls and methods, so adding them on a rebuild
        // would only duplicate the same work.
        if (!rebuild) {
            sourceList.getItems().addListener((ListChangeListener.Change<? extends String> change) -> updateRunButton());
            outputField.textProperty().addListener((observable, oldValue, newValue) -> updateRunButton());
        }
        // Sets the run button for the sources and folder that are already there, such as after a
        // rebuild.
        updateRunButton();

        logArea.setEditable(false);
        logArea.setPrefHeight(150);
        summaryLabel.setWrapText(true);
        summaryLabel.getStyleClass().add("summary");
        // Registered so its height is recomputed when a long summary wraps.
        taglineLabels.add(summaryLabel);
        cancelButton.setId("cancel");
        // Only asks the running archiver to stop; the build then ends through its own success
        // handler with the stopped text. The field is copied first because the handlers clear it.
        cancelButton.setOnAction(event -> {
            Archiver current = archiver;
            if (current != null) {
                current.stop();
            }
            // Disabled so repeated clicks do nothing further; setCancelVisible enables it again
            // when the next build starts.
            cancelButton.setDisable(true);
            summaryLabel.setText(Translator.translate("ui.stopping"));
        });
        // Shown only by setCancelVisible while a build runs.
        cancelButton.setVisible(false);
        cancelButton.setManaged(false);

        progressSpinner.setId("spinner");
        // Fixed at 20 by 20 so the spinner does not grow with the row; it is shown only while
        // startTimer's work runs.
        progressSpinner.setMinSize(20, 20);
        progressSpinner.setPrefSize(20, 20);
        progressSpinner.setMaxSize(20, 20);
        progressSpinner.setVisible(false);
        progressSpinner.setManaged(false);
        HBox summaryRow = new HBox(8, progressSpinner, summaryLabel);
        summaryRow.setAlignment(Pos.CENTER_LEFT);

        activityLabel.setId("activity");
        activityLabel.getStyleClass().add("activity");
        // Ellipsis in the middle keeps both the elapsed time at the start and the end of a long
        // detail path readable.
        activityLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        activityLabel.setVisible(false);
        activityLabel.setManaged(false);

        // Also sets the disabled state of Save report from runEnd, so a rebuild after a finished
        // build keeps it usable.
        Node progressRow = buildProgressRow();

        VBox buildStep = card(progressRow, summaryRow, activityLabel, logArea);
        // Bound, so the activity line follows the card's width.
        activityLabel.maxWidthProperty().bind(buildStep.widthProperty().subtract(34));
        VBox.setVgrow(logArea, Priority.ALWAYS);

        Label footer = new Label(Translator.translate("ui.footer", version));
        footer.setStyle("-fx-text-fill:-attic-muted;-fx-font-size:11px;");
        footer.setId("version");

        checkUpdatesLink.setId("checkUpdates");
        checkUpdatesLink.setText(Translator.translate("ui.update.check"));
        checkUpdatesLink.setTooltip(new Tooltip(Translator.translate("ui.update.tip")));
        checkUpdatesLink.setStyle("-fx-font-size:11px;-fx-text-fill:-attic-link;-fx-padding:0 2;");
        checkUpdatesLink.setOnAction(event -> checkForUpdates());
        // Left out of the focus order so Tab does not stop on it.
        checkUpdatesLink.setFocusTraversable(false);
        Label footerSeparator = new Label("·");
        footerSeparator.setStyle("-fx-text-fill:-attic-muted;-fx-font-size:11px;");
        HBox footerBar = new HBox(6, footer, footerSeparator, checkUpdatesLink);
        footerBar.setAlignment(Pos.CENTER);

        nextStepButton.getStyleClass().add("primary");
        updateNextButton();

        // ---- The five wizard pages. ----
        VBox choosePage = new VBox(14, sourceStep);
        VBox.setVgrow(sourceStep, Priority.ALWAYS);
        VBox libraryPage = new VBox(14, outputStep);
        VBox buildPage = new VBox(14, buildStep);
        VBox.setVgrow(buildStep, Priority.ALWAYS);

        doneRunLabel.setId("doneRun");
        doneRunLabel.getStyleClass().add("summary");
        doneRunLabel.setWrapText(true);
        taglineLabels.add(doneRunLabel);
        doneFreeLabel.setId("doneFree");
        doneFreeLabel.setWrapText(true);
        taglineLabels.add(doneFreeLabel);
        saveReportDoneButton.setId("saveReportDone");
        saveReportDoneButton.setText(Translator.translate("ui.report.save"));
        saveReportDoneButton.setOnAction(event -> saveReport());
        // Bound rather than set, so it always matches saveReportButton without separate updates.
        saveReportDoneButton.disableProperty().bind(saveReportButton.disableProperty());
        openLibraryButton.setId("openLibrary");
        openLibraryButton.setText(Translator.translate("ui.wiz.openLibrary"));
        // Reads libraryPath at click time, so it opens the folder of the latest successful build.
        openLibraryButton.setOnAction(event -> openFile(libraryPath));
        HBox doneActions = new HBox(10, saveReportDoneButton, openLibraryButton);
        VBox donePage = card(kickerLabel(Translator.translate("ui.wiz.doneTitle")), doneRunLabel, doneFreeLabel,
                doneActions);
        VBox donePageWrap = new VBox(14, donePage);

        pages[stepChoose] = choosePage;
        pages[stepLibrary] = libraryPage;
        pages[stepBuild] = buildPage;
        // A placeholder that showFreePage replaces with a freshly built page.
        pages[stepFree] = new VBox();
        pages[stepDone] = donePageWrap;
        // setAll in array order keeps child index equal to step number, which showFreePage relies
        // on when it replaces the child at stepFree.
        pageStack.getChildren().setAll(pages);
        pageStack.setPadding(new Insets(smallGap, mediumGap, smallGap, mediumGap));

        // Pages scroll when the window is small.
        ScrollPane pageScroll = new ScrollPane(pageStack);
        pageScroll.setId("pageScroll");
        pageScroll.getStyleClass().add("page-scroll");
        pageScroll.setFitToWidth(true);
        pageScroll.setFitToHeight(true);
        pageScroll.setFocusTraversable(false);
        // The negative margin lets the scroll pane reach out by the same gaps that pageStack's
        // padding adds back, so the pages stay in place while the scroll area's edges move
        // outward.
        VBox.setMargin(pageScroll, new Insets(-smallGap, -mediumGap, -smallGap, -mediumGap));
        VBox.setVgrow(pageScroll, Priority.ALWAYS);

        wizBackButton.setId("wizBack");
        wizBackButton.setText(Translator.translate("ui.wiz.back"));
        wizNextButton.setId("wizNext");
        wizNextButton.setText(Translator.translate("ui.wiz.next"));
        wizNextButton.getStyleClass().add("primary");
        startOverButton.setId("startOver");
        startOverButton.setText(Translator.translate("ui.wiz.startOver"));
        startOverButton.setOnAction(event -> resetWizard());
        // markSecondary checks first, so repeating this on a rebuild does not add the style class
        // twice.
        for (Button secondary : List.of(wizBackButton, startOverButton)) {
            markSecondary(secondary);
        }
        SVGPath restartIcon = new SVGPath();
        restartIcon.setContent("M3.5 8a5 5 0 1 0 1.6-3.7M3 2v3.5h3.5");
        // The icon is drawn as an outline with a transparent fill; the icon-red style class styles
        // it.
        restartIcon.setFill(Color.TRANSPARENT);
        restartIcon.getStyleClass().add("icon-red");
        restartIcon.setStrokeWidth(1.6);
        startOverButton.setGraphic(restartIcon);
        startOverButton.setGraphicTextGap(8);
        navBar.setAlignment(Pos.CENTER_LEFT);
        stepBar.setId("stepBar");
        stepBar.setAlignment(Pos.CENTER_LEFT);
        // Same reason as the run-button listeners above: it touches only reused fields, so it is
        // added once.
        if (!rebuild) {
            sourceList.getItems().addListener((ListChangeListener.Change<? extends String> change) -> updateNavigation());
        }

        // The order here is the top-to-bottom order of the window.
        VBox root = new VBox(14, topBar, taglineLabel, stepBar, pageScroll, navBar, licenseBar, footerBar);
        root.setPadding(new Insets(20));

        // F1 opens the help window.
        Scene scene = new Scene(root, 1040, 780);
        // F1 does the same as the Manual button.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F1),
                () -> HelpWindow.show(primaryStage, this::openBuyPage));

        // Sets each wrapped label's minimum and preferred height to its preferred height at the
        // width it actually has, so wrapped text is neither cut off nor left with a stale height.
        // For example, with a parent 600 wide the bound max width is 566, and the label is given
        // the height its text needs at 566.
        Runnable relayout = () -> {
            // Re-derive each wrapped label's height from the width it has now: its max
            // width when that is finite, otherwise its current width.
            for (Label tagline : taglineLabels) {
                tagline.setMinHeight(Region.USE_COMPUTED_SIZE);
                tagline.setPrefHeight(Region.USE_COMPUTED_SIZE);
                double maxWidth = tagline.getMaxWidth();
                // A bound max width is finite and positive and is used; an unbound label has
                // Double.MAX_VALUE and falls back to its current width.
                double width = maxWidth > 0 && maxWidth < Double.MAX_VALUE
                        ? maxWidth : tagline.getWidth();
                tagline.setMinHeight(tagline.prefHeight(width));
                tagline.setPrefHeight(tagline.prefHeight(width));
            }
        };
        // runLater: the new text must be laid out before its height is measured.
        taglineTextListener = (obs, oldText, newText) -> Platform.runLater(relayout);
        for (Label tagline : taglineLabels) {
            // Bind to the parent's current width, so long text wraps inside it.
            if (tagline.getParent() instanceof Region parent) {
                // Math.max keeps the width at 1 or more, since a parent not yet laid out has width
                // 0 and would give a negative bound.
                tagline.maxWidthProperty().bind(Bindings.createDoubleBinding(
                        () -> Math.max(1, parent.getWidth() - 34), parent.widthProperty()));
                // A parent width change triggers relayout at once, so heights follow resizing as
                // well as text changes.
                parent.widthProperty().addListener((obs, oldWidth, newWidth) -> relayout.run());
            }
            tagline.textProperty().addListener(taglineTextListener);
        }
        // The scene width listener catches window resizes that do not change the width of a
        // tagline's parent.
        scene.widthProperty().addListener((obs, oldWidth, newWidth) -> relayout.run());
        // Deferred until after the first layout, when widths are known.
        Platform.runLater(relayout);

        scene.getStylesheets().add(getClass().getResource("app.css").toExternalForm());
        stage.setScene(scene);
        // Styles are applied before the step is shown and the window opens, so sizes are computed
        // with them.
        root.applyCss();
        stage.setMinWidth(900);
        stage.setMinHeight(460);
        // Reopens the current step; on the first build this is the choose step.
        goToStep(currentStep);

        stage.show();
    }

    /**
     * Shows the chosen target folder's state below the field: new, a file, an
     * existing library with its card count, empty or other content, or the
     * problem that would block the build.
     */
    private void refreshFolderNote(Label note, String target) {
        // The note's user data holds the path last asked for; a probe result is shown only if it
        // still matches, so a slow probe for earlier text cannot overwrite the note for newer
        // text.
        String path = target == null ? "" : target.trim();
        note.setUserData(path);
        if (path.isEmpty()) {
            note.setText("");
            return;
        }
        // A daemon thread per change, so disk checks on slow or missing drives do not freeze
        // typing.
        Thread probe = new Thread(() -> {
            String line;
            try {
                Path folder = Path.of(path);
                if (!Files.exists(folder)) {
                    line = Translator.translate("ui.folder.new");
                } else if (!Files.isDirectory(folder)) {
                    line = Translator.translate("ui.folder.file");
                } else if (Files.isRegularFile(folder.resolve("contacts.vcf"))) {
                    long cards;
                    try (var lines = Files.lines(
                            folder.resolve("contacts.vcf"), StandardCharsets.UTF_8)) {
                        // Counts lines that are BEGIN:VCARD in any case, ignoring surrounding
                        // spaces; a count of 1 picks the singular text.
                        cards = lines.filter(record -> record.trim()
                                .equalsIgnoreCase("BEGIN:VCARD")).count();
                    }
                    line = Translator.translate(cards == 1 ? "ui.folder.library.one" : "ui.folder.library",
                            Translator.formatCount(cards));
                } else {
                    boolean empty;
                    try (var children = Files.list(folder)) {
                        empty = children.findAny().isEmpty();
                    }
                    line = Translator.translate(empty ? "ui.folder.empty" : "ui.folder.other");
                }
            } catch (Exception unreadable) {
                line = "";
            }
            // A described folder is also checked for a problem that would block the build.
            FolderProblem blocker = line.isEmpty() ? null : FolderCheck.problemFor(Path.of(path));
            boolean isError = blocker != null;
            String shown = isError ? ErrorText.describeProblem(blocker) : line;
            // The label may only be changed on the UI thread, hence runLater.
            Platform.runLater(() -> {
                if (path.equals(note.getUserData())) {
                    note.setText(shown);
                    note.setStyle(isError ? "-fx-text-fill: -attic-error;" : "");
                }
            });
        }, "drasaren-folder-note");
        probe.setDaemon(true);
        probe.start();
    }

    /** Shows a wizard step; the free-up page is rebuilt each time it is shown. */
    void goToStep(int step) {
        // The free-up page is built from the current candidate lists, so it goes through
        // showFreePage, which calls showStep itself.
        if (step == stepFree) {
            showFreePage();
            return;
        }
        showStep(step);
    }

    private void showStep(int step) {
        // Set before anything else, because updateNavigation at the end reads it.
        currentStep = step;
        if (taglineLabel != null) {
            taglineLabel.setVisible(step == stepChoose);
            taglineLabel.setManaged(step == stepChoose);
        }
        for (int i = 0; i < pages.length; i++) {
            // Hidden pages are also unmanaged, so the StackPane sizes itself to the shown page
            // only.
            pages[i].setVisible(i == step);
            pages[i].setManaged(i == step);
        }
        // The step bar is rebuilt on each call rather than updated.
        stepBar.getChildren().clear();
        for (int i = 0; i < stepKeys.length; i++) {
            if (i > 0) {
                Label separator = new Label("›");
                separator.getStyleClass().add("step-sep");
                stepBar.getChildren().add(separator);
            }
            // Steps before the current one get a tick and later ones their number; on the build
            // step the pills read tick, tick, 3, 4, 5.
            String number = (i < step) ? "✓ " : (i + 1) + "  ";
            Label pill = new Label(number + Translator.translate(stepKeys[i]));
            pill.setId("step" + i);
            pill.getStyleClass().add(i == step ? "step-current"
                    : (i < step ? "step-done" : "step-todo"));
            stepBar.getChildren().add(pill);
        }
        updateNavigation();
    }

    /** Shows and wires the navigation buttons for the current step. */
    private void updateNavigation() {
        // Running means a build is in progress; free-up runs do not set archiver.
        boolean running = archiver != null;
        // navBar is a reused field, so it is filled only once for the application's lifetime;
        // later calls just show, hide and rewire the same buttons.
        if (navBar.getChildren().isEmpty()) {
            Region grow = new Region();
            HBox.setHgrow(grow, Priority.ALWAYS);
            navBar.getChildren().setAll(wizBackButton, grow, cancelButton, runButton,
                    wizNextButton, nextStepButton, startOverButton);
        }
        wizBackButton.setDisable(running);
        // Next needs at least one source; the listener added in buildUi keeps this current as the
        // list changes.
        wizNextButton.setDisable(sourceList.getItems().isEmpty());
        wizNextButton.setOnAction(event -> goToStep(stepLibrary));
        // Back from the done page leads to the free-up step, which rebuilds that page; the choose
        // and free-up steps get no Back handler here.
        switch (currentStep) {
            case stepLibrary -> wizBackButton.setOnAction(event -> goToStep(stepChoose));
            case stepBuild -> wizBackButton.setOnAction(event -> goToStep(stepLibrary));
            case stepDone -> wizBackButton.setOnAction(event -> goToStep(stepFree));
            default -> wizBackButton.setOnAction(null);
        }
        // Back shows on the library, build and done steps; during a build it stays shown but
        // disabled.
        setShown(wizBackButton, currentStep == stepLibrary || currentStep == stepBuild
                || currentStep == stepDone);
        setShown(cancelButton, currentStep == stepBuild && running);
        setShown(runButton, currentStep == stepLibrary);
        setShown(wizNextButton, currentStep == stepChoose);
        // The button leading to the free-up step replaces Cancel on the build page once the build
        // is over.
        setShown(nextStepButton, currentStep == stepBuild && !running);
        setShown(startOverButton, currentStep == stepDone);
        // The free-up page brings its own buttons.
        navBar.setVisible(currentStep != stepFree);
        navBar.setManaged(currentStep != stepFree);
    }

    private static void markSecondary(Button button) {
        // Guards against adding the class twice to buttons that are restyled on each build.
        if (!button.getStyleClass().contains("secondary")) {
            button.getStyleClass().add("secondary");
        }
    }

    private static void setShown(Node node, boolean shown) {
        // Visibility and layout space are switched together, so a hidden button leaves no gap.
        node.setVisible(shown);
        node.setManaged(shown);
    }

    private void showDoneStep() {
        // summaryText was captured when the build finished, so later summary texts such as a
        // free-up result do not replace it here.
        doneRunLabel.setText(summaryText);
        doneFreeLabel.setText(freeResultText != null ? freeResultText : Translator.translate("ui.wiz.noFree"));
        // Disabled when no build has finished successfully.
        openLibraryButton.setDisable(libraryPath == null);
        goToStep(stepDone);
    }

    private void resetWizard() {
        // Clearing the sources fires the list listeners, which disable Run and Next; the library
        // folder, libraryPath and license are kept for the next round.
        sourceList.getItems().clear();
        log.clear();
        summaryLabel.setText("");
        safeItems = List.of();
        partialItems = List.of();
        buildDone = false;
        freeResultText = null;
        // A null runEnd marks that no finished run is on record, which buildProgressRow checks on
        // a rebuild.
        runEnd = null;
        reportRows.clear();
        saveReportButton.setDisable(true);
        updateNextButton();
        goToStep(stepChoose);
    }

    private static void openFile(Path file) {
        // No library yet means nothing to open.
        if (file == null) {
            return;
        }
        // On its own daemon thread so a slow file manager does not block the UI; failures are
        // ignored.
        Thread opener = new Thread(() -> {
            try {
                Desktop.getDesktop().open(file.toFile());
            } catch (Exception ignored) {
            }
        }, "drasaren-open");
        opener.setDaemon(true);
        opener.start();
    }

    /**
     * Picks the interface language or installs a language file; the dialog's
     * texts follow the highlighted language.
     */
    private void showLanguageDialog() {
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(primaryStage);
        // The stylesheet is added only when the resource exists.
        var sheet = getClass().getResource("app.css");
        if (sheet != null) {
            dialog.getDialogPane().getStylesheets().add(sheet.toExternalForm());
        }
        Hyperlink headerSiteLink = new Hyperlink(Translator.translate("lang.site"));
        headerSiteLink.setId("languageSite");
        headerSiteLink.setOnAction(event -> openSitePage());
        // The numbered badges order the three actions in this dialog: visit the site, install a
        // file, then use a language.
        HBox stepRow = new HBox(8, badgeNode(1), siteGlobeIcon(), headerSiteLink);
        stepRow.setAlignment(Pos.CENTER_LEFT);
        Label headerText = new Label();
        headerText.setWrapText(true);
        headerText.setMaxWidth(440);
        headerText.setStyle("-fx-font-size: 14px;");
        VBox header = new VBox(8, stepRow, headerText);
        header.setPadding(new Insets(14, 16, 6, 16));
        dialog.getDialogPane().setHeader(header);

        ListView<LanguagePack> languages = new ListView<>();
        languages.setId("languages");
        languages.setPrefHeight(200);
        languages.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(LanguagePack pack, boolean empty) {
                super.updateItem(pack, empty);
                // An entry reads as the language name followed by its code in parentheses.
                setText(empty || pack == null ? null : pack.name() + "  (" + pack.code() + ")");
            }
        });
        Label hint = new Label();
        hint.setWrapText(true);
        hint.getStyleClass().add("summary");
        hint.setMaxWidth(440);
        Button install = new Button(Translator.translate("lang.install"), badgeNode(2));
        install.setId("installPack");
        install.setGraphicTextGap(8);
        Label moreHint = new Label(Translator.translate("lang.hint"));
        moreHint.setWrapText(true);
        moreHint.getStyleClass().add("tagline");
        moreHint.setMaxWidth(440);
        // A local ButtonType, separate from the cancelButton field of the main window.
        ButtonType useButton = new ButtonType(Translator.translate("lang.use"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(Translator.translate("lang.cancel"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(useButton, cancelButton);
        // Buttons keep their own width instead of the widest one's.
        Button useHandle = (Button) dialog.getDialogPane().lookupButton(useButton);
        useHandle.setId("useLanguage");
        useHandle.setGraphic(badgeNode(3));
        useHandle.setGraphicTextGap(8);
        ButtonBar.setButtonUniformSize(useHandle, false);
        useHandle.setMinWidth(Region.USE_PREF_SIZE);
        Button cancelHandle = (Button) dialog.getDialogPane().lookupButton(cancelButton);
        ButtonBar.setButtonUniformSize(cancelHandle, false);
        cancelHandle.setMinWidth(Region.USE_PREF_SIZE);

        // Each visible text in the dialog follows the highlighted language.
        Consumer<String> localize = code -> {
            dialog.setTitle(Language.translateIn(code, "lang.title"));
            headerText.setText(Language.translateIn(code, "lang.header"));
            install.setText(Language.translateIn(code, "lang.install"));
            moreHint.setText(Language.translateIn(code, "lang.hint"));
            useHandle.setText(Language.translateIn(code, "lang.use"));
            cancelHandle.setText(Language.translateIn(code, "lang.cancel"));
        };

        // Changing the highlighted language relabels the dialog in that language right away.
        languages.getSelectionModel().selectedItemProperty().addListener((obs, oldPack, newPack) -> {
            if (newPack == null) {
                return;
            }
            localize.accept(newPack.code());
        });
        // Reloads the installed packs and highlights the current language, which in turn relabels
        // the dialog through the listener.
        Runnable refresh = () -> {
            languages.getItems().setAll(Language.available());
            String current = Translator.currentCode();
            languages.getItems().stream()
                    .filter(pack -> pack.code().equals(current))
                    .findFirst()
                    .ifPresent(pack -> languages.getSelectionModel().select(pack));
        };
        refresh.run();
        // With no pack matching the current code, the dialog is labelled in English.
        if (languages.getSelectionModel().getSelectedItem() == null) {
            localize.accept("en");
        }

        install.setOnAction(event -> {
            LanguagePack selected = languages.getSelectionModel().getSelectedItem();
            // Texts of the file chooser and messages follow the highlighted language, or English
            // when nothing is highlighted.
            String uiCode = selected == null ? "en" : selected.code();
            FileChooser chooser = new FileChooser();
            chooser.setTitle(Language.translateIn(uiCode, "lang.install.title"));
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    Language.translateIn(uiCode, "lang.install.filter"), "*.lang"));
            File file = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file == null) {
                return;
            }
            try {
                LanguagePack installed = Language.install(file.toPath());
                // After installing, the list is reloaded and the new pack highlighted, and the
                // success hint is written in that pack's own language.
                refresh.run();
                languages.getItems().stream()
                        .filter(pack -> pack.code().equals(installed.code()))
                        .findFirst()
                        .ifPresent(pack -> languages.getSelectionModel().select(pack));
                hint.setText(Language.translateIn(installed.code(), "lang.installed", installed.name()));
            } catch (LanguageException problem) {
                // A file made for another app is named as such; anything else is invalid.
                hint.setText(problem.appName() != null
                        ? Language.translateIn(uiCode, "lang.otherApp", problem.appName())
                        : Language.translateIn(uiCode, "lang.invalid"));
            } catch (Exception unreadable) {
                hint.setText(Language.translateIn(uiCode, "lang.invalid"));
            }
        });

        VBox content = new VBox(10, languages, install, moreHint, hint);
        // A fixed preferred width keeps the wrapped hints from widening the dialog.
        content.setPrefWidth(460);
        dialog.getDialogPane().setContent(content);
        // Returns a code only for Use with a language highlighted; Cancel or closing gives null
        // and so no result.
        dialog.setResultConverter(button -> {
            LanguagePack selected = languages.getSelectionModel().getSelectedItem();
            return button == useButton && selected != null ? selected.code() : null;
        });
        // applyLanguage runs only when a code came back.
        dialog.showAndWait().ifPresent(this::applyLanguage);
    }

    /** Opens the sales page in the browser. */
    private void openBuyPage() {
        try {
            // The address is built from a translated text, lowercased, so each language can lead
            // to its own page; failures to open a browser are ignored.
            getHostServices().showDocument("https://"
                    + Translator.translate("ui.buy.page").toLowerCase(Locale.ROOT));
        } catch (Exception ignored) {
        }
    }

    /** Opens the language site in the browser. */
    private void openSitePage() {
        try {
            // Built the same way as the sales page, with a trailing slash.
            getHostServices().showDocument("https://"
                    + Translator.translate("lang.site").toLowerCase(Locale.ROOT) + "/");
        } catch (Exception ignored) {
        }
    }

    /** Adds a source once; repeats are explained instead of silently ignored. */
    private void addSource(String path) {
        // Paths compare ignoring case, so a folder added as upper case and again as lower case
        // counts as one; the repeat is reported in the summary line.
        if (sourceList.getItems().stream().anyMatch(item -> item.equalsIgnoreCase(path))) {
            summaryLabel.setText(Translator.translate("ui.alreadyAdded", path));
            return;
        }
        sourceList.getItems().add(path);
    }

    void applyLanguage(String code) {
        // Only a code different from the one Translator reports as current goes on to the restart
        // notice or the reload below.
        Language.select(code);
        if (code.equals(Translator.currentCode())) {
            return;
        }
        // Rebuilding would replace the controls a running build updates, so during a build only a
        // notice in the new language is shown.
        if (archiver != null) {
            // During a build the window is not rebuilt; the language applies on restart.
            Alert notice = new Alert(Alert.AlertType.INFORMATION);
            notice.initOwner(primaryStage);
            notice.setTitle(Language.translateIn(code, "lang.title"));
            notice.setHeaderText(Language.translateIn(code, "lang.restart", Language.nameOf(code)));
            notice.setContentText(null);
            localizeDialog(notice, code);
            notice.showAndWait();
            return;
        }
        // Reload the texts, then rebuild the window at its current size.
        Language.load();
        double windowWidth = primaryStage.getWidth();
        double windowHeight = primaryStage.getHeight();
        buildUi(primaryStage);
        primaryStage.setWidth(windowWidth);
        primaryStage.setHeight(windowHeight);
    }

    private static Node siteGlobeIcon() {
        // A new node on each call, because a JavaFX node can sit in only one parent and the icon
        // appears in more than one place.
        SVGPath globe = new SVGPath();
        globe.setContent("M8 1.5a6.5 6.5 0 1 0 0 13a6.5 6.5 0 1 0 0-13M1.5 8h13"
                + "M3.2 4.9h9.6M3.2 11.1h9.6M8 1.5c-3.2 2.6-3.2 10.4 0 13M8 1.5c3.2 2.6 3.2 10.4 0 13");
        globe.setFill(Color.TRANSPARENT);
        globe.getStyleClass().add("icon-navy");
        globe.setStrokeWidth(1.3);
        return globe;
    }

    /** A small numbered disc marking a step in the language dialog. */
    private static Node badgeNode(int number) {
        // Fixed at 16 by 16 so the badge does not stretch inside buttons or rows.
        Circle disc = new Circle(8);
        disc.getStyleClass().add("badge-disc");
        Text digit = new Text(Integer.toString(number));
        digit.getStyleClass().add("badge-digit");
        digit.setFont(Font.font("System", FontWeight.BOLD, 10));
        StackPane badge = new StackPane(disc, digit);
        badge.setMinSize(16, 16);
        badge.setPrefSize(16, 16);
        badge.setMaxSize(16, 16);
        return badge;
    }

    /** Lets the user pick a drive root as a source. */
    private void chooseDrive() {
        List<String> entries = new ArrayList<>();
        for (File driveRoot : DriveList.roots()) {
            String kind;
            try {
                // The system's display name describes the drive; if it cannot be read, the root
                // path stands in.
                kind = FileSystemView.getFileSystemView().getSystemDisplayName(driveRoot);
            } catch (Exception unknown) {
                kind = driveRoot.getPath();
            }
            // Whole gigabytes by integer division, so a drive of 500,107,862,016 bytes shows 465
            // GB; drives reporting less than 1 GB, or 0, show no size.
            long gigabytes = driveRoot.getTotalSpace() / (1024L * 1024 * 1024);
            entries.add(driveRoot.getPath() + "  —  " + kind
                    + (gigabytes > 0 ? "  (" + gigabytes + " GB)" : ""));
        }
        // The first drive is preselected; with no drives the dialog has no default choice.
        ChoiceDialog<String> dialog = new ChoiceDialog<>(entries.isEmpty() ? null : entries.get(0), entries);
        dialog.setTitle(Translator.translate("ui.drive.title"));
        dialog.setHeaderText(Translator.translate("ui.drive.header"));
        dialog.setContentText(Translator.translate("ui.drive.label"));
        localizeDialog(dialog, null);
        // The root path is recovered by cutting each entry before the separator, so an entry for
        // root D:\ yields D:\ again.
        dialog.showAndWait().ifPresent(choice -> addSource(choice.substring(0, choice.indexOf("  —"))));
    }

    private void pickFiles(Stage stage, String title, String typeLabel, String... patterns) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        // The first filter, the default, accepts the given types and archives together; the others
        // offer each group alone and then all files.
        var combined = new ArrayList<>(Arrays.asList(patterns));
        combined.addAll(Arrays.asList(archivePatterns));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(Translator.translate("ui.addFiles.andArchives", typeLabel), combined),
                new FileChooser.ExtensionFilter(typeLabel, Arrays.asList(patterns)),
                new FileChooser.ExtensionFilter(Translator.translate("ui.addFiles.archives"),
                        Arrays.asList(archivePatterns)),
                new FileChooser.ExtensionFilter(Translator.translate("ui.addFiles.all"), "*.*"));
        // Null means the dialog was cancelled; each chosen file goes through addSource for the
        // duplicate check.
        List<File> selected = chooser.showOpenMultipleDialog(stage);
        if (selected != null) {
            selected.forEach(file -> addSource(file.getAbsolutePath()));
        }
    }

    private void updateRunButton() {
        // Run needs at least one source and a non-blank target folder.
        runButton.setDisable(sourceList.getItems().isEmpty() || outputField.getText().isBlank());
    }

    /**
     * Continues a build that stopped at the trial cap, once a license is active
     * and no build is running. No-op otherwise.
     */
    private void resumeAfterLicense() {
        // Does nothing unless a capped build is pending, a license is active and no build is
        // running.
        if (!pendingResume || license == null || archiver != null) {
            return;
        }
        // Cleared before starting so a build that does not start, such as one refused for its
        // folder, is not retried again and again.
        pendingResume = false;
        startBuild();
        // startBuild returns early, leaving archiver null, when the folder is refused; the
        // continuing line is logged only when a build really began.
        if (archiver != null) {
            log.append(Translator.translate("ui.license.continuing"));
        }
    }

    /** Checks the target folder, then runs the build off the UI thread. */
    private void startBuild() {
        // The folder is checked before any state changes, so a refused folder leaves the previous
        // results and the log as they were.
        Path target = Path.of(outputField.getText().trim());
        FolderProblem problem = FolderCheck.blockingProblem(target);
        if (problem != null) {
            showBlockedFolder(target, problem);
            return;
        }
        List<Path> sources = sourceList.getItems().stream().map(path -> Path.of(path)).collect(Collectors.toList());
        // A licensed build runs without a cap.
        int limit = license != null ? Integer.MAX_VALUE : trialLimit;
        // Captured before the lists and log are cleared, so the report records the inputs of this
        // run.
        captureRunState();
        log.clear();
        safeItems = List.of();
        partialItems = List.of();
        buildDone = false;
        updateNextButton();
        summaryLabel.setText(Translator.translate("ui.working"));
        runButton.setDisable(true);
        startTimer();
        Archiver build = new Archiver();
        // The attic.stateDir system property, when set and not blank, tells the archiver where to
        // keep its state.
        String stateDir = System.getProperty("attic.stateDir");
        if (stateDir != null && !stateDir.isBlank()) {
            build.setStateDirectory(Path.of(stateDir));
        }
        build.setProgressListener(this::onProgress);
        // Emptied so passwords from an earlier build are not reused without asking.
        passwordVault.clear();
        build.setPasswordPrompt(this::askArchivePassword);
        // Set before changing steps, so the navigation sees a running build and shows Cancel.
        archiver = build;
        setCancelVisible(true);
        freeResultText = null;
        goToStep(stepBuild);
        Task<ArchiveResult> buildTask = new Task<>() {
            @Override
            protected ArchiveResult call() throws Exception {
                // Runs on the worker thread; the archiver reports progress and log lines while it
                // works.
                return build.run(sources, target, log, limit);
            }
        };
        // Runs on the UI thread after run returns, including when the user stopped the build,
        // which then gives the stopped summary.
        buildTask.setOnSucceeded(event -> {
            ArchiveResult result = buildTask.getValue();
            String summary = Translator.translate(build.wasStopped() ? "ui.stopped" : "ui.done",
                    result.scanned(), result.added(), result.merged());
            // A capped trial build adds how many items were not processed and a buy hint; exactly
            // one item not processed picks the singular note.
            if (result.trialCapReached()) {
                String capped = summary + "  " + Translator.translate(result.notProcessed() == 1 ? "ui.trialCapNote.one"
                        : "ui.trialCapNote", Translator.formatCount(trialLimit), result.notProcessed());
                summary = capped + " " + Translator.translate("ui.trialCapBuy");
            }
            summaryLabel.setText(summary);
            stopTimer();
            runButton.setDisable(false);
            setCancelVisible(false);
            // Cleared before updateNavigation so the navigation no longer treats the build as
            // running.
            archiver = null;
            updateNavigation();
            libraryPath = target;
            // A stopped build offers nothing to free up, so its lists are left empty.
            safeItems = build.wasStopped() ? List.of() : new ArrayList<>(build.safeFiles());
            partialItems = build.wasStopped() ? List.of() : new ArrayList<>(build.partialFiles());
            partialItems = PartialFile.normalize(partialItems);
            // Must follow the setText above, because it copies the summary label's text for the
            // done page and the report.
            captureDoneState();
            updateNavigation();
            buildDone = true;
            updateNextButton();
            // May disable the next-step button again while candidates are screened.
            screenFreeItems();
            // Only a cap reached without the user stopping asks to resume; if a key was entered
            // during the build, the resume is queued to run after this handler, and otherwise
            // enterLicense triggers it.
            pendingResume = result.trialCapReached() && !build.wasStopped();
            if (pendingResume && license != null) {
                Platform.runLater(this::resumeAfterLicense);
            }
        });
        // A failed build records no end time, so Save report stays disabled and buildDone stays
        // false.
        buildTask.setOnFailed(event -> {
            AppLog.error(buildTask.getException());
            summaryLabel.setText(Translator.translate("ui.failed", buildTask.getException().getMessage()));
            stopTimer();
            runButton.setDisable(false);
            setCancelVisible(false);
            archiver = null;
            updateNavigation();
        });
        Thread thread = new Thread(buildTask, "drasaren-build");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Asks for an archive's password on the UI thread while the calling build
     * thread waits. A remembered password is used without asking.
     */
    private char[] askArchivePassword(Path archive, boolean wrongBefore) {
        // Called on the build thread; a password remembered for this archive, or for all archives,
        // is returned without a dialog.
        PasswordVault.Entry saved = passwordVault.lookup(archive, wrongBefore);
        if (saved != null) {
            return saved.password;
        }
        // One-element arrays let the UI-thread lambda hand its results back to this thread.
        char[][] answer = {null};
        boolean[] forAll = {false};
        CountDownLatch latch = new CountDownLatch(1);
        // The dialog must be built and shown on the UI thread, while this thread waits on the
        // latch.
        Platform.runLater(() -> {
            try {
                Dialog<char[]> dialog = new Dialog<>();
                dialog.initOwner(primaryStage);
                dialog.setTitle(Translator.translate("ui.zip.title"));
                dialog.setHeaderText(Translator.translate(wrongBefore ? "ui.zip.wrong" : "ui.zip.header",
                        archive.getFileName()));
                dialog.getDialogPane().setId("archivePassword");
                PasswordField hidden = new PasswordField();
                hidden.setId("archivePasswordField");
                hidden.setPromptText(Translator.translate("ui.zip.prompt"));
                TextField shown = new TextField();
                shown.setId("archivePasswordShown");
                shown.setPromptText(Translator.translate("ui.zip.prompt"));
                // Both fields share one text, so switching between hidden and shown keeps what was
                // typed.
                shown.textProperty().bindBidirectional(hidden.textProperty());
                shown.setVisible(false);
                shown.setManaged(false);
                CheckBox show = new CheckBox(Translator.translate("ui.zip.show"));
                show.setId("archivePasswordShow");
                show.selectedProperty().addListener((obs, wasShown, isShown) -> {
                    hidden.setVisible(!isShown);
                    hidden.setManaged(!isShown);
                    shown.setVisible(isShown);
                    shown.setManaged(isShown);
                    // The visible field takes the focus with the caret at the end, so typing
                    // continues where it stopped.
                    TextField active = isShown ? shown : hidden;
                    active.requestFocus();
                    active.end();
                });
                CheckBox all = new CheckBox(Translator.translate("ui.zip.all"));
                all.setId("archivePasswordAll");
                Label where = new Label(String.valueOf(archive.toAbsolutePath().getParent()));
                where.setId("archivePasswordWhere");
                where.setWrapText(true);
                where.setMaxWidth(420);
                where.setStyle("-fx-opacity: 0.7; -fx-font-size: 0.9em;");
                dialog.getDialogPane().setContent(new VBox(8, where, hidden, shown, show, all));
                ButtonType unlock = new ButtonType(Translator.translate("ui.zip.unlock"),
                        ButtonBar.ButtonData.OK_DONE);
                ButtonType skip = new ButtonType(Translator.translate("ui.zip.skip"),
                        ButtonBar.ButtonData.CANCEL_CLOSE);
                dialog.getDialogPane().getButtonTypes().addAll(unlock, skip);
                // Unlock stays disabled while the field is empty.
                dialog.getDialogPane().lookupButton(unlock).disableProperty().bind(hidden.textProperty().isEmpty());
                // Unlock returns the typed characters; Skip or closing the dialog returns null.
                dialog.setResultConverter(button -> button == unlock ? hidden.getText().toCharArray() : null);
                // Deferred so the field gets focus after the dialog is on screen.
                Platform.runLater(hidden::requestFocus);
                char[] entered = dialog.showAndWait().orElse(null);
                answer[0] = entered != null && entered.length > 0 ? entered : null;
                forAll[0] = all.isSelected();
            } finally {
                // In finally, so the build thread is released even if building or showing the
                // dialog throws.
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException interrupted) {
            // An interrupted wait restores the flag and goes on with whatever answer was set, null
            // if none.
            Thread.currentThread().interrupt();
        }
        // The vault decides what to keep, including whether the answer applies to all later
        // archives.
        passwordVault.remember(archive, answer[0], forAll[0]);
        return answer[0];
    }

    private void updateNextButton() {
        nextStepButton.setText(Translator.translate("ui.wiz.next"));
        // The screening property is a flag set by screenFreeItems; while it is present the button
        // stays disabled even after the build.
        nextStepButton.setDisable(!buildDone || archiver != null
                || nextStepButton.getProperties().containsKey("screening"));
    }

    /** The name of the system's trash, as shown in texts. */
    private static String trashLabel() {
        // The name used depends on whether the system has a recycle bin.
        return Translator.translate(TrashManager.usesRecycleBin() ? "ui.free.recycleBin" : "ui.free.trash");
    }

    /**
     * Checks off the UI thread which free-up candidates can really be moved;
     * the others become kept entries with their reason.
     */
    private void screenFreeItems() {
        // The current list objects are captured so the result can be checked against them by
        // identity later.
        List<SafeFile> safe = safeItems;
        List<PartialFile> partial = partialItems;
        // Without safe files and without kept partial files nothing can be moved, so no screening
        // runs.
        if (safe.isEmpty() && partial.stream().noneMatch(PartialFile::isKept)) {
            return;
        }
        nextStepButton.setDisable(true);
        // Marks screening in progress so updateNextButton keeps the button disabled until a
        // handler below removes it.
        nextStepButton.getProperties().put("screening", Boolean.TRUE);
        Task<ScreenResult> screen = new Task<>() {
            @Override
            protected ScreenResult call() {
                // Runs on the worker thread; each candidate is checked against the trash and for
                // being in use.
                TrashManager trash = createTrash();
                List<SafeFile> kept = new ArrayList<>();
                List<PartialFile> held = new ArrayList<>();
                for (SafeFile file : safe) {
                    String reason = screeningReason(trash, file.path());
                    if (reason == null) {
                        kept.add(file);
                        continue;
                    }
                    // A safe file that cannot be moved becomes a partial entry whose reason key is
                    // free.skip plus the reason.
                    held.add(new PartialFile(file.path(), "free.skip." + reason));
                }
                for (PartialFile item : partial) {
                    // Only kept partial entries are checked again; the others pass through
                    // unchanged.
                    String reason = item.isKept() ? screeningReason(trash, item.path()) : null;
                    held.add(reason == null ? item : new PartialFile(item.path(), "free.skip." + reason));
                }
                return new ScreenResult(kept, held);
            }
        };
        screen.setOnSucceeded(event -> {
            // Only applied if no newer build replaced the lists meanwhile.
            if (safeItems == safe && partialItems == partial) {
                safeItems = screen.getValue().kept();
                partialItems = screen.getValue().partial();
            }
            nextStepButton.getProperties().remove("screening");
            updateNextButton();
        });
        // On failure the lists stay as they were and the button is released.
        screen.setOnFailed(event -> {
            AppLog.error(screen.getException());
            nextStepButton.getProperties().remove("screening");
            updateNextButton();
        });
        Thread thread = new Thread(screen, "free-up-screen");
        thread.setDaemon(true);
        thread.start();
    }

    private static String screeningReason(TrashManager trash, Path path) {
        // The trash's own reason comes first; otherwise the in-use check decides, and null means
        // the file can be moved.
        String reason = trash.skipReason(path);
        return reason != null ? reason : TrashManager.inUseReason(path);
    }

    private static TrashManager createTrash() {
        // The attic.trashDir system property, when set and not blank, sends moved files to that
        // folder instead of the system trash.
        String trashDir = System.getProperty("attic.trashDir");
        if (trashDir != null && !trashDir.isBlank()) {
            return new TrashManager(new TrashLocation(Path.of(trashDir)));
        }
        return TrashManager.forSystem();
    }

    private void goToFreeStep() {
        goToStep(stepFree);
    }

    private void showFreePage() {
        // Built from the lists as they are now, so a page shown after screening or after a free-up
        // run reflects those changes; an empty selection starts nothing.
        Node page = buildFreeReview(safeItems, partialItems, libraryPath, selection -> {
            if (!selection.isEmpty()) {
                startFree(selection);
            }
        });
        pages[stepFree] = page;
        // Replaces the child at index stepFree, which matches because pageStack was filled in step
        // order.
        pageStack.getChildren().set(stepFree, page);
        // Calls showStep directly, since goToStep would come back here.
        showStep(stepFree);
    }

    /** Builds the progress heading row with the Save report button. */
    private Node buildProgressRow() {
        saveReportButton.setText(Translator.translate("ui.report.save"));
        saveReportButton.setId("saveReport");
        saveReportButton.getStyleClass().add("small-button");
        saveReportButton.setTooltip(new Tooltip(Translator.translate("ui.report.tip")));
        // Enabled only once a build has finished, which keeps a rebuild after a finished build
        // from disabling it.
        saveReportButton.setDisable(runEnd == null);
        saveReportButton.setOnAction(event -> saveReport());

        Region margin = new Region();
        HBox.setHgrow(margin, Priority.ALWAYS);
        HBox row = new HBox(8, kickerLabel(Translator.translate("ui.progress")), margin, saveReportButton);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Records the run inputs just before a build starts. */
    private void captureRunState() {
        runStart = ZonedDateTime.now();
        runEnd = null;
        // A copy of the list items, so later edits to the source list do not change the recorded
        // inputs.
        sourcePaths = sourceList.getItems().stream().map(String::valueOf).toList();
        outputPath = outputField.getText().trim();
        summaryText = "";
        reportRows.clear();
        saveReportButton.setDisable(true);
    }

    /** Records the run results the moment a build finishes. */
    private void captureDoneState() {
        runEnd = ZonedDateTime.now();
        // Read from the summary label, so it must run after the final summary is set.
        summaryText = summaryLabel.getText();
        saveReportButton.setDisable(false);
    }

    /** Converts one free-up outcome into report rows, at the same instant that appears in the log. */
    private void addReportRows(ZonedDateTime at, List<SafeFile> selection, FreeResult result) {
        // Sizes are keyed by absolute, normalized paths so a result path written differently still
        // finds its size; a path not found gets -1.
        Map<Path, Long> sizes = new HashMap<>();
        for (SafeFile file : selection) {
            sizes.put(file.path().toAbsolutePath().normalize(), file.size());
        }
        for (Path moved : result.moved()) {
            reportRows.add(new ReportRow(at, true, moved,
                    sizes.getOrDefault(moved.toAbsolutePath().normalize(), -1L), ""));
        }
        // Skipped files get the translated reason in their row; moved files have an empty reason.
        for (SkippedFile skipped : result.skipped()) {
            reportRows.add(new ReportRow(at, false, skipped.path(),
                    sizes.getOrDefault(skipped.path().toAbsolutePath().normalize(), -1L),
                    Translator.translate("free.skip." + skipped.reason())));
        }
    }

    /**
     * The complete report: the run details, the current free-up candidates,
     * what the free-up step moved or skipped, and the activity log.
     */
    Report buildReport() {
        // The trash name given here matches the texts in the rows.
        Report report = new Report("DrasaRen " + version, trashLabel());
        report.setSession(runStart, runEnd, sourcePaths, outputPath, summaryText);
        // The free-up candidates as they stand now.
        for (SafeFile file : safeItems) {
            // Rows are built from the current lists, so files already moved no longer appear as
            // candidates but do appear in the rows added below.
            report.addRow(Translator.translate("ui.free.groupSafe"), file.path(), file.size(), "");
        }
        for (PartialFile partial : partialItems) {
            report.addRow(Translator.translate(partial.isKept() ? "ui.free.groupPartial3" : "ui.free.groupStay"),
                    partial.path(), partial.size(), partial.reason());
        }
        // What the free-up step moved or skipped, each with its moment.
        report.addRows(reportRows);
        report.setLog(logArea.getText());
        return report;
    }

    /** Saves the report as xlsx or csv, the format following the chosen file name. */
    private void saveReport() {
        // The file name carries the build's end time, or now when no build has finished.
        ZonedDateTime moment = runEnd != null ? runEnd : ZonedDateTime.now();
        FileChooser chooser = new FileChooser();
        chooser.setTitle(Translator.translate("ui.report.title"));
        FileChooser.ExtensionFilter xlsx = new FileChooser.ExtensionFilter(
                Translator.translate("ui.report.xlsx"), "*.xlsx");
        FileChooser.ExtensionFilter csv = new FileChooser.ExtensionFilter(
                Translator.translate("ui.report.csv"), "*.csv");
        chooser.getExtensionFilters().setAll(xlsx, csv);
        chooser.setSelectedExtensionFilter(xlsx);
        chooser.setInitialFileName(Report.fileName("DrasaRen", moment) + ".xlsx");
        // The user's Documents folder is offered first when it exists.
        Path documents = Path.of(System.getProperty("user.home"), "Documents");
        if (Files.isDirectory(documents)) {
            chooser.setInitialDirectory(documents.toFile());
        }
        File chosen = chooser.showSaveDialog(primaryStage);
        if (chosen == null) {
            return;
        }
        Path target = chosen.toPath();
        String name = target.getFileName().toString().toLowerCase(Locale.ROOT);
        // The check ignores case, so Report.CSV is kept as is, while a name without either
        // extension gets the selected filter's, for example report becomes report.csv with the CSV
        // filter.
        if (!name.endsWith(".xlsx") && !name.endsWith(".csv")) {
            // Without an extension the filter chooses the format.
            target = target.resolveSibling(target.getFileName()
                    + (chooser.getSelectedExtensionFilter() == csv ? ".csv" : ".xlsx"));
        }
        writeReport(target);
    }

    void writeReport(Path target) {
        // Errors are written to the log area instead of being thrown, so a failed save leaves the
        // window usable.
        try {
            buildReport().save(target);
            log.append(Translator.translate("ui.report.saved", target));
        } catch (IOException | RuntimeException failure) {
            log.append(Translator.translate("ui.report.failed", failure.getMessage()));
        }
    }

    /** Moves the chosen files to the trash off the UI thread and records the outcome. */
    private void startFree(List<SafeFile> selection) {
        // The library and the trash name are read on the UI thread before the task runs.
        Path library = libraryPath;
        String trash = trashLabel();
        nextStepButton.setDisable(true);
        runButton.setDisable(true);
        summaryLabel.setText(Translator.translate("ui.free.working", trash));
        startTimer();
        Task<FreeResult> freeTask = new Task<>() {
            @Override
            protected FreeResult call() {
                // The last argument is a stop check that always answers no, so a free-up run
                // cannot be cancelled.
                return createTrash().moveToTrash(selection, library,
                        MainApp.this::onProgress, () -> false);
            }
        };
        freeTask.setOnSucceeded(event -> {
            FreeResult result = freeTask.getValue();
            // One timestamp is used for the log section and the report rows, so both show the same
            // moment.
            ZonedDateTime when = ZonedDateTime.now();
            // A timestamped section in the log for this free-up run.
            log.append("");
            log.append(Translator.translate("log.free.header", when.format(Report.timeFormat)));
            for (Path moved : result.moved()) {
                log.append("  " + Translator.translate("log.free.moved", moved));
            }
            for (SkippedFile skipped : result.skipped()) {
                log.append("  " + Translator.translate("log.free.skipped", skipped.path(),
                        Translator.translate("free.skip." + skipped.reason())));
            }
            // For example, three moved and two skipped give the moved text followed by the skipped
            // count; nothing moved and nothing skipped gives the none text.
            String summary = result.moved().isEmpty() ? ""
                    : Translator.translate(result.moved().size() == 1 ? "ui.free.done.one" : "ui.free.done",
                    Translator.formatCount(result.moved().size()),
                    Translator.formatBytes(result.bytesFreed()), trash);
            if (!result.skipped().isEmpty()) {
                summary += (summary.isEmpty() ? "" : "  ")
                        + Translator.translate("ui.free.skipped", Translator.formatCount(result.skipped().size()));
            }
            if (summary.isEmpty()) {
                summary = Translator.translate("ui.free.none");
            }
            summaryLabel.setText(summary);
            log.append(summary);
            addReportRows(when, selection, result);
            // Moved files leave the candidate lists.
            Set<Path> movedFiles = new HashSet<>(result.moved());
            safeItems = safeItems.stream()
                    .filter(file -> !movedFiles.contains(file.path().toAbsolutePath().normalize()))
                    .collect(Collectors.toList());
            partialItems = partialItems.stream()
                    .filter(partial -> !movedFiles.contains(partial.path().toAbsolutePath().normalize()))
                    .collect(Collectors.toList());
            stopTimer();
            runButton.setDisable(false);
            updateNextButton();
            freeResultText = summarizeFree(result, trash);
            showDoneStep();
        });
        // A failed move returns to the build page with the candidate lists unchanged.
        freeTask.setOnFailed(event -> {
            AppLog.error(freeTask.getException());
            summaryLabel.setText(Translator.translate("ui.failed", freeTask.getException().getMessage()));
            stopTimer();
            runButton.setDisable(false);
            updateNextButton();
            goToStep(stepBuild);
        });
        Thread thread = new Thread(freeTask, "drasaren-free");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Builds the free-up page: files that are safe to move, kept files that may
     * move after confirmation, and files that stay.
     */
    private Node buildFreeReview(List<SafeFile> safe, List<PartialFile> partial,
                                 Path library, Consumer<List<SafeFile>> onRun) {
        String trash = trashLabel();
        List<SafeFile> safeShown = new ArrayList<>(safe);
        safeShown.sort(Comparator.comparing(file -> file.path().toString()));
        // Partial entries are grouped by reason, then by path.
        Comparator<PartialFile> partialOrder =
                Comparator.comparing(PartialFile::reason).thenComparing(p -> p.path().toString());
        List<PartialFile> keptShown = partial.stream()
                .filter(PartialFile::isKept).sorted(partialOrder).collect(Collectors.toList());
        List<PartialFile> stayShown = partial.stream()
                .filter(partialFile -> !partialFile.isKept()).sorted(partialOrder).collect(Collectors.toList());

        // Keyed by identity, so each entry object gets its own flag even if two entries are equal
        // by value.
        Map<Object, BooleanProperty> selected = new IdentityHashMap<>();
        List<Object> safeEntries = new ArrayList<>();
        List<Object> keptEntries = new ArrayList<>();
        List<Object> stayEntries = new ArrayList<>();
        copyCapped(safeEntries, safeShown);
        copyCapped(keptEntries, keptShown);
        copyCapped(stayEntries, stayShown);

        Label header = new Label();
        header.setId("freeHeader");
        header.setStyle("-fx-font-weight: bold;");
        header.setWrapText(true);

        Button movePartial = new Button(Translator.translate("ui.free.keptMove", trash));
        movePartial.setId("freeConfirm");
        movePartial.getStyleClass().add("primary");
        Button back = new Button(Translator.translate("ui.wiz.back"));
        back.setId("freeCancel");
        markSecondary(back);
        Button finish = new Button(Translator.translate("ui.wiz.finish"));
        finish.setId("freeFinish");
        markSecondary(finish);

        // Counts and adds up the checked entries on every flag change; negative sizes count as 0
        // in the total.
        Runnable update = () -> {
            // The header counts and sizes the checked entries.
            long number = 0;
            long size = 0;
            for (var entry : selected.entrySet()) {
                if (entry.getValue().get()) {
                    number++;
                    size += Math.max(0, entry.getKey() instanceof SafeFile s
                            ? s.size() : ((PartialFile) entry.getKey()).size());
                }
            }
            header.setText(Translator.translate(number == 1 ? "ui.free.header2.one" : "ui.free.header2",
                    Translator.formatCount(number), Translator.formatBytes(size), trash));
            // Move is disabled while nothing is checked.
            movePartial.setDisable(number == 0);
        };
        // Only safe and kept entries get flags, safe ones checked and kept ones unchecked; stay
        // entries get none, so their rows show no checkbox.
        for (List<Object> list : List.of(safeEntries, keptEntries)) {
            for (Object entry : list) {
                // The text line added by copyCapped is neither type and so gets no flag.
                if (entry instanceof SafeFile || entry instanceof PartialFile) {
                    BooleanProperty checked =
                            new SimpleBooleanProperty(entry instanceof SafeFile);
                    checked.addListener((obs, oldValue, newValue) -> update.run());
                    selected.put(entry, checked);
                }
            }
        }
        ListView<Object> safeView = buildItemList("freeList", safeEntries, selected);
        VBox safeColumn = headingBox("freeSafeHeading", Translator.translate("ui.free.groupSafe"));
        if (!safeShown.isEmpty()) {
            safeColumn.getChildren().add(wrappedLabel("freeBody",
                    Translator.translate("ui.free.body", library, trash)));
            CheckBox allBox = new CheckBox(Translator.translate("ui.free.all"));
            allBox.setId("freeAll");
            allBox.setSelected(true);
            // Sets only the safe entries' flags; the kept column has its own box.
            allBox.setOnAction(event -> {
                selected.forEach((entry, checked) -> {
                    if (entry instanceof SafeFile) {
                        checked.set(allBox.isSelected());
                    }
                });
            });
            safeColumn.getChildren().add(allBox);
        }
        safeColumn.getChildren().add(safeView);
        VBox.setVgrow(safeView, Priority.ALWAYS);

        ListView<Object> keptView = buildItemList("freePartialList", keptEntries, selected);
        VBox keptColumn = headingBox("freePartialHeading", Translator.translate("ui.free.groupPartial3"));
        if (!keptShown.isEmpty()) {
            keptColumn.getChildren().add(
                    wrappedLabel("keptPartial", Translator.translate("ui.free.keptPartial2", trash)));
            CheckBox allPartial = new CheckBox(Translator.translate("ui.free.all"));
            allPartial.setId("freePartialAll");
            // Sets the flags of the kept entries, including those beyond the listed cap only if
            // they are shown.
            allPartial.setOnAction(event -> {
                for (Object entry : keptEntries) {
                    BooleanProperty checked = selected.get(entry);
                    if (checked != null) {
                        checked.set(allPartial.isSelected());
                    }
                }
                keptView.refresh();
            });
            keptColumn.getChildren().add(allPartial);
        }
        keptColumn.getChildren().add(keptView);
        VBox.setVgrow(keptView, Priority.ALWAYS);

        ListView<Object> stayView = buildItemList("freeStayList", stayEntries, selected);
        VBox stayColumn = headingBox("freeStayHeading", Translator.translate("ui.free.groupStay"));
        if (!stayShown.isEmpty()) {
            stayColumn.getChildren().add(wrappedLabel("freeStayNote", Translator.translate("ui.free.stayNote")));
        }
        stayColumn.getChildren().add(stayView);
        VBox.setVgrow(stayView, Priority.ALWAYS);

        HBox columns = new HBox(smallGap, safeColumn, keptColumn, stayColumn);
        // The lists in the three columns start at the same height.
        alignSectionHeights(safeColumn, keptColumn, stayColumn);
        for (VBox column : List.of(safeColumn, keptColumn, stayColumn)) {
            HBox.setHgrow(column, Priority.ALWAYS);
            column.setMaxWidth(Double.MAX_VALUE);
            column.setMinWidth(220);
            // A preferred width of 0 with equal growth gives the three columns equal widths.
            column.setPrefWidth(0);
        }
        update.run();
        // No flags means nothing can be moved: the header explains why, Move is hidden and Finish
        // becomes the main button.
        if (selected.isEmpty()) {
            header.setText(partial.isEmpty() && safe.isEmpty()
                    ? Translator.translate("ui.free.nothing") : Translator.translate("ui.free.nothingToMove", trash));
            movePartial.setVisible(false);
            movePartial.setManaged(false);
            finish.getStyleClass().remove("secondary");
            finish.getStyleClass().add("primary");
        }
        movePartial.setOnAction(event -> {
            long keepCount = selected.entrySet().stream()
                    .filter(entry -> entry.getKey() instanceof PartialFile && entry.getValue().get())
                    .count();
            // Kept files need a separate confirmation; declining leaves the page unchanged.
            if (keepCount > 0 && !confirmKeep(primaryStage, keepCount, trash)) {
                return;
            }
            List<SafeFile> chosen = new ArrayList<>();
            // Safe entries come first, then kept ones converted with asSafeFile, all in the order
            // shown.
            for (List<Object> list : List.of(safeEntries, keptEntries)) {
                for (Object entry : list) {
                    BooleanProperty checked = selected.get(entry);
                    if (checked != null && checked.get()) {
                        chosen.add(entry instanceof SafeFile s ? s : ((PartialFile) entry).asSafeFile());
                    }
                }
            }
            // The columns lock while the files move.
            columns.setDisable(true);
            header.setText(Translator.translate("ui.free.working", trash));
            // A spinner marks the running move.
            ProgressIndicator indicator = new ProgressIndicator();
            indicator.setId("freeMoving");
            indicator.setPrefSize(20, 20);
            indicator.setMaxSize(20, 20);
            header.setGraphic(indicator);
            header.setGraphicTextGap(10);
            movePartial.setDisable(true);
            back.setDisable(true);
            finish.setDisable(true);
            // Hands the selection to startFree; this page is replaced the next time the step is
            // shown.
            onRun.accept(chosen);
        });
        back.setOnAction(event -> goToStep(stepBuild));
        // Finish skips the move and goes straight to the done page.
        finish.setOnAction(event -> showDoneStep());
        Region margin = new Region();
        HBox.setHgrow(margin, Priority.ALWAYS);
        HBox buttons = new HBox(smallGap, back, margin, movePartial, finish);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox root = new VBox(smallGap, header);
        root.getChildren().addAll(columns, buttons);
        VBox.setVgrow(columns, Priority.ALWAYS);
        return root;
    }

    private static Label wrappedLabel(String id, String text) {
        Label label = new Label(text);
        label.setId(id);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        // The minimum height follows the preferred height, so wrapped text is not cut off.
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    /**
     * Adds a top margin above each column's list, or above its shown all-checkbox,
     * so the lists start at the same height in every column.
     */
    private static void alignSectionHeights(VBox... sections) {
        List<DoubleBinding> heights = new ArrayList<>();
        List<Node> spacers = new ArrayList<>();
        for (VBox section : sections) {
            List<Node> children = section.getChildren();
            // Every child except the last, which is the list, counts toward the height above it.
            List<Node> earlier = new ArrayList<>(children.subList(0, children.size() - 1));
            List<Observable> sources = new ArrayList<>();
            for (Node child : earlier) {
                sources.add(child.layoutBoundsProperty());
                sources.add(child.managedProperty());
            }
            double spacing = section.getSpacing();
            // Recomputed whenever one of those children changes height or is shown or hidden; a
            // hidden child adds nothing.
            heights.add(Bindings.createDoubleBinding(() -> {
                double total = 0;
                for (Node child : earlier) {
                    if (child.isManaged()) {
                        total += child.getLayoutBounds().getHeight() + spacing;
                    }
                }
                return total;
            }, sources.toArray(Observable[]::new)));
            // A shown all-checkbox takes the margin, so it stays right above its list.
            Node anchor = children.size() > 1 ? children.get(children.size() - 2) : null;
            spacers.add(anchor instanceof CheckBox && anchor.isManaged()
                    ? anchor : children.get(children.size() - 1));
        }
        Runnable balance = () -> {
            double tallest = 0;
            for (DoubleBinding height : heights) {
                tallest = Math.max(tallest, height.get());
            }
            for (int i = 0; i < spacers.size(); i++) {
                // Each margin lifts a column to the tallest column. For example, sections
                // measuring 102 and 66 above their lists give the second a top margin of 36, the
                // first 0.
                double needed = Math.max(0, Math.round(tallest - heights.get(i).get()));
                Insets margin = VBox.getMargin(spacers.get(i));
                // Set only when it changes, which avoids needless layout passes.
                if (margin == null || margin.getTop() != needed) {
                    VBox.setMargin(spacers.get(i), new Insets(needed, 0, 0, 0));
                }
            }
        };
        heights.forEach(height -> height.addListener((obs, oldValue, newValue) -> balance.run()));
        balance.run();
    }

    private static VBox headingBox(String labelId, String title) {
        Label heading = new Label(title);
        heading.setId(labelId);
        heading.setStyle("-fx-font-weight: bold;");
        // Wrapped, so a long heading does not widen its column.
        heading.setWrapText(true);
        // The minimum height follows the preferred one, so a wrapped heading is not cut off.
        heading.setMinHeight(Region.USE_PREF_SIZE);
        return new VBox(8, heading);
    }

    /** A list whose entries show a checkbox bound to their selection flag. */
    private static ListView<Object> buildItemList(String id, List<Object> items,
                                                  Map<Object, BooleanProperty> selected) {
        // The list works on a copy of the given entries.
        ListView<Object> view = new ListView<>(FXCollections.observableArrayList(items));
        view.setId(id);
        view.setEditable(false);
        view.setPlaceholder(new Label(Translator.translate("ui.free.groupEmpty")));
        view.setPrefHeight(360);
        // Lets the column shrink below its widest entry.
        view.setMinWidth(0);
        view.setCellFactory(listView -> new SelectionCell(listView, selected));
        // Cells size their text to the list width, so they are rebuilt when it changes.
        view.widthProperty().addListener((obs, previous, newWidth) -> view.refresh());
        return view;
    }

    /** Copies at most maxListedRows entries, followed by a line saying how many more there are. */
    private static void copyCapped(List<Object> destination, List<?> source) {
        // For example, 2,500 entries add the first 2,000 and then a text line saying 500 more;
        // that line is a plain string, shown as text with no checkbox.
        for (int i = 0; i < source.size() && i < maxListedRows; i++) {
            destination.add(source.get(i));
        }
        if (source.size() > maxListedRows) {
            destination.add(Translator.translate("ui.free.keptMore",
                    Translator.formatCount(source.size() - maxListedRows)));
        }
    }

    /** Asks before kept files go to the trash; Cancel is the default. */
    private boolean confirmKeep(Stage owner, long count, String trash) {
        // A modal window of its own, owned by the main window, blocks input there until it closes.
        Stage dialog = new Stage();
        dialog.initOwner(owner);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(Translator.translate("ui.free.keptTitle"));
        Label text = new Label(count == 1
                ? Translator.translate("ui.free.keptConfirm.one", trash)
                : Translator.translate("ui.free.keptConfirm", Translator.formatCount(count), trash));
        text.setId("keptConfirmHeader");
        text.setStyle("-fx-font-weight: bold;");
        text.setWrapText(true);
        Button move = new Button(Translator.translate("ui.free.keptMove", trash));
        move.setId("keptConfirm");
        move.getStyleClass().add("primary");
        Button stay = new Button(Translator.translate("ui.cancel"));
        stay.setId("keptConfirmCancel");
        stay.setCancelButton(true);
        // Cancel is both the default and the cancel button, and has the focus first, so Enter and
        // Esc both keep the files.
        stay.setDefaultButton(true);
        // Stays false unless Move was pressed, so closing the window also counts as keeping the
        // files.
        boolean[] confirmed = {false};
        move.setOnAction(event -> {
            confirmed[0] = true;
            dialog.close();
        });
        stay.setOnAction(event -> dialog.close());
        HBox buttons = new HBox(smallGap, move, stay);
        buttons.setAlignment(Pos.CENTER);
        VBox root = new VBox(mediumGap, text, buttons);
        root.setPadding(new Insets(22));
        root.setPrefWidth(520);
        Scene scene = new Scene(root);
        // The owner's stylesheets are copied so the dialog looks like the main window.
        if (owner.getScene() != null) {
            scene.getStylesheets().addAll(owner.getScene().getStylesheets());
        }
        dialog.setScene(scene);
        stay.requestFocus();
        dialog.showAndWait();
        return confirmed[0];
    }

    private void startTimer() {
        startNanos = System.nanoTime();
        // A fresh start clears the detail of the previous run and shows the time at once, rather
        // than after the first tick.
        activityDetail = "";
        progressSpinner.setVisible(true);
        progressSpinner.setManaged(true);
        activityLabel.setVisible(true);
        activityLabel.setManaged(true);
        refreshElapsed();
        if (elapsedTimeline == null) {
            // Ticks once a second while work runs.
            elapsedTimeline = new Timeline(
                    new KeyFrame(Duration.seconds(1), event -> refreshElapsed()));
            elapsedTimeline.setCycleCount(Timeline.INDEFINITE);
        }
        // Restarts the one-second ticks from now.
        elapsedTimeline.playFromStart();
    }

    private void stopTimer() {
        if (elapsedTimeline != null) {
            elapsedTimeline.stop();
        }
        progressSpinner.setVisible(false);
        progressSpinner.setManaged(false);
        activityLabel.setVisible(false);
        activityLabel.setManaged(false);
        // Clearing the text leaves no stale line for the next run's first moment.
        activityLabel.setText("");
    }

    /** Any thread may report the current work detail; the refresh runs on the UI thread. */
    private void onProgress(String detail) {
        // Several quick reports may queue several refreshes, but each reads the latest detail, so
        // the newest is what shows.
        activityDetail = detail;
        Platform.runLater(this::refreshElapsed);
    }

    private void refreshElapsed() {
        // A refresh queued before stopTimer does nothing once the line is hidden.
        if (!activityLabel.isVisible()) {
            return;
        }
        String detail = activityDetail;
        activityLabel.setText(detail.isEmpty() ? formatElapsed() : formatElapsed() + "  ·  " + detail);
    }

    private String formatElapsed() {
        // Whole seconds since startTimer, never below 0; 75 seconds read 1:15 and 3,725 seconds
        // read 1:02:05.
        long seconds = Math.max(0, (System.nanoTime() - startNanos) / 1_000_000_000L);
        String clock = seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
        return Translator.translate("ui.elapsed", clock);
    }

    private void setCancelVisible(boolean visible) {
        cancelButton.setVisible(visible);
        cancelButton.setManaged(visible);
        if (visible) {
            // Enabled again because the cancel handler disabled it during the previous build.
            cancelButton.setDisable(false);
        }
    }

    private void refreshLicenseStatus() {
        boolean licensed;
        // A key for another product or for an older version counts as no license,
        // with a message that names the reason.
        if (license != null && !license.matchesProduct(product.code())) {
            licenseStatusLabel.setText(Translator.translate("ui.license.wrongProduct", product.displayName()));
            license = null;
        } else if (license != null && license.versionFor(product) < minLicenseVersion) {
            licenseStatusLabel.setText(Translator.translate("ui.license.oldVersion",
                    license.versionFor(product), minLicenseVersion));
            license = null;
        }
        licensed = license != null;
        if (licensed) {
            licenseStatusLabel.setText(Translator.translate("ui.license.licensed", license.holder()));
        } else if (licenseStatusLabel.getText().isEmpty()) {
            licenseStatusLabel.setText(Translator.translate("ui.license.trial", Translator.formatCount(trialLimit)));
        }
        // The title names the license holder only when licensed.
        if (primaryStage != null) {
            primaryStage.setTitle(licensed
                    ? "DrasaRen " + version + "  —  "
                    + Translator.translate("ui.title.licensed", license.holder())
                    : "DrasaRen " + version);
        }
        if (licenseBar != null) {
            // The license bar is hidden for a licensed copy.
            licenseBar.setVisible(!licensed);
            licenseBar.setManaged(!licensed);
        }
    }

    /**
     * Checks for a newer version off the UI thread, so an unreachable server
     * does not freeze the window. A failure is reported as such.
     */
    private void checkForUpdates() {
        // Disabled while a check runs, so repeated clicks do not start parallel checks.
        checkUpdatesLink.setDisable(true);
        checkUpdatesLink.setText(Translator.translate("ui.update.checking"));
        Task<UpdateInfo> check = new Task<>() {
            @Override
            protected UpdateInfo call() throws Exception {
                return new UpdateChecker(updateUrl).check();
            }
        };
        check.setOnSucceeded(event -> {
            resetUpdateButton();
            // A successful check also rereads the stored license, which may now be cancelled.
            reloadLicense();
            UpdateInfo info = check.getValue();
            boolean available = UpdateChecker.isNewer(info.version(), version);
            String message = available
                    ? Translator.translate("ui.update.available", info.version(), version)
                    : Translator.translate("ui.update.latest", version);
            // Only a plain https address is ever opened by the button.
            showUpdateResult(message, available ? info.url() : null);
        });
        check.setOnFailed(event -> {
            AppLog.error(check.getException());
            resetUpdateButton();
            showUpdateResult(Translator.translate("ui.update.failed"), null);
        });
        Thread thread = new Thread(check, "drasaren-update-check");
        thread.setDaemon(true);
        thread.start();
    }

    private void resetUpdateButton() {
        checkUpdatesLink.setDisable(false);
        checkUpdatesLink.setText(Translator.translate("ui.update.check"));
        checkUpdatesLink.setVisited(false);
    }

    /** Re-reads the stored license and falls back to trial if the key was cancelled. */
    private void reloadLicense() {
        // A new manager reads the stored license state again; the license falls back to trial only
        // when it was active and the key is now cancelled.
        licenseManager = new LicenseManager();
        if (license != null && licenseManager.current() == null && licenseManager.isCancelled()) {
            license = null;
            licenseStatusLabel.setText(Translator.translate("ui.license.cancelled",
                    Translator.formatCount(trialLimit)));
            refreshLicenseStatus();
        }
    }

    private void showUpdateResult(String message, String url) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(primaryStage);
        dialog.setTitle(Translator.translate("ui.update.check"));
        dialog.getDialogPane().setId("updateResult");
        Label text = new Label(message);
        text.setId("updateText");
        text.setWrapText(true);
        text.setMaxWidth(420);
        dialog.getDialogPane().setContent(text);
        ButtonType close = new ButtonType(Translator.translate("ui.update.close"), ButtonBar.ButtonData.CANCEL_CLOSE);
        // A Get button appears only for an address starting with https; with it the dialog waits
        // for the answer, otherwise it is shown without blocking.
        if (url != null && url.startsWith("https://")) {
            ButtonType get = new ButtonType(Translator.translate("ui.update.get"), ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(get, close);
            dialog.getDialogPane().lookupButton(get).setId("updateGet");
            dialog.getDialogPane().lookupButton(close).setId("updateClose");
            dialog.setResultConverter(button -> button);
            dialog.showAndWait().filter(button -> button == get).ifPresent(button -> {
                try {
                    getHostServices().showDocument(url);
                } catch (Exception ignored) {
                }
            });
        } else {
            dialog.getDialogPane().getButtonTypes().add(close);
            dialog.getDialogPane().lookupButton(close).setId("updateClose");
            dialog.show();
        }
    }

    /**
     * Translates a dialog's standard OK and Cancel buttons, into the given
     * language or, for null, the current one.
     */
    private static void localizeDialog(Dialog<?> dialog, String code) {
        for (ButtonType button : dialog.getDialogPane().getButtonTypes()) {
            // Only the built-in OK and Cancel types are relabelled; custom button types keep their
            // own texts.
            String key = button == ButtonType.OK ? "ui.ok"
                    : button == ButtonType.CANCEL ? "ui.cancel" : null;
            if (key != null && dialog.getDialogPane().lookupButton(button) instanceof Button handle) {
                handle.setText(code == null ? Translator.translate(key) : Language.translateIn(code, key));
            }
        }
    }

    /** Asks for a license key, checks it before the dialog closes, and activates it. */
    private void enterLicense() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(Translator.translate("ui.license.dialogTitle"));
        dialog.setHeaderText(Translator.translate("ui.license.dialogHeader"));
        dialog.setContentText(Translator.translate("ui.license.dialogLabel"));
        localizeDialog(dialog, null);
        TextField field = dialog.getEditor();
        field.setId("licenseField");
        field.setPrefColumnCount(40);
        // The formatter filters every edit, including pastes.
        field.setTextFormatter(new TextFormatter<>(MainApp::filterLicenseInput));
        // A rejected key keeps the dialog open and explains why.
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog closes, and consuming the event keeps it open while
        // the problem is shown.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            String problem = validateLicense(field.getText());
            if (problem != null) {
                event.consume();
                showLicenseError(dialog, problem);
                field.requestFocus();
                field.selectAll();
            }
        });
        dialog.showAndWait().ifPresent(key -> {
            try {
                // A key rejected here, after passing the checks, is reported in the summary line.
                licenseManager.activate(key);
                license = licenseManager.current();
                licenseStatusLabel.setText("");
                refreshLicenseStatus();
                summaryLabel.setText(Translator.translate("ui.license.accepted"));
                // Continues a build that stopped at the trial cap, if one is waiting.
                resumeAfterLicense();
            } catch (Exception failure) {
                summaryLabel.setText(Translator.translate("ui.license.rejected", failure.getMessage()));
            }
        });
    }

    /** Keeps only key characters and caps the field at maxLicenseLength characters. */
    static TextFormatter.Change filterLicenseInput(TextFormatter.Change change) {
        String inserted = change.getText();
        // Characters outside letters, digits and . _ = - are dropped, so pasted spaces and line
        // breaks vanish.
        String filtered = inserted.replaceAll("[^A-Za-z0-9._=-]", "");
        int controlLength = change.getControlText().length();
        int replacedLength = change.getRangeEnd() - change.getRangeStart();
        // Room left once the replaced text is taken out. For example, a field of 998 characters
        // with nothing selected leaves 2, so a 5-character paste keeps its first 2.
        int allowed = maxLicenseLength - (controlLength - replacedLength);
        if (filtered.length() > allowed) {
            filtered = filtered.substring(0, Math.max(0, allowed));
        }
        if (!filtered.equals(inserted)) {
            // The caret and anchor move back by the number of characters removed, but not before
            // the start of the edit; pasting AB CD inserts ABCD and moves them back by one.
            int delta = filtered.length() - inserted.length();
            change.setText(filtered);
            change.setCaretPosition(Math.max(change.getRangeStart(), change.getCaretPosition() + delta));
            change.setAnchor(Math.max(change.getRangeStart(), change.getAnchor() + delta));
        }
        return change;
    }

    /** Returns why a key cannot be used, or null when it is acceptable. */
    String validateLicense(String input) {
        // Leading and trailing spaces do not count, so a key of only spaces is empty.
        String key = input == null ? "" : input.strip();
        if (key.isEmpty()) {
            return Translator.translate("ui.license.err.empty");
        }
        License result;
        try {
            result = licenseManager.check(key);
        } catch (RuntimeException rejected) {
            // A revoked key gets its own message.
            return Translator.translate(String.valueOf(rejected.getMessage()).contains("revoked")
                    ? "ui.license.err.cancelled" : "ui.license.err.invalid");
        }
        if (!result.matchesProduct(product.code())) {
            return Translator.translate("ui.license.err.wrongProduct", product.displayName());
        }
        // The same product and version rules as refreshLicenseStatus, so a key accepted here is
        // not dropped right after activation.
        if (result.versionFor(product) < minLicenseVersion) {
            return Translator.translate("ui.license.err.oldVersion",
                    result.versionFor(product), minLicenseVersion);
        }
        return null;
    }

    /** Shows why an entered key was refused, above the key dialog. */
    private static void showLicenseError(Dialog<?> input, String problem) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        // Owned by the key dialog's window, so the alert shows above it.
        alert.initOwner(input.getDialogPane().getScene().getWindow());
        alert.setTitle(Translator.translate("ui.license.err.title"));
        alert.setHeaderText(Translator.translate("ui.license.err.title"));
        alert.setContentText(problem);
        alert.getDialogPane().setId("licenseProblem");
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        localizeDialog(alert, null);
        alert.showAndWait();
    }

    /** Opens a new e-mail in the default mail program. */
    private void mailTo(String address, String subject) {
        try {
            // Failures to open a mail program are ignored.
            getHostServices().showDocument("mailto:" + address + "?subject=" + subject);
        } catch (Exception ignored) {
        }
    }

    private static VBox card(Node... children) {
        VBox box = new VBox(10, children);
        // Every card shares the card style and the medium padding.
        box.setPadding(new Insets(mediumGap));
        box.getStyleClass().add("card");
        return box;
    }

    private static Label kickerLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("kicker");
        return label;
    }

    private Label addTaglineLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("tagline");
        // Registered for relayout; only labels added before buildUi's tagline loop get their width
        // binding.
        taglineLabels.add(label);
        return label;
    }

    public static void main(String[] args) {
        launch(args);
    }

    /** Explains why the chosen library folder cannot be used. */
    private void showBlockedFolder(Path target, FolderProblem problem) {
        // The kind and detail go to the application log, while the dialog shows the explained
        // text.
        AppLog.warn("folder not usable: " + target + "  ("
                + problem.kind() + ": " + problem.detail() + ")");
        Stage dialog = new Stage();
        dialog.initOwner(primaryStage);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(Translator.translate("ui.blocked.title"));
        Label header = new Label(Translator.translate("ui.blocked.header"));
        header.setStyle("-fx-font-weight: bold;");
        header.setWrapText(true);
        Label chosen = new Label(ErrorText.describePath(target.toString()));
        chosen.setWrapText(true);
        Label detail = new Label(ErrorText.explain(problem));
        detail.setWrapText(true);
        Button ok = new Button(Translator.translate("ui.close"));
        ok.setId("blockedClose");
        ok.getStyleClass().add("primary");
        ok.setDefaultButton(true);
        ok.setOnAction(event -> dialog.close());
        HBox buttons = new HBox(smallGap, ok);
        buttons.setAlignment(Pos.CENTER);
        VBox root = new VBox(smallGap, header, chosen, detail, buttons);
        root.setPadding(new Insets(22));
        root.setPrefWidth(520);
        Scene scene = new Scene(root);
        dialog.setScene(scene);
        // The main window's stylesheets are copied so the dialog matches it.
        if (primaryStage != null && primaryStage.getScene() != null) {
            scene.getStylesheets().setAll(primaryStage.getScene().getStylesheets());
        }
        dialog.showAndWait();
    }

    /** The text for the done page: what was moved, and up to eight skipped files with their reasons. */
    private static String summarizeFree(FreeResult result, String trash) {
        StringBuilder text = new StringBuilder();
        int moved = result.moved().size();
        if (moved > 0) {
            text.append(Translator.translate(moved == 1 ? "ui.free.done.one" : "ui.free.done",
                    Translator.formatCount(moved), Translator.formatBytes(result.bytesFreed()), trash));
        }
        int skipped = result.skipped().size();
        if (skipped > 0) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            // With nothing moved, the list gets its own heading instead of the skipped count.
            text.append(moved == 0 ? Translator.translate("ui.free.noneList")
                    : Translator.translate(skipped == 1 ? "ui.free.skippedList.one" : "ui.free.skippedList",
                    Translator.formatCount(skipped)));
            int listed = 0;
            for (SkippedFile file : result.skipped()) {
                // At most eight files are listed; with 12 skipped, eight bullets follow and then a
                // line saying 4 more.
                if (listed == 8) {
                    text.append("\n")
                            .append(Translator.translate("ui.free.keptMore", Translator.formatCount(skipped - listed)));
                    break;
                }
                text.append("\n• ").append(file.path().getFileName()).append(" — ")
                        .append(Translator.translate("free.skip." + file.reason()));
                listed++;
            }
        }
        // Nothing moved and nothing skipped gives the none text.
        return text.length() == 0 ? Translator.translate("ui.free.none") : text.toString();
    }

    /** The free-up candidates after screening: movable files, and the rest with their reasons. */
    private record ScreenResult(List<SafeFile> kept, List<PartialFile> partial) {
    }

    /** A list cell showing an entry's name, reason or size and folder, with a checkbox bound to its selection flag. */
    private static final class SelectionCell extends ListCell<Object> {
        /**
         * The checkbox column width, also used for the empty marker, so rows with and without a
         * checkbox line up.
         */
        private static final double checkColumnWidth = 26;

        private final ListView<Object> listView;
        private final Map<Object, BooleanProperty> selections;
        /**
         * The flag this reused cell is bound to; it is unbound on the next update so two entries
         * never share one checkbox.
         */
        private BooleanProperty boundProperty;
        private final CheckBox checkBox = new CheckBox();

        SelectionCell(ListView<Object> list, Map<Object, BooleanProperty> flags) {
            listView = list;
            selections = flags;
            checkBox.setMinWidth(checkColumnWidth);
            checkBox.setPrefWidth(checkColumnWidth);
            // Keeps the cell from widening its column.
            setPrefWidth(0);
        }

        @Override
        protected void updateItem(Object entry, boolean empty) {
            super.updateItem(entry, empty);
            if (boundProperty != null) {
                checkBox.selectedProperty().unbindBidirectional(boundProperty);
                boundProperty = null;
            }
            // Reset what the previous item may have left on this reused cell.
            checkBox.getStyleClass().remove("kept-tick");
            setText(null);
            setDisable(false);
            setMouseTransparent(false);
            if (empty || entry == null) {
                setGraphic(null);
                return;
            }
            // Wrap width from the list's width, with a fallback before the list is laid out.
            double available = Math.max(120, (listView.getWidth() > 0 ? listView.getWidth() : 656) - 40);
            // Plain text entries, such as the more-entries line, show as a wrapped label with no
            // checkbox.
            if (!(entry instanceof PartialFile) && !(entry instanceof SafeFile)) {
                Label text = new Label(String.valueOf(entry));
                text.setWrapText(true);
                text.setMaxWidth(available);
                setGraphic(text);
                return;
            }
            Path filePath = entry instanceof PartialFile partial
                    ? partial.path() : ((SafeFile) entry).path();
            String description = entry instanceof PartialFile partial
                    ? partial.reason() : Translator.formatBytes(((SafeFile) entry).size());
            // Long names wrap.
            Label name = new Label(filePath.getFileName() == null
                    ? filePath.toString() : filePath.getFileName().toString());
            name.setStyle("-fx-font-weight: bold;");
            Label reason = new Label(description);
            Path folder = filePath.getParent();
            Label path = new Label(folder == null ? "" : folder.toString());
            path.getStyleClass().add("tagline");
            path.setStyle("-fx-font-size: 11px;");
            // Subtracts the checkbox column and the row's 6-pixel gap, so 460 available leaves 428
            // for the text.
            double textWidth = available - checkColumnWidth - 6;
            for (Label shown : new Label[]{name, reason, path}) {
                shown.setWrapText(true);
                shown.setMaxWidth(textWidth);
                shown.setPrefWidth(textWidth);
                shown.setMinHeight(Region.USE_PREF_SIZE);
            }
            VBox text = new VBox(2, name, reason, path);
            text.setMaxWidth(textWidth);
            // Rows without a checkbox keep the same column width.
            Region marker;
            // Stay entries have no flag and get an empty region of the same width.
            BooleanProperty selection = selections.get(entry);
            if (selection != null) {
                if (entry instanceof PartialFile) {
                    // Kept entries get the kept-tick style, which the reset at the top removes
                    // again for the next item.
                    checkBox.getStyleClass().add("kept-tick");
                }
                // Two-way, so ticking the box updates the page's flag and the all-boxes update the
                // box.
                checkBox.selectedProperty().bindBidirectional(selection);
                boundProperty = selection;
                marker = new VBox(checkBox);
            } else {
                marker = new Region();
            }
            marker.setMinWidth(checkColumnWidth);
            marker.setPrefWidth(checkColumnWidth);
            marker.setMaxWidth(checkColumnWidth);
            HBox row = new HBox(6, marker, text);
            row.setAlignment(Pos.TOP_LEFT);
            row.setMaxWidth(available);
            row.setPrefWidth(available);
            setGraphic(row);
        }

    }
}
