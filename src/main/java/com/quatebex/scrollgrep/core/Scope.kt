/*
 * Closed set of scope choices: all output, last command, or one command by id.
 */
package com.quatebex.scrollgrep.core

sealed interface Scope {
    data object AllOutput : Scope
    data object LastCommand : Scope
    data class Command(val id: String) : Scope
}
