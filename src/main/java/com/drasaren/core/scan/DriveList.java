package com.drasaren.core.scan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drive roots to offer as sources: the file system roots, and the removable drives that Linux
 * and macOS mount as folders under the one root rather than as roots of their own.
 */
public final class DriveList {

    private DriveList() {
    }

    /**
     * The file system roots, then each readable folder in /mnt and /Volumes, and each readable
     * folder one level below a user's folder in /media and /run/media (e.g. /media/alice/USB).
     */
    public static List<File> roots() {
        List<File> roots = new ArrayList<>(Arrays.asList(File.listRoots()));
        for (String mounts : List.of("/mnt", "/Volumes")) {
            roots.addAll(readableFolders(new File(mounts)));
        }
        for (String mounts : List.of("/media", "/run/media")) {
            for (File user : readableFolders(new File(mounts))) {
                roots.addAll(readableFolders(user));
            }
        }
        return roots;
    }

    /** The readable folders directly in folder, by name; none when folder is missing or unreadable. */
    private static List<File> readableFolders(File folder) {
        File[] children = folder.listFiles(child -> child.isDirectory() && child.canRead());
        if (children == null) {
            return List.of();
        }
        Arrays.sort(children);
        return Arrays.asList(children);
    }
}
