/* Stand-in for the IDE's InputValidator (see README): checks the text of an input dialog. */
package com.intellij.openapi.ui;

public interface InputValidator {
    /** True when [text] is acceptable. */
    boolean checkInput(String text);

    /** True when the dialog may close with [text]. */
    boolean canClose(String text);
}
