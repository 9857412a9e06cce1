/*
 * Lays out the tool's body panel top to bottom, with every height measured through
 * ColumnLayout.heightAt at the panel's width. layoutContainer measures head, status and notices
 * first, then sizes the controls strip from the room left, and gives results everything below. The
 * snapping step reads row edges only when the controls view is a ControlsView; otherwise the
 * capped height stands.
 */
package com.quatebex.scrollgrep.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JComponent
import kotlin.math.max
import kotlin.math.min

/**
 * Stacks head, controls, status, notices and results at the full width.
 * Only the results region takes the remaining height; the controls strip is
 * capped so results keep [minResults] pixels, and when capped it snaps to
 * one of the controls view's row edges instead of clipping mid-row.
 */
class BodyLayout(
  private val head: JComponent,
  private val controls: JComponent,
  private val controlsView: JComponent,
  private val status: JComponent,
  private val results: JComponent,
  private val notices: JComponent,
  /** Height kept free for the results region. */
  private val minResults: () -> Int,
  private val oneRow: () -> Int = { 0 },
) : LayoutManager {
  // The preferred height is a fixed 200 whatever the children need; the width follows the panel's
  // current width.
  override fun preferredLayoutSize(parent: Container): Dimension =
    Dimension(parent.width.coerceAtLeast(1), 200)

  override fun minimumLayoutSize(parent: Container) = Dimension(1, 1)

  override fun layoutContainer(parent: Container) {
    synchronized(parent.treeLock) {
      val width = parent.width
      val height = parent.height
      val headHeight = ColumnLayout.heightAt(head, width)
      val statusHeight = if (status.isVisible) ColumnLayout.heightAt(status, width) else 0
      val noticesHeight = if (notices.isVisible) ColumnLayout.heightAt(notices, width) else 0
      val controlsHeight = if (controls.isVisible) {
        // Ideal = the view's own height plus the strip's insets, capped by
        // the room left after the other regions, with a small floor.
        val ideal = ColumnLayout.heightAt(controlsView, width) + controls.insets.let { it.top + it.bottom }
        // minResults is called on every layout pass, so the reserved height can change between
        // passes.
        val freeForControls = height - headHeight - statusHeight - noticesHeight - minResults()
        // The floor never exceeds ideal: with ideal 120 and only 30 free, capped is max(30, 40) =
        // 40; with ideal 30, the floor drops to 30 and capped stays 30.
        val capped = min(ideal, max(freeForControls, MIN_CONTROLS_HEIGHT.coerceAtMost(ideal)))
        if (capped < ideal) {
          // Snap to a discrete state instead of clipping mid-row when capped.
          val frame = controls.insets.let { it.top + it.bottom }
          val edges = (controlsView as? ControlsView)?.rowEdges().orEmpty()
          // Example with frame 4, edges [30, 60, 90] and capped 70: nextDown is 60 (64 <= 70) and
          // nextUp is 90 (94 > 70).
          val nextDown = edges.lastOrNull { it + frame <= capped }
          val nextUp = edges.firstOrNull { it + frame > capped }
          val firstRow = edges.firstOrNull()?.plus(frame)
          when {
            // The strip grows to the next row edge only when that costs at most oneRow pixels. In
            // the example above, 94 - 70 = 24, so with oneRow 20 it shrinks to 64 instead; with
            // the default oneRow of 0 it never grows.
            nextUp != null && nextUp + frame - capped <= oneRow() -> nextUp + frame
            nextDown != null -> nextDown + frame
            // Example: capped 40, frame 4, first edge 50 gives no nextDown, and firstRow 54 <= 80,
            // so the strip takes 54.
            firstRow != null && firstRow <= capped + MIN_CONTROLS_HEIGHT -> firstRow  // grow past the request rather than clip the first row
            else -> capped
          }
        } else {
          capped
        }
      } else {
        0
      }
      head.setBounds(0, 0, width, headHeight)
      var y = headHeight
      if (controls.isVisible) { controls.setBounds(0, y, width, controlsHeight); y += controlsHeight }
      if (status.isVisible) { status.setBounds(0, y, width, statusHeight); y += statusHeight }
      if (notices.isVisible) { notices.setBounds(0, y, width, noticesHeight); y += noticesHeight }
      // Results get zero height when the regions above already fill or overflow the panel.
      results.setBounds(0, y, width, max(height - y, 0))
    }
  }

  override fun addLayoutComponent(name: String?, comp: Component?) {}
  override fun removeLayoutComponent(comp: Component?) {}

  companion object {
    const val MIN_CONTROLS_HEIGHT = 40
  }
}
