package com.drasaren.core.license;

import com.drasaren.core.DataFolder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The stored licence key and the check every key must pass.
 *
 * <p>A key is {@code payload.signature}, both base64url. The payload is UTF-8 text
 * {@code id|holder|code:version,code:version}, for example {@code k42|Ada Lovelace|contactattic:2}.
 * The signature is the maker's Ed25519 signature over the payload bytes. A key whose id is on the
 * cancelled list (file {@value #cancelledFile} in the data folder, one id a line, written by
 * UpdateChecker) is refused as revoked before its signature is looked at.
 *
 * <p>The stored key lives in file {@value #keyFile} in the data folder. Both files are read once,
 * when the manager is made.
 */
public final class LicenseManager {

    /** What a key that passed the check grants. */
    public record License(String id, String holder, Map<String, Integer> products) {

        public boolean matchesProduct(String code) {
            return products.containsKey(code);
        }

        /** The product's version in the key, or 0 when the key does not cover it. */
        public int versionFor(Product product) {
            return products.getOrDefault(product.code(), 0);
        }
    }

    static final String keyFile = "license.key";
    static final String cancelledFile = "cancelled-keys";

    /**
     * The maker's Ed25519 public key, X.509-encoded and base64. It is not part of this project, so
     * it stays empty and every key is refused as invalid.
     */
    private static final String makerKey = "";

    private final Set<String> cancelledIds;
    private final boolean storedCancelled;
    private License current;

    /** Reads the stored key and the cancelled ids from the data folder. */
    public LicenseManager() {
        cancelledIds = readLines(cancelledPath()).stream()
                .map(String::strip)
                .filter(id -> !id.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
        String stored = String.join("", readLines(DataFolder.get().resolve(keyFile))).strip();
        License parsed = null;
        try {
            parsed = parse(stored);
        } catch (RuntimeException malformed) {
            // A missing or malformed stored key is simply no key.
        }
        storedCancelled = parsed != null && cancelledIds.contains(parsed.id());
        try {
            current = check(stored);
        } catch (RuntimeException refused) {
            current = null;
        }
    }

    /** Where UpdateChecker records the cancelled ids. */
    static Path cancelledPath() {
        return DataFolder.get().resolve(cancelledFile);
    }

    /** The stored key's licence when it passes the check, else null. */
    public License current() {
        return current;
    }

    /** True when the stored key's id is on the cancelled list. */
    public boolean isCancelled() {
        return storedCancelled;
    }

    /**
     * Returns the key's licence, or throws a RuntimeException: its message contains "revoked" for
     * a cancelled key and not for any other refusal.
     */
    public License check(String key) {
        String trimmed = key.strip();
        License license = parse(trimmed);
        // Checked before the signature, so a cancelled key is told apart from a forged one.
        if (cancelledIds.contains(license.id())) {
            throw new IllegalArgumentException("licence key revoked: " + license.id());
        }
        // parse has already made sure there are exactly two non-empty parts.
        String[] parts = trimmed.split("\\.");
        if (!verify(decode(parts[0]), decode(parts[1]))) {
            throw invalid();
        }
        return license;
    }

    /** Checks the key, then stores it as the current one. */
    public void activate(String key) {
        License license = check(key);
        try {
            Files.createDirectories(DataFolder.get());
            Files.writeString(DataFolder.get().resolve(keyFile), key.strip() + "\n");
        } catch (IOException failure) {
            throw new UncheckedIOException(String.valueOf(failure.getMessage()), failure);
        }
        current = license;
    }

    /** Decodes the payload of {@code payload.signature}; anything malformed is invalid. */
    private static License parse(String key) {
        String[] parts = key.split("\\.", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw invalid();
        }
        String payload = new String(decode(parts[0]), StandardCharsets.UTF_8);
        int first = payload.indexOf('|');
        int last = payload.lastIndexOf('|');
        if (first <= 0 || last == first) {
            throw invalid();
        }
        Map<String, Integer> products = new HashMap<>();
        for (String entry : payload.substring(last + 1).split(",", -1)) {
            String[] codeVersion = entry.split(":", -1);
            if (codeVersion.length != 2 || codeVersion[0].isEmpty()
                    || !codeVersion[1].matches("\\d{1,9}")) {
                throw invalid();
            }
            products.put(codeVersion[0], Integer.parseInt(codeVersion[1]));
        }
        return new License(payload.substring(0, first), payload.substring(first + 1, last),
                Map.copyOf(products));
    }

    private static byte[] decode(String base64url) {
        try {
            return Base64.getUrlDecoder().decode(base64url);
        } catch (IllegalArgumentException malformed) {
            throw invalid();
        }
    }

    /** True only when the maker's public key is present and signed these bytes. */
    private static boolean verify(byte[] payload, byte[] signature) {
        if (makerKey.isEmpty()) {
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(makerKey)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (GeneralSecurityException failure) {
            return false;
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid licence key");
    }

    /** The file's lines, or none when it is missing or unreadable. */
    private static List<String> readLines(Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException missing) {
            // A missing or unreadable file means nothing stored; the app then runs as a trial.
            return List.of();
        }
    }
}
