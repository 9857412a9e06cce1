/*
 * A pattern's mode is INCLUDE or EXCLUDE, and PatternSpec defaults to INCLUDE.
 */
package com.quatebex.scrollgrep.core

enum class PatternMode {
    INCLUDE, EXCLUDE;
}
