/*
 * Answers whether the plugin is licensed by asking CheckLicense, and caches the verdict for a time
 * that depends on the answer. It also opens the IDE's license dialog on request. invalidate drops
 * the cache and publishes on LicenseListener.TOPIC, so subscribers call isLicensed again and get a
 * fresh answer. The test override bypasses every check and triggers the same broadcast.
 */
package com.quatebex.scrollgrep.license

import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.annotations.TestOnly

/**
 * The paid gate, built on the CheckLicense helper. Trial, license storage, and the dialog all
 * belong to the IDE; we only ask whether the plugin is licensed and point at the IDE's
 * buy/license dialog.
 */
object ScrollgrepLicense {

    /** The one price, used in every buy prompt. Keep all copy saying JetBrains' word, "license". */
    const val PRICE_TEXT: String = "\$12 once"

    /** Tooltip for the "Try or buy" entry points: which tab does what, in JetBrains' words. */
    const val DIALOG_TOOLTIP: String =
        "<html>Opens the IDE's own license dialog for Scrollgrep, with the tabs " +
            "\u201cPaid license\u201d and \u201cStart trial\u201d. Its words are JetBrains', for example " +
            "\u201cSubscription\u201d.</html>"

    /** Accessible text for the locked line. */
    const val LOCKED_LINE_ACCESSIBLE: String =
        "Links, scopes, patterns, alerts: $PRICE_TEXT. Try or buy (IDE license dialog: Start trial)"

    /** Announced when someone tries to add a second pattern on a free install. */
    const val ADD_PATTERN_LOCKED: String =
        "Extra patterns need a license: $PRICE_TEXT. Try or buy is under the filter."

    /** The lock label. JetBrains' trial and license dialog says "license"; match the word. */
    const val LOCKED_TEXT: String =
        "Links, command scope, context, extra patterns, presets and alerts need a license: " +
            "$PRICE_TEXT, same for personal and commercial use."

    /** The plugin's marketplace page. */
    const val REVIEWS_URL: String =
        "https://plugins.jetbrains.com/plugin/index?xmlId=com.quatebex.scrollgrep"

    /**
     * When non-null, isLicensed returns this value directly, skipping both the cache and
     * CheckLicense.
     */
    @Volatile
    private var testOverride: Boolean? = null

    /**
     * Last verdict; null forces a fresh check on the next isLicensed call.
     */
    @Volatile
    private var cached: Boolean? = null

    /**
     * Wall-clock millis when cached was stored, compared against the per-verdict time limit.
     */
    @Volatile
    private var cachedAt: Long = 0L

    /**
     * Cheap enough to call often: a licensed answer is cached for ten minutes, an unlicensed
     * one for five seconds, so a fresh license shows up quickly.
     */
    fun isLicensed(): Boolean {
        testOverride?.let { return it }
        val now = System.currentTimeMillis()
        val c = cached
        // A true verdict is reused for under 600,000 ms, a false one for under 5,000 ms; e.g. a
        // false cached at t=0 is checked again at t=5,000.
        if (c != null && now - cachedAt < if (c) 600_000L else 5_000L) return c
        val answer = try {
            // A null answer counts as unlicensed.
            CheckLicense.isLicensed() == true
        } catch (_: Throwable) {
            // The license API must never break the IDE or the plugin. Fail closed.
            false
        }
        // A thrown error is cached as false too, so the check is retried after five seconds.
        cached = answer
        cachedAt = now
        return answer
    }

    /** Opens the IDE's buy and license dialog. */
    fun requestLicense() {
        CheckLicense.requestLicense(null)
    }

    /** A fresh check after the IDE's dialog closes, then every open surface refreshes. */
    fun invalidate() {
        cached = null
        // The null checks skip publishing when no application or message bus is available.
        ApplicationManager.getApplication()?.messageBus
            ?.syncPublisher(LicenseListener.TOPIC)?.licenseChanged()
    }

    @TestOnly
    fun setLicensedForTests(value: Boolean?) {
        testOverride = value
        // Invalidating lets listeners react to the forced value at once.
        invalidate()
    }
}
