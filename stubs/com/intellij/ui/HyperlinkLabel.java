/* Stand-in for the IDE's HyperlinkLabel (see README): one line of text whose <hyperlink> part is
 * painted as a link; clicking that part fires the HyperlinkListeners. */
package com.intellij.ui;

import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Splits the text at the first <hyperlink> and the next </hyperlink> into three parts painted side
 * by side, with only the middle part in link colour and underlined; a left click whose x falls
 * inside that middle part's width fires every HyperlinkListener with the link text as the event's
 * description.
 */
public class HyperlinkLabel extends JComponent {
    private String before = "";
    private String link = "";
    private String after = "";

    public HyperlinkLabel() {
        setFont(UIUtil.getLabelFont());
        setForeground(UIUtil.getLabelForeground());
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && onLink(e.getX())) fire();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setCursor(onLink(e.getX()) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** Shows [text]; the part between {@code <hyperlink>} and {@code </hyperlink>} is the link. */
    public void setTextWithHyperlink(String text) {
        int open = text.indexOf("<hyperlink>");
        int close = text.indexOf("</hyperlink>", Math.max(open, 0));
        if (open < 0) {
            before = text;
            link = after = "";
        } else {
            before = text.substring(0, open);
            link = close < 0 ? text.substring(open + 11) : text.substring(open + 11, close);
            after = close < 0 ? "" : text.substring(close + 12);
        }
        revalidate();
        repaint();
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        listenerList.add(HyperlinkListener.class, listener);
    }

    private void fire() {
        HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, link);
        for (HyperlinkListener l : listenerList.getListeners(HyperlinkListener.class)) l.hyperlinkUpdate(event);
    }

    private boolean onLink(int x) {
        if (link.isEmpty()) return false;
        FontMetrics fm = getFontMetrics(getFont());
        int start = getInsets().left + fm.stringWidth(before);
        return x >= start && x < start + fm.stringWidth(link);
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        FontMetrics fm = getFontMetrics(getFont());
        Insets in = getInsets();
        return new Dimension(in.left + fm.stringWidth(before + link + after) + in.right,
                in.top + fm.getHeight() + in.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        Insets in = getInsets();
        int y = in.top + (getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent();
        int x = in.left;
        g.setColor(getForeground());
        g.drawString(before, x, y);
        x += fm.stringWidth(before);
        int w = fm.stringWidth(link);
        g.setColor(JBUI.CurrentTheme.Link.Foreground.ENABLED);
        g.drawString(link, x, y);
        if (w > 0) g.drawLine(x, y + 1, x + w - 1, y + 1);
        g.setColor(getForeground());
        g.drawString(after, x + w, y);
    }
}
