package org.jetbrains.completion.full.line.impl.feedback.ide

import com.intellij.ml.inline.completion.impl.testEditor
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FullLineInIdeSurveyDialogTest {
  @Test
  fun `the multiline survey shows its title, the questions with their answers and the last text area`() {
    val project = testEditor("", "a.php").project!!
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
      FullLineInIdeMultilineSurveyDialog(project, true).show()
    }
    finally {
      System.setOut(stdout)
    }
    val text = out.toString()
    assertTrue("label: Full line code completion in IDE" in text, text)
    assertTrue("How often are the suggestions of several lines what you meant? *" in text && "About half of the time" in text, text)
    assertTrue("How well do the suggestions of IDE fit the code around them? *" in text, text)
    assertTrue(text.indexOf("Awful") < text.indexOf("label: Anything else you would like to tell us?"), text)
  }
}
