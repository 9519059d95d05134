package com.drasaren.ui;

/** Start-up wiring: uncaught errors on any thread go to the log file. */
final class Startup {

    private Startup() {
    }

    static void init() {
        Thread.setDefaultUncaughtExceptionHandler((thread, problem) -> AppLog.error(problem));
        Thread.currentThread().setUncaughtExceptionHandler((thread, problem) -> AppLog.error(problem));
    }
}
