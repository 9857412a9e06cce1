/* Stand-in for the IDE Terminal plug-in's TerminalCommandBlock (see README): one command run in a tab,
   with its directory, where its output starts and ends, and its exit code. */
package org.jetbrains.plugins.terminal.view.shellIntegration;

import org.jetbrains.plugins.terminal.view.TerminalOffset;

/** Filled in by {@link TerminalShellIntegration} as the command runs. */
public final class TerminalCommandBlock implements TerminalBlockBase {
    private final long id;
    private final String executedCommand;
    String workingDirectory;
    TerminalOffset outputStartOffset;
    TerminalOffset endOffset;
    Integer exitCode;

    TerminalCommandBlock(long id, String executedCommand, String workingDirectory, TerminalOffset endOffset) {
        this.id = id;
        this.executedCommand = executedCommand;
        this.workingDirectory = workingDirectory;
        this.endOffset = endOffset;
    }

    @Override public long getId() { return id; }

    public String getExecutedCommand() { return executedCommand; }

    public String getWorkingDirectory() { return workingDirectory; }

    /** Null until the command starts; then the offset just after its prompt line. */
    public TerminalOffset getOutputStartOffset() { return outputStartOffset; }

    /** The end of the output so far; final once the command finished. */
    public TerminalOffset getEndOffset() { return endOffset; }

    /** Null while the command has not finished. */
    public Integer getExitCode() { return exitCode; }
}
