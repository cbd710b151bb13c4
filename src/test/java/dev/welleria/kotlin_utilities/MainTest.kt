package dev.welleria.kotlin_utilities

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

class MainTest {
    @Test
    fun printsOneToFiveInOrder() {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Restored in finally, so a throwing main does not leave stdout captured for later tests.
        System.setOut(PrintStream(out, true))
        try {
            Main.main(arrayOf())
        } finally {
            System.setOut(console)
        }
        // trim drops the trailing newline, which would otherwise add an empty last line.
        assertEquals(listOf("1", "2", "3", "4", "5"), out.toString().trim().lines())
    }
}
