/*
 * Program entry point that passes an iterator over 1 to 5 through the imported stream extension
 * and prints each value it yields.
 */
package dev.welleria.kotlin_utilities

import dev.welleria.kotlinutilities.stream

object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        arrayOf(1, 2, 3, 4, 5).iterator().stream().forEach {
            intVal -> println(intVal)
        }
    }
}
