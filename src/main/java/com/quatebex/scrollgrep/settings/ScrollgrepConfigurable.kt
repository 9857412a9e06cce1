/*
 * Builds the settings page for three per-tab limits and shows the license status. createComponent
 * makes the spinners and keeps them in fields; isModified, apply and reset then compare, copy or
 * reload values between those spinners and the ScrollgrepSettings instance. disposeUIResources
 * drops the fields again. Because every method goes through the shared fields, createComponent
 * must run first. After disposal, apply and reset skip each missing spinner.
 */
package com.quatebex.scrollgrep.settings

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.quatebex.scrollgrep.license.ScrollgrepLicense
import com.quatebex.scrollgrep.ui.Palette

import java.awt.Color

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Scrollgrep settings page: history, memory and watch grouping limits, and the license status.
 */
class ScrollgrepConfigurable : Configurable {

    /**
     * Null until createComponent and again after disposeUIResources; every use goes through a safe
     * call.
     */
    private var historySpinner: JSpinner? = null
    private var memorySpinner: JSpinner? = null
    private var groupSpinner: JSpinner? = null
    /**
     * Kept in a field so reset can rewrite its text through updateLicense.
     */
    private var licenseLabel: HyperlinkLabel? = null

    override fun getDisplayName(): String = "Scrollgrep"

    override fun createComponent(): JComponent {
        val settings = ScrollgrepSettings.getInstance()
        // Each model starts at the stored setting, which SpinnerNumberModel requires to lie
        // between min and max: here 1000 to 1,000,000 lines in steps of 1000.
        val spinner = JSpinner(
            SpinnerNumberModel(settings.historyLimit, ScrollgrepSettings.MIN_HISTORY, ScrollgrepSettings.MAX_HISTORY, 1000),
        )
        // Grouping interval from 1 to 60 seconds, step 1.
        val groupSpin = JSpinner(
            SpinnerNumberModel(settings.watchGroupSeconds, 1, 60, 1),
        )
        // Memory from 4 to 1024 MB, step 8.
        val memorySpin = JSpinner(
            SpinnerNumberModel(settings.memoryLimitMb, ScrollgrepSettings.MIN_MEMORY_MB, ScrollgrepSettings.MAX_MEMORY_MB, 8),
        )
        historySpinner = spinner
        memorySpinner = memorySpin
        groupSpinner = groupSpin

        licenseLabel = HyperlinkLabel().apply {
            // A click calls ScrollgrepLicense.requestLicense; the label text changes only when
            // updateLicense runs again.
            addHyperlinkListener { ScrollgrepLicense.requestLicense() }
        }
        // Fills the label at once, since otherwise updateLicense runs only from reset.
        updateLicense()

        val rating = HyperlinkLabel().apply {
            setTextWithHyperlink(
                "Enjoying Scrollgrep? <hyperlink>Rate it on JetBrains Marketplace</hyperlink>",
            )
            addHyperlinkListener {
                BrowserUtil.browse("https://plugins.jetbrains.com/plugin/index?xmlId=com.quatebex.scrollgrep")
            }
        }

        // Each hint goes in the right column under its labeled spinner; the final empty panel
        // takes the leftover height so the rows stay at the top.
        return FormBuilder.createFormBuilder()
            .addLabeledComponent("Lines kept per Terminal tab:", spinner)
            .addComponentToRightColumn(
                createHint("Results stay after the Terminal trims its own history, up to this many lines; the oldest go first."),
            )
            .addLabeledComponent("Memory per Terminal tab (MB):", memorySpin)
            .addComponentToRightColumn(
                createHint(
                    "Past this, the oldest lines that do not match the filter go first (a pattern typed later no longer finds them); matching lines stay. Kept: the tab the panel shows and tabs left with a filter.",
                ),
            )
            .addLabeledComponent("Group watch alerts within (seconds):", groupSpin)
            .addComponentToRightColumn(
                createHint("Matches of a watch pattern in one tab within this interval raise one notification with a count."),
            )
            .addVerticalGap(JBUI.scale(12))
            .addComponent(licenseLabel!!)
            .addComponent(rating)
            .addComponent(
                createHint(
                    PRIVACY_TEXT,
                    maxLineWidth = 420,
                    color = UIUtil.getLabelForeground(),
                ),
            )
            .addComponentFillVertically(JPanel(), 0)
            .panel
    }

    private fun updateLicense() {
        // Returns early when the page has no component, such as after disposeUIResources.
        val label = licenseLabel ?: return
        // The text is chosen from a fresh license check on each call, so reset picks up a license
        // obtained since the page opened.
        if (ScrollgrepLicense.isLicensed()) {
            label.setTextWithHyperlink(
                "License: active; every feature is on. <hyperlink>Manage license</hyperlink>",
            )
        } else {
            label.setTextWithHyperlink(
                "License: none; the filter is free. <hyperlink>License or trial</hyperlink>: $12 once",
            )
        }
    }

    override fun isModified(): Boolean {
        val settings = ScrollgrepSettings.getInstance()
        // Spinner values are boxed Integers, and != compares them with equals, so an unchanged
        // number counts as unmodified.
        return historySpinner?.value != settings.historyLimit ||
            groupSpinner?.value != settings.watchGroupSeconds ||
            memorySpinner?.value != settings.memoryLimitMb
    }

    override fun apply() {
        // A value is written only when its spinner exists and holds an Int; otherwise that setting
        // is left unchanged.
        val settings = ScrollgrepSettings.getInstance()
        (historySpinner?.value as? Int)?.let { settings.historyLimit = it }
        (groupSpinner?.value as? Int)?.let { settings.watchGroupSeconds = it }
        (memorySpinner?.value as? Int)?.let { settings.memoryLimitMb = it }
    }

    override fun reset() {
        val settings = ScrollgrepSettings.getInstance()
        // Puts the stored values back into the spinners, discarding edits, then refreshes the
        // license text.
        historySpinner?.value = settings.historyLimit
        groupSpinner?.value = settings.watchGroupSeconds
        memorySpinner?.value = settings.memoryLimitMb
        updateLicense()
    }

    override fun disposeUIResources() {
        // Dropping the references lets the Swing components be collected; updateLicense, apply and
        // reset then skip them.
        historySpinner = null
        groupSpinner = null
        memorySpinner = null
        licenseLabel = null
    }

    /**
     * The text is XML-escaped, so characters like '<' show as typed. The body width goes through
     * JBUI.scale so wrapping follows the screen scale; for example, 250 becomes 500 at 200% scale.
     */
    private fun createHint(text: String, maxLineWidth: Int = 250, color: Color = Palette.hintForeground): JBLabel =
        JBLabel(
            "<html><body style='width: ${JBUI.scale(maxLineWidth)}px'>${
                StringUtil.escapeXmlEntities(
                    text,
                )
            }</body></html>",
        ).apply {
            // The color defaults to Palette.hintForeground; the privacy text passes the normal
            // label color and a width of 420.
            foreground = color
        }

    /**
     * PRIVACY_TEXT is shown at the foot of the page through createHint, which escapes it, so it
     * must stay plain text.
     */
    companion object {
        /** Privacy statement shown on the settings page. */
        const val PRIVACY_TEXT =
            "Scrollgrep reads the output of the Terminal tabs in the open project and keeps a copy of it " +
                "in memory, within the limits above, for the tab the panel shows and tabs left with a filter; " +
                "nothing is written to disk except your patterns and presets, in the project's workspace " +
                "settings, and the sample project Preview writes to a temporary folder. " +
                "It makes no network calls and collects nothing."
    }
}
