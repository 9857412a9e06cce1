/* Stand-in for the IDE's editor colour scheme (see README): gives the editor's monospaced font. */
package com.intellij.openapi.editor.colors;

import javax.swing.UIManager;
import java.awt.Font;

public class EditorColorsScheme {
    /** The monospaced editor font, at the look-and-feel's label font size. */
    public Font getFont(EditorFontType type) {
        Font label = UIManager.getFont("Label.font");
        return new Font(Font.MONOSPACED, Font.PLAIN, label != null ? label.getSize() : 13);
    }
}
