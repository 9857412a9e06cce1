/*
 * Adapts a terminal tab's regular output model to a LineStream. The stream reads lines through an
 * OutputView over the model, and a model listener reports each non-trimming edit as the absolute
 * line it touched. Feeds are cached per model in a shared map, so every consumer of a tab gets the
 * same feed. The feed is tied to the tab's disposable; disposing it removes the map entry and,
 * through the listener's registration, the listener. Consumers add sinks with attach, which ties
 * removal of each sink to their own disposable.
 */
package com.quatebex.scrollgrep.terminal

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.frontend.view.TerminalView
import com.quatebex.scrollgrep.core.LineSink
import com.quatebex.scrollgrep.core.LineStream
import com.quatebex.scrollgrep.core.OutputView
import org.jetbrains.plugins.terminal.view.TerminalContentChangeEvent
import org.jetbrains.plugins.terminal.view.TerminalLineIndex
import org.jetbrains.plugins.terminal.view.TerminalOffset
import org.jetbrains.plugins.terminal.view.TerminalOutputModel
import org.jetbrains.plugins.terminal.view.TerminalOutputModelListener
import java.util.HashMap

/**
 * One [OutputView] over a tab's regular output model, plus one
 * [TerminalOutputModelListener] that forwards edits to the [stream].
 *
 * One feed per model, shared by every consumer; [of] returns the existing
 * feed when there is one.
 */
class TerminalFeed private constructor(
  private val model: TerminalOutputModel,
  private val view: TerminalView,
) : Disposable {

  val stream = LineStream(object : OutputView {
    override val firstLine get() = model.firstLineIndex.toAbsolute()
    override val lastLine get() = model.lastLineIndex.toAbsolute()
    override fun text(line: Long): String {
      val lineIndex = TerminalLineIndex.of(line)
      // The range runs from the line's start to its end without the line break, so an empty line
      // yields an empty string.
      return model.getText(model.getStartOfLine(lineIndex),
                           model.getEndOfLine(lineIndex, false)).toString() // EOL excluded
    }
    
    override val screenRows get() = view.gridSize?.rows
    override val screenColumns get() = view.gridSize?.columns
    // Answers from the emulator setting recorded when the tab opened, or from the current setting
    // for an unrecorded view.
    override val canSkipOutput get() = TerminalEmulatorSwitch.mayHaveSkipped(view)
  })

  init {
    model.addListener(this, object : TerminalOutputModelListener {
      override fun afterContentChanged(event: TerminalContentChangeEvent) {
        // Trimming events are not forwarded to the stream as changes.
        if (event.isTrimming) return
        // The offset is clamped so getLineByOffset always gets an offset inside the current range;
        // with a range of 0..500, an offset of 520 becomes 500 and maps to the last line.
        stream.changed(model.getLineByOffset(clampOffset(event.offset.toAbsolute())).toAbsolute())
      }
    })
  }

  /** Clamps an absolute offset into the model's current offset range. */
  private fun clampOffset(abs: Long): TerminalOffset =
    TerminalOffset.of(abs.coerceIn(model.startOffset.toAbsolute(), model.endOffset.toAbsolute()))

  /**
   * Adds [sink] to the stream until [parent] is disposed; with
   * [readExisting] the lines already present are read into it at once.
   */
  fun attach(sink: LineSink, parent: Disposable, readExisting: Boolean) {
    stream.addSink(sink)
    // Removal is tied to parent, so the sink stays on the stream until parent is disposed.
    Disposer.register(parent) { stream.removeSink(sink) }
    if (readExisting) stream.readAll(sink)
  }

  fun toStream(modelLine: Long): Long = stream.toStream(modelLine)

  override fun dispose() {
    // Drop the shared entry; the listener goes with this disposable.
    synchronized(feeds) { feeds.remove(model) }
  }

  companion object {
    private val feeds = HashMap<TerminalOutputModel, TerminalFeed>()

    fun of(view: TerminalView, tabDisposable: Disposable): TerminalFeed {
      val model = view.outputModels.regular
      // An existing feed is returned as is, and tabDisposable is used only when a new feed is
      // created.
      // Looked up and stored under one lock, so concurrent callers share one feed.
      val feed = synchronized(feeds) {
        feeds[model]?.let { return it }
        TerminalFeed(model, view).also { feeds[model] = it }
      }
      // If tabDisposable is already disposed, registration fails and the new feed is disposed at
      // once, which also removes it from the map; it is still returned to the caller.
      if (!Disposer.tryRegister(tabDisposable, feed)) Disposer.dispose(feed)
      return feed
    }
  }
}
