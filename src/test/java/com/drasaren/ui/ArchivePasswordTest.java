/*
 * Checks how an Archiver asks for the passwords of encrypted zip archives when its prompt is wired
 * through ask to a PasswordVault. Each test queues the dialog's answers in script and builds a
 * library from archives made by locked. It then checks which prompts were shown, as recorded in
 * asked, and which archives were left partial. Before each test, user.home and attic.stateDir
 * point into the temp folder, and afterwards the saved properties are put back.
 */
package com.drasaren.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.drasaren.core.archive.Archiver;
import com.drasaren.core.i18n.Translator;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/** A vault that kept handing back a wrong password would ask forever: the timeout ends that. */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ArchivePasswordTest {

    /** One scripted answer of the password dialog; password null is Skip. */
    private record Answer(String password, boolean forAll) {
    }

    @TempDir
    Path temp;
    /**
     * The clone is taken when the test instance is created, before isolate changes any property,
     * so restore puts back the properties exactly as they were.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private final PasswordVault vault = new PasswordVault();
    /**
     * Answers are consumed in order by ask, and remove throws once the queue is empty, so a prompt
     * the test did not expect fails the build.
     */
    private final Deque<Answer> script = new ArrayDeque<>();
    /**
     * Each prompt actually shown, as the archive's file name with " again" appended when the
     * previous password was wrong.
     */
    private final List<String> asked = new ArrayList<>();

    @BeforeEach
    void isolate() {
        System.setProperty("user.home", temp.resolve("home").toString());
        System.setProperty("attic.stateDir", temp.resolve("state").toString());
    }

    @AfterEach
    void restore() {
        System.setProperties(saved);
    }

    /** Mirrors MainApp.askArchivePassword, with the dialog's answers taken from the script. */
    private char[] ask(Path archive, boolean wrongBefore) {
        // A remembered entry answers without a dialog. In the second test it answers bob and cyd's
        // first try from ann's for-all answer, but returns nothing once cyd's try failed.
        PasswordVault.Entry saved = vault.lookup(archive, wrongBefore);
        if (saved != null) {
            return saved.password;
        }
        asked.add(archive.getFileName() + (wrongBefore ? " again" : ""));
        Answer answer = script.remove();
        // A null answer stands for Skip and is passed on as null.
        char[] password = answer.password() == null ? null : answer.password().toCharArray();
        vault.remember(archive, password, answer.forAll());
        return password;
    }

    /**
     * Writes name.zip holding one vCard entry, name.vcf, encrypted with the given password and
     * method, so each test can mix ZIP_STANDARD and AES archives.
     */
    private Path locked(String name, String password, EncryptionMethod method) throws IOException {
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(method);
        parameters.setFileNameInZip(name + ".vcf");
        Path archive = temp.resolve(name + ".zip");
        try (ZipFile zip = new ZipFile(archive.toFile(), password.toCharArray())) {
            String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nEND:VCARD\r\n";
            zip.addStream(new ByteArrayInputStream(card.getBytes(UTF_8)), parameters);
        }
        return archive;
    }

    private Archiver build(Path... sources) {
        Archiver archiver = new Archiver();
        archiver.setPasswordPrompt(this::ask);
        Archiver.ArchiveResult result = archiver.run(List.of(sources), temp.resolve("library"), line -> { }, 100);
        // Every source not left partial must count as added. In the second test that is 3 sources
        // minus cyd, so 2.
        assertEquals(sources.length - archiver.partialFiles().size(), result.added());
        return archiver;
    }

    @Test
    void wrongPasswordIsAskedAgainAndTheRightOneAdds() throws IOException {
        // The first answer is wrong and the second is right, and neither is kept for all archives.
        script.addAll(List.of(new Answer("bad", false), new Answer("secret", false)));
        Archiver archiver = build(locked("ann", "secret", EncryptionMethod.ZIP_STANDARD));
        assertEquals(List.of("ann.zip", "ann.zip again"), asked);
        assertEquals(1, archiver.safeFiles().size());
    }

    @Test
    void passwordForAllIsNotReusedWhereWrongAndSkipLeavesTheArchiveStaying() throws IOException {
        // Ann's answer is kept for all archives, and the one later prompt is answered with Skip.
        script.addAll(List.of(new Answer("secret", true), new Answer(null, false)));
        Archiver archiver = build(locked("ann", "secret", EncryptionMethod.AES),
                locked("bob", "secret", EncryptionMethod.ZIP_STANDARD), locked("cyd", "other", EncryptionMethod.AES));
        // Bob opens with the remembered password without a prompt. Cyd is first tried with it and
        // fails, so its only prompt is the retry, which is skipped.
        assertEquals(List.of("ann.zip", "cyd.zip again"), asked);
        assertEquals(List.of("cyd.zip: " + Translator.translate("free.stay.password")), archiver.partialFiles().stream()
                .map(file -> file.path().getFileName() + ": " + file.reason()).toList());
    }
}
