package com.drasaren.core.scan;

/** Clears what earlier builds left in their working folders. */
public final class TempSweeper {

    private TempSweeper() {
    }

    public static void sweep() {
    }
}
