/* Stand-in for the IDE Terminal plug-in's TerminalContentChangeEvent (see README): where a change to a
   TerminalOutputModel starts, and whether it was the trimming of the oldest lines. */
package org.jetbrains.plugins.terminal.view;

public final class TerminalContentChangeEvent {
    private final TerminalOffset offset;
    private final boolean trimming;

    public TerminalContentChangeEvent(TerminalOffset offset, boolean trimming) {
        this.offset = offset;
        this.trimming = trimming;
    }

    /** Absolute offset where the changed text starts (for trimming: the model's new start). */
    public TerminalOffset getOffset() { return offset; }

    public boolean isTrimming() { return trimming; }
}
