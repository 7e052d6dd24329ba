/*
 * Dumps recent logcat output through a child process; failures come back as one message line, not
 * an exception.
 */
package com.lorbevan.tv.debug

/** Lectura acotada de las últimas líneas de logcat. */
object EduLogReader {

    fun readRecentLines(maxLines: Int = 300): List<String> {
        return try {
            // -d dumps and exits, -t keeps the last maxLines, -v time gives the format the overlay
            // regex expects, and merged stderr is returned as ordinary lines.
            val process = ProcessBuilder(
                "logcat",
                "-d",
                "-t",
                "$maxLines",
                "-v",
                "time",
            ).redirectErrorStream(true).start()

            process.inputStream.bufferedReader().readLines()
        } catch (e: Exception) {
            listOf("No se pudo leer logcat: ${e.message}")
        }
    }
}
