/* Stand-in for the IDE Terminal plug-in's TerminalLineIndex (see README):
   an absolute line index into a tab's output, trimmed lines included. */
package org.jetbrains.plugins.terminal.view;

public final class TerminalLineIndex {
    private final long value;

    private TerminalLineIndex(long value) { this.value = value; }

    public static TerminalLineIndex of(long value) { return new TerminalLineIndex(value); }

    public long toAbsolute() { return value; }

    @Override public boolean equals(Object o) { return o instanceof TerminalLineIndex && ((TerminalLineIndex) o).value == value; }

    @Override public int hashCode() { return Long.hashCode(value); }

    @Override public String toString() { return Long.toString(value); }
}
