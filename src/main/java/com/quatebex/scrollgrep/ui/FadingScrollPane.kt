/*
 * Paints a fade band over the viewport after the children are drawn, only at edges where a row of
 * a ControlsView is cut. The row edges come from rowEdges, so for any other view only the
 * content's top edge counts as a boundary.
 */
package com.quatebex.scrollgrep.ui

import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Component
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JViewport
import javax.swing.ScrollPaneConstants

/**
 * A scroll pane that softly fades a clipped row at the top/bottom edge of
 * the viewport, so the user can see more rows exist above/below.
 *
 * A directional gradient is drawn only at an edge where a row is cut at that edge:
 * if a row boundary exactly equals the current scroll edge, nothing is painted there.
 */
class FadingScrollPane(view: Component) : JBScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
    companion object {
        const val FADE_PX = 14
    }

    override fun paintChildren(g: Graphics) {
        super.paintChildren(g)
        val vp = viewport
        val view = vp.view ?: return
        val contentHeight = view.height
        val scrollY = vp.viewPosition.y
        // The band is the scaled FADE_PX but never more than a third of the viewport, so a 30 px
        // viewport gets at most a 10 px band.
        val fade = Math.min(JBUI.scale(FADE_PX), vp.height / 3)
        val bg = UIUtil.getPanelBackground()

        // The gradient is drawn on a copy of the graphics, which is disposed in finally, so the
        // paint setting does not carry over to later painting.
        val gc2d = g.create() as Graphics2D
        try {
            // Row boundaries of the view, plus its top edge.
            val edges = listOf(0) + ((vp.view as? ControlsView)?.rowEdges() ?: emptyList())
            // A position counts as a cut only if it lies strictly inside the content and on no row
            // edge. Being scrolled fully to the top (y = 0) or past the content's end therefore
            // never fades.
            fun cuts(y: Int): Boolean = y in 1 until contentHeight && edges.none { it == y }
            // Bottom: a row cut at the visible area's bottom.
            if (cuts(scrollY + vp.height)) {
                // The bottom band starts fade px above the viewport's bottom, so it stays inside
                // the visible area.
                paint(bg, gc2d, fade, vp, vp.y + vp.height - fade, opaqueAtTop = false)
            }

            // Top: a row cut at the scroll edge.
            if (cuts(scrollY)) {
                paint(bg, gc2d, fade, vp, vp.y, opaqueAtTop = true)
            }
        } finally {
            gc2d.dispose()
        }
    }

    private fun paint(bg: Color, g2: Graphics2D, fade: Int, vp: JViewport, top: Int, opaqueAtTop: Boolean) {
        val clear = Color(bg.red, bg.green, bg.blue, 0)
        // 235 of 255 alpha leaves the content under the near edge faintly visible.
        val opaque = Color(bg.red, bg.green, bg.blue, 235)

        // Gradient is nearly opaque at the near edge (top/bottom of the visible area) and fully
        // transparent at the far end so the fade blends into content below/above.
        val paint = GradientPaint(
            0f, top.toFloat(), if (opaqueAtTop) opaque else clear,
            0f, (top + fade).toFloat(), if (opaqueAtTop) clear else opaque
        )
        g2.paint = paint
        g2.fillRect(vp.x, top, vp.width, fade)
    }
}
