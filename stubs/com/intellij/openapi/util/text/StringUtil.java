/* Stand-in for the IDE's StringUtil (see README): the two text helpers the plug-in calls. */
package com.intellij.openapi.util.text;

public final class StringUtil {
    private StringUtil() {
    }

    /** Escapes the characters that HTML/XML would read as markup, so they show as typed. */
    public static String escapeXmlEntities(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * [text] cut to at most [maxLength] characters: the head, an ellipsis, then the last
     * [suffixLength] characters.
     */
    public static String shortenTextWithEllipsis(String text, int maxLength, int suffixLength) {
        if (text.length() <= maxLength) return text;
        int prefixLength = Math.max(0, maxLength - suffixLength - 1);
        return text.substring(0, prefixLength) + "\u2026" + text.substring(text.length() - suffixLength);
    }
}
