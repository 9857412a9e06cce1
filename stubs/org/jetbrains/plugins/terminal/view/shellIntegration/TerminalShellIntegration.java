/* Stand-in for the IDE Terminal plug-in's TerminalShellIntegration (see README): a bash tab's command
   blocks and command start/finish events, fed by the tab's view as it runs commands. */
package org.jetbrains.plugins.terminal.view.shellIntegration;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.plugins.terminal.view.TerminalOffset;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** All calls happen on the EDT. */
public final class TerminalShellIntegration {
    private final TerminalBlocksModel blocksModel = new TerminalBlocksModel();
    private final List<TerminalCommandExecutionListener> listeners = new CopyOnWriteArrayList<>();
    private long lastId;

    public TerminalBlocksModel getBlocksModel() { return blocksModel; }

    /** The listener is removed when parent is disposed. */
    public void addCommandExecutionListener(Disposable parent, TerminalCommandExecutionListener listener) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    /** The view was sent a command: a new block, waiting for its turn. */
    public TerminalCommandBlock commandSent(String command, String directory, TerminalOffset end) {
        TerminalCommandBlock block = new TerminalCommandBlock(++lastId, command, directory, end);
        blocksModel.add(block);
        return block;
    }

    /** The command's prompt line is written; its output starts at outputStart. */
    public void commandStarted(TerminalCommandBlock block, String directory, TerminalOffset outputStart) {
        block.workingDirectory = directory;
        block.outputStartOffset = outputStart;
        block.endOffset = outputStart;
        TerminalCommandStartedEvent event = new TerminalCommandStartedEvent(block);
        for (TerminalCommandExecutionListener l : listeners) l.commandStarted(event);
    }

    public void outputAdded(TerminalCommandBlock block, TerminalOffset end) {
        block.endOffset = end;
    }

    public void commandFinished(TerminalCommandBlock block, int exitCode, TerminalOffset end) {
        block.endOffset = end;
        block.exitCode = exitCode;
        TerminalCommandFinishedEvent event = new TerminalCommandFinishedEvent();
        for (TerminalCommandExecutionListener l : listeners) l.commandFinished(event);
    }
}
