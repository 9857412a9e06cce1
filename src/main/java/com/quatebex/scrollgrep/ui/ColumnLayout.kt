/*
 * Lays out a column whose children each take their preferred height at one shared width, for
 * content that may sit inside a scroll viewport. preferredLayoutSize and layoutContainer walk the
 * children with the same shown test and heightAt measurement, so the preferred height is the sum
 * of the heights laid out. BodyLayout also calls heightAt directly to measure its regions.
 */
package com.quatebex.scrollgrep.ui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JComponent
import javax.swing.JViewport
import kotlin.math.max

/**
 * Stacks the shown children top to bottom at the container's width (the
 * enclosing viewport's width when there is one); hidden children take no
 * space, and neither do [HIDE_WHEN_EMPTY] containers with no visible child.
 */
class ColumnLayout : LayoutManager {
  private fun widthOf(parent: Container): Int {
    // Inside a viewport, the width comes from the viewport, so content is sized to the visible
    // width rather than to its own width.
    val viewport = parent.parent as? JViewport
    val outer = viewport?.width ?: parent.width
    val insets = parent.insets
    // Insets are subtracted here and added back in preferredLayoutSize, and the result is at least
    // 1.
    return max(outer - insets.left - insets.right, 1)
  }

  override fun preferredLayoutSize(parent: Container): Dimension = synchronized(parent.treeLock) {
    val width = widthOf(parent)
    var height = 0
    for (child in parent.components) {
      if (!child.shown()) continue
      height += heightAt(child, width)
    }
    val insets = parent.insets
    Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom)
  }

  override fun minimumLayoutSize(parent: Container) = Dimension(1, 1)

  override fun layoutContainer(parent: Container) {
    synchronized(parent.treeLock) {
      val insets = parent.insets
      val width = widthOf(parent)
      var y = insets.top
      for (child in parent.components) {
        if (!child.shown()) continue
        val height = heightAt(child, width)
        child.setBounds(insets.left, y, width, height)
        y += height
      }
    }
  }

  override fun addLayoutComponent(name: String?, comp: Component?) {}
  override fun removeLayoutComponent(comp: Component?) {}

  companion object {
    /** Client property: a component with it set to true takes no space
     *  while none of its children is visible. */
    const val HIDE_WHEN_EMPTY = "scrollgrep.hideWhenEmpty"

    private fun Component.shown(): Boolean =
      isVisible && (this !is JComponent || getClientProperty(HIDE_WHEN_EMPTY) != true || components.any { it.isVisible })

    /** Sizes the child to `width` first so a width-dependent preferred
     *  height is measured at that width. */
    fun heightAt(child: Component, width: Int): Int {
      // The component is resized only when its width differs, and its height is kept at least 1.
      if (child.width != width) child.setSize(width, max(child.height, 1))
      // Invalidating drops any cached preferred size, so the height is recomputed for the new
      // width.
      child.invalidate()
      return child.preferredSize.height
    }
  }
}
