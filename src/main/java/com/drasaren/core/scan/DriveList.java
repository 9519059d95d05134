package com.drasaren.core.scan;

import java.io.File;
import java.util.List;

/** The drive roots to offer as sources. */
public final class DriveList {

    private DriveList() {
    }

    public static List<File> roots() {
        return List.of(File.listRoots());
    }
}
