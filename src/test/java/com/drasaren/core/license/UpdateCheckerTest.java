/*
 * Checks the update checker against a local HTTP server: version comparison, parsing of the served
 * update file, the cancelled ids it carries revoking a stored license key, and failures. Setup
 * points home at a temp folder, so DataFolder and the key file live there, and serves one good and
 * one broken body; restore stops the server and puts home back. key() builds keys in the
 * signed-key shape, and refusal() returns the message a license check throws.
 */
package com.drasaren.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasaren.core.DataFolder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class UpdateCheckerTest {

    @TempDir
    Path home;
    private String savedHome;
    private HttpServer server;

    @BeforeEach
    void useTempHome() throws Exception {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Port 0 picks a free port; address() reads it back for each URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/update.txt", "# stand-in\nversion=9.9.9\nurl=https://downloads.example/a.zip\n"
                + "cancelled=gone-1, gone-2\n");
        serve("/broken.txt", "url=https://downloads.example/a.zip\n");
        server.start();
    }

    @AfterEach
    void restore() {
        server.stop(0);
        System.setProperty("user.home", savedHome);
    }

    /**
     * Parts compare as numbers, so 1.10 beats 1.9; missing parts count as zero, as 1.0 against 1
     * shows; a release is not newer than its own SNAPSHOT, but a higher SNAPSHOT beats a lower
     * release.
     */
    @ParameterizedTest
    @CsvSource({
        "1.10, 1.9, true",
        "1.9, 1.10, false",
        "1.0.1, 1, true",
        "1.0, 1, false",
        "0.0.1, 0.0.1-SNAPSHOT, false",
        "0.0.2-SNAPSHOT, 0.0.1, true",
        "2, 1.99.99, true",
    })
    void isNewerComparesNumbersPartByPart(String candidate, String current, boolean newer) {
        assertEquals(newer, UpdateChecker.isNewer(candidate, current));
    }

    @Test
    void checkReturnsTheOfferAndItsCancelledIdsRevokeKeys() throws Exception {
        // The payload's first field is an id in the served cancelled list.
        String cancelled = key("gone-2|Ada|contactattic:2");
        Path keyFile = DataFolder.get().resolve(LicenseManager.keyFile);
        Files.createDirectories(keyFile.getParent());
        Files.writeString(keyFile, cancelled);
        // Before any check the stored key is not cancelled, since the cancelled ids arrive only
        // with the update file.
        assertFalse(new LicenseManager().isCancelled());

        assertEquals(new UpdateChecker.UpdateInfo("9.9.9", "https://downloads.example/a.zip"),
                new UpdateChecker(address("/update.txt")).check());

        // A fresh manager sees the cancellation, so the ids outlive the checker that fetched them.
        LicenseManager manager = new LicenseManager();
        assertTrue(manager.isCancelled());
        assertNull(manager.current());
        // Refused as revoked before the signature, which cannot be checked without the maker's key.
        assertTrue(refusal(manager, cancelled).contains("revoked"));
        // A well-formed but unsigned key, and malformed ones, are invalid.
        for (String madeUp : new String[] {key("k1|Bob|contactattic:2"), "not-a-key", cancelled + ".x"}) {
            assertFalse(refusal(manager, madeUp).contains("revoked"), madeUp);
        }
    }

    @Test
    void checkThrowsOnErrorAnswersAndWhenTheServerIsGone() {
        // Three failures: a path with no context, a body without a version, and a stopped server.
        assertThrows(Exception.class, () -> new UpdateChecker(address("/missing.txt")).check());
        assertThrows(Exception.class, () -> new UpdateChecker(address("/broken.txt")).check());
        String url = address("/update.txt");
        server.stop(0);
        assertThrows(Exception.class, () -> new UpdateChecker(url).check());
    }

    private static String refusal(LicenseManager manager, String key) {
        return assertThrows(RuntimeException.class, () -> manager.check(key)).getMessage();
    }

    private static String key(String payload) {
        // Payload in URL-safe Base64 without padding, then a dot and one fixed signature part, the
        // same for every key built here.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    private String address(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(String path, String body) {
        // Each context answers status 200 with its whole body, its length sent up front.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
