/*
 * Declares the message-bus topic whose subscribers are told to re-read the license verdict.
 */
package com.quatebex.scrollgrep.license

import com.intellij.util.messages.Topic

/** Fires when the license verdict changes and open panels should refresh. */
fun interface LicenseListener {
    fun licenseChanged()

    companion object {
        @JvmField
        val TOPIC: Topic<LicenseListener> =
            Topic.create("Scrollgrep license", LicenseListener::class.java)
    }
}
