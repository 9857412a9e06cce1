package com.quatebex.scrollgrep.links

/**
 * One recognised form a path takes inside log text.
 */
enum class LinkKind {
    /** Bare or qualified path, optionally with :line[:col]. */
    PATH,

    /** JVM frame, `at pkg.Type.method(File.kt:42)`: path is the file name. */
    JVM_FRAME,

    /** `File "/x/y.py", line 12`. */
    PYTHON,

    /** `at fn (/x/y.js:12:5)`, node and friends. */
    NODE,

    /** `/abs/path.go:42` frame lines. */
    GO
}
