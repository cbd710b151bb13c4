package dev.welleria.kotlin_utilities

object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        // Prints 1 through 5 in array order, one per line.
        KotlinUtilities.toStream(arrayOf(1, 2, 3, 4, 5).iterator(), false).forEach {
            intVal -> println(intVal)
        }
    }
}
