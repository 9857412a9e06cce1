/* Stand-in for the IDE's Dispatchers.EDT (see README): hands on to kotlinx-coroutines-swing's
 * Dispatchers.Swing, which runs coroutines on the Swing event dispatch thread. */
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

val Dispatchers.EDT: CoroutineContext
    get() = Dispatchers.Swing
