package com.drasaren.ui;

import com.drasaren.core.cleanup.FolderCheck.FolderProblem;
import com.drasaren.core.i18n.Translator;

/** The texts that name a library folder's problem. */
final class ErrorText {

    private ErrorText() {
    }

    /** One line for the note under the folder field. */
    static String describeProblem(FolderProblem problem) {
        return Translator.translate("error.folder." + problem.kind());
    }

    /** Names the chosen folder. */
    static String describePath(String path) {
        return Translator.translate("error.path", path);
    }

    /** What is wrong and what to do. */
    static String explain(FolderProblem problem) {
        return Translator.translate("error.folder." + problem.kind() + ".explain", problem.detail());
    }
}
