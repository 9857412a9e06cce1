/* Stand-in for the IDE's EditorFontType (see README): which editor font to get. */
package com.intellij.openapi.editor.colors;

public enum EditorFontType {
    PLAIN
}
