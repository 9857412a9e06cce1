/* Stand-in for the IDE Terminal plug-in's TerminalOutputModel (see README): a tab's output text with
   absolute offsets and line indexes, whose oldest lines are trimmed past a size limit. */
package org.jetbrains.plugins.terminal.view;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Changed on the EDT only (by the tab's view), and its listeners are told there. The last line is the
 * one after the last line break, so text ending in a newline has an empty last line.
 */
public final class TerminalOutputModel {
    private final int maxChars = Integer.getInteger("terminal.output.max.chars", 1_000_000);
    private final StringBuilder text = new StringBuilder();
    private final List<TerminalOutputModelListener> listeners = new CopyOnWriteArrayList<>();
    private long start;                       // absolute offset of text[0]
    private long firstLine;                   // absolute index of the first held line
    private long[] lineStarts = new long[64]; // absolute start offset of each held line
    private int lines = 1;                    // held lines; empty text is one empty line

    public TerminalLineIndex getFirstLineIndex() { return TerminalLineIndex.of(firstLine); }

    public TerminalLineIndex getLastLineIndex() { return TerminalLineIndex.of(firstLine + lines - 1); }

    public TerminalOffset getStartOffset() { return TerminalOffset.of(start); }

    public TerminalOffset getEndOffset() { return TerminalOffset.of(start + text.length()); }

    public CharSequence getText(TerminalOffset from, TerminalOffset to) {
        return text.substring(index(from), index(to));
    }

    public TerminalOffset getStartOfLine(TerminalLineIndex line) {
        return TerminalOffset.of(lineStarts[row(line)]);
    }

    public TerminalOffset getEndOfLine(TerminalLineIndex line, boolean includeEOL) {
        int r = row(line);
        if (r == lines - 1) return getEndOffset();
        return TerminalOffset.of(lineStarts[r + 1] - (includeEOL ? 0 : 1));
    }

    public TerminalLineIndex getLineByOffset(TerminalOffset offset) {
        index(offset);
        int r = Arrays.binarySearch(lineStarts, 0, lines, offset.toAbsolute());
        return TerminalLineIndex.of(firstLine + (r >= 0 ? r : -r - 2));
    }

    /** The listener is removed when parent is disposed. */
    public void addListener(Disposable parent, TerminalOutputModelListener listener) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    /** Appends output at the end, then trims the oldest lines if the text outgrew the limit. */
    public void append(String s) {
        long at = start + text.length();
        text.append(s);
        addLineStarts(s, at);
        changed(at);
    }

    /** Replaces all held text with s (the screen was cleared); the start offset and first line stay. */
    public void replace(String s) {
        text.setLength(0);
        text.append(s);
        lines = 1;
        addLineStarts(s, start);
        changed(start);
    }

    private void addLineStarts(String s, long at) {
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            if (lines == lineStarts.length) lineStarts = Arrays.copyOf(lineStarts, lines * 2);
            lineStarts[lines++] = at + i + 1;
        }
    }

    private void changed(long at) {
        fire(new TerminalContentChangeEvent(TerminalOffset.of(at), false));
        long end = start + text.length();
        int k = 0;
        while (k < lines - 1 && end - lineStarts[k] > maxChars) k++;
        if (k == 0) return;
        text.delete(0, (int) (lineStarts[k] - start));
        start = lineStarts[k];
        firstLine += k;
        lines -= k;
        System.arraycopy(lineStarts, k, lineStarts, 0, lines);
        fire(new TerminalContentChangeEvent(TerminalOffset.of(start), true));
    }

    private void fire(TerminalContentChangeEvent event) {
        for (TerminalOutputModelListener l : listeners) l.afterContentChanged(event);
    }

    private int index(TerminalOffset offset) {
        long i = offset.toAbsolute() - start;
        if (i < 0 || i > text.length()) throw new IndexOutOfBoundsException("offset " + offset + " outside " + start + ".." + (start + text.length()));
        return (int) i;
    }

    private int row(TerminalLineIndex line) {
        long r = line.toAbsolute() - firstLine;
        if (r < 0 || r >= lines) throw new IndexOutOfBoundsException("line " + line + " outside " + firstLine + ".." + (firstLine + lines - 1));
        return (int) r;
    }
}
