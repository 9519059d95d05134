package com.drasaren.core.cleanup;

import java.nio.file.Path;

/** A source file whose contacts the library now holds entirely, and nothing else. */
public record SafeFile(Path path, long size) {
}
