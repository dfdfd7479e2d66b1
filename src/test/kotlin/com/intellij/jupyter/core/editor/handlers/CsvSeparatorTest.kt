/*
 * Checks how guessCsvSeparator picks the separator of a file's text, and that it gives null when
 * there is no separator, no text or no file.
 */
package com.intellij.jupyter.core.editor.handlers

import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CsvSeparatorTest {
  private fun guess(text: String): Char? = guessCsvSeparator(Files.createTempFile("sep", ".csv").toFile().apply { writeText(text) })

  @Test
  fun `the separator met most often wins, and none is guessed without one`() {
    // Four semicolons against the two commas inside the decimal numbers, so ';' wins.
    assertEquals(';', guess("a;b;c\n1,5;2,5;3\n"))
    assertEquals(',', guess("a,b\n1,2\n"))
    assertEquals('\t', guess("a\tb\tc\n1\t2\t3\n"))
    assertNull(guess("just words\n"))
    assertNull(guess(""))
    assertNull(guessCsvSeparator(File("/nonexistent/file.csv")))
  }
}
