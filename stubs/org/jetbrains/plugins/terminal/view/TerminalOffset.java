/* Stand-in for the IDE Terminal plug-in's TerminalOffset (see README):
   an absolute character offset into a tab's output, trimmed text included. */
package org.jetbrains.plugins.terminal.view;

public final class TerminalOffset {
    private final long value;

    private TerminalOffset(long value) { this.value = value; }

    public static TerminalOffset of(long value) { return new TerminalOffset(value); }

    public long toAbsolute() { return value; }

    @Override public boolean equals(Object o) { return o instanceof TerminalOffset && ((TerminalOffset) o).value == value; }

    @Override public int hashCode() { return Long.hashCode(value); }

    @Override public String toString() { return Long.toString(value); }
}
