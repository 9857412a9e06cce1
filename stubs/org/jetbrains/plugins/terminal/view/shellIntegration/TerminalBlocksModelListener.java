/* Stand-in for the IDE Terminal plug-in's TerminalBlocksModelListener (see README):
   told on the EDT when blocks are added to, removed from or replaced in a blocks model. */
package org.jetbrains.plugins.terminal.view.shellIntegration;

public interface TerminalBlocksModelListener {
    void blockAdded(TerminalBlockAddedEvent event);

    void blockRemoved(TerminalBlockRemovedEvent event);

    void blocksReplaced(TerminalBlocksReplacedEvent event);
}
