/*
 * Checks which spans of a terminal line LinkFinder.find offers as links. The helper formats each
 * candidate as its printed span, its kind and path, and its line and column, where a missing
 * number prints as null. Together the tests show the order in which rules claim text, and how
 * urls, JVM, Python, Node and Go frames, and bare paths are told apart from versions, numbers and
 * plain words.
 */
package com.quatebex.scrollgrep.links

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class LinkFinderTest {
    /** Each candidate as "printed span -> kind path:line:column". */
    private fun links(line: String) = LinkFinder.find(line).map {
        "${line.substring(it.start, it.end)} -> ${it.kind} ${it.path}:${it.line}:${it.column}"
    }

    @Test
    fun `urls - file urls link without trailing punctuation, others claim their text`() {
        // The span drops the wrapping parentheses and the trailing period. The path is the url's
        // path with line and column split off.
        assertEquals(listOf("file:///tmp/a.kt:12:3 -> PATH /tmp/a.kt:12:3"), links("see (file:///tmp/a.kt:12:3)."))
        assertEquals(listOf("file:///tmp/x.log -> PATH /tmp/x.log:null:null"), links("at file:///tmp/x.log,"))
        // Other urls yield no candidate, and their text is not searched again, so App.kt:3 inside
        // one is not linked.
        assertEquals(emptyList<String>(), links("docs https://host.io/src/main/App.kt:3 and ftp://h/a.txt"))
    }

    @Test
    fun `jvm frames resolve by file name and package suffix`() {
        val c = LinkFinder.find("\tat com.x.Foo.bar(Foo.kt:42)").single()
        // The span 18..27 covers only Foo.kt:42 inside the parentheses. The suffix joins the
        // package com.x, taken from the frame's class name, with the file name.
        assertEquals(LinkCandidate(18, 27, LinkKind.JVM_FRAME, "Foo.kt", 42, pathSuffix = "com/x/Foo.kt"), c)
        assertEquals("java/lang/Thread.java", LinkFinder.find("at java.base/java.lang.Thread.run(Thread.java:833)").single().pathSuffix)
        assertEquals("Main.kt", LinkFinder.find("at Main.main(Main.kt:1)").single().pathSuffix)
    }

    @Test
    fun `python, node and go frames`() {
        assertEquals(
            listOf("File \"/x/foo.py\", line 12 -> PYTHON /x/foo.py:12:null"),
            links("  File \"/x/foo.py\", line 12, in fn"),
        )
        assertEquals(listOf("/x/foo.js:12:5 -> NODE /x/foo.js:12:5"), links("    at fn (/x/foo.js:12:5)"))
        assertEquals(listOf("./src/a.ts:3:9 -> NODE ./src/a.ts:3:9"), links("    at ./src/a.ts:3:9"))
        // The +0x210 after a Go frame stays outside the span.
        assertEquals(listOf("/abs/consumer.go:88 -> GO /abs/consumer.go:88:null"), links("\t/abs/consumer.go:88 +0x210"))
        // Not indented: only the generic path rule applies.
        assertEquals(listOf("/abs/consumer.go:88 -> PATH /abs/consumer.go:88:null"), links("/abs/consumer.go:88 +0x210"))
    }

    @Test
    fun `claim order - earlier rules own their text`() {
        // The file url is taken by the url rule before the node rule sees it.
        assertEquals(listOf("file:///x/m.mjs:1:2 -> PATH /x/m.mjs:1:2"), links("    at file:///x/m.mjs:1:2"))
        assertEquals(
            listOf("b.txt -> PATH b.txt:null:null", "Foo.kt:1 -> JVM_FRAME Foo.kt:1:null", "src/c.kt:4 -> PATH src/c.kt:4:null"),
            links("b.txt at p.Foo.f(Foo.kt:1) https://h/x.kt src/c.kt:4"),
        )
    }

    @Test
    fun `bare paths - separators, extensions, line and column, trailing periods`() {
        assertEquals(
            listOf(
                "src/main/App.kt:10:5 -> PATH src/main/App.kt:10:5",
                "./a/b -> PATH ./a/b:null:null",
                "~/notes.md -> PATH ~/notes.md:null:null",
                "C:\\dir\\f.txt:7 -> PATH C:\\dir\\f.txt:7:null",
                "events.ts -> PATH events.ts:null:null",
            ),
            links("src/main/App.kt:10:5 ./a/b ~/notes.md C:\\dir\\f.txt:7 events.ts"),
        )
        assertEquals(listOf("src/App.kt -> PATH src/App.kt:null:null"), links("Wrote src/App.kt."))
        // Trailing periods are cut, even three of them, but dots inside the name stay.
        assertEquals(listOf("../up/v1.2 -> PATH ../up/v1.2:null:null"), links("in ../up/v1.2..."))
        assertEquals(listOf("out.txt:3 -> PATH out.txt:3:null"), links("at out.txt:3."))
    }

    @Test
    fun `versions, numbers and bare words are not paths`() {
        assertEquals(emptyList<String>(), links("version 0.1.0, v1.2.3 or 1.2.3rc1 took 3.14 s; hello world"))
        // Versions and decimals alone give nothing, but a jar file name that contains a version is
        // a path.
        assertEquals(listOf("lib-1.2.3.jar -> PATH lib-1.2.3.jar:null:null"), links("using lib-1.2.3.jar"))
        assertEquals(emptyList<String>(), links(""))
        assertEquals(emptyList<String>(), links("user@host foo-bar"))
    }
}
