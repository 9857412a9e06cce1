/* Stand-in for the IDE Terminal plug-in's blocks model (see README): the command blocks of one tab
   in the order they were sent; the last one is the active one. */
package org.jetbrains.plugins.terminal.view.shellIntegration;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TerminalBlocksModel {
    private final List<TerminalBlockBase> blocks = new ArrayList<>();
    private final List<TerminalBlocksModelListener> listeners = new CopyOnWriteArrayList<>();

    public List<TerminalBlockBase> getBlocks() { return List.copyOf(blocks); }

    /** The listener is removed when parent is disposed. */
    public void addListener(Disposable parent, TerminalBlocksModelListener listener) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }

    void add(TerminalBlockBase block) {
        blocks.add(block);
        TerminalBlockAddedEvent event = new TerminalBlockAddedEvent();
        for (TerminalBlocksModelListener l : listeners) l.blockAdded(event);
    }
}
