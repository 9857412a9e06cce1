/*
 * Asks the IDE's licensing facade whether Scrollgrep holds a licence, and opens the IDE's licence
 * dialog for it. The facade answers with a confirmation stamp for the product code that plugin.xml's
 * product-descriptor declares. A trial stamp counts until its end date; a paid key stamp would need
 * the vendor's certificates to verify, which this project does not hold, so it counts as unlicensed.
 */
package com.quatebex.scrollgrep.license

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.ui.LicensingFacade
import java.time.LocalDate

/** The IDE-side licence check that [ScrollgrepLicense] caches. */
object CheckLicense {

    /** The product code declared by plugin.xml's product-descriptor. */
    const val PRODUCT_CODE: String = "PSCROLLGREP"

    /** The IDE action that shows its licence dialog. */
    private const val REGISTER_ACTION_ID = "RegisterPlugins"

    /**
     * Null while the IDE has no licensing facade yet; false without a stamp or with a stamp that
     * cannot be verified here; true for a trial stamp ("eval:" and its end date, yyyy-MM-dd) that
     * has not run out.
     */
    fun isLicensed(): Boolean? {
        val facade = LicensingFacade.getInstance() ?: return null
        val stamp = facade.getConfirmationStamp(PRODUCT_CODE) ?: return false
        if (!stamp.startsWith("eval:")) return false
        val end = LocalDate.parse(stamp.removePrefix("eval:").take(10))
        return !LocalDate.now().isAfter(end)
    }

    /**
     * Shows the IDE's licence dialog, then drops the cached verdict so every panel and the watches
     * check again. [message] is shown above the dialog's choices when the IDE supports it.
     */
    fun requestLicense(message: String?) {
        val action = ActionManager.getInstance().getAction(REGISTER_ACTION_ID) ?: return
        val presentation = Presentation()
        presentation.text = message ?: "Scrollgrep"
        action.actionPerformed(
            AnActionEvent.createEvent(DataContext.EMPTY_CONTEXT, presentation, ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
        )
        ScrollgrepLicense.invalidate()
    }
}
