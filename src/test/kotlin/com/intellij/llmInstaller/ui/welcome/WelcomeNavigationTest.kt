/*
 * Tests the welcome guide's two navigation helpers. One is an ordered feature list whose previous
 * and next wrap around and return the feature with its index. The other is a history stack of
 * visited pages, in which null stands for the overview page.
 */
package com.intellij.llmInstaller.ui.welcome

import com.intellij.llmInstaller.ui.welcome.features.AskAboutCodeDescriptor
import com.intellij.llmInstaller.ui.welcome.features.CodeGenerationDescriptor
import com.intellij.llmInstaller.ui.welcome.features.WriteDocumentationDescriptor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WelcomeNavigationTest {
  @Test
  fun `previous and next wrap around the guide's features, and one feature has neither`() {
    val navigation = WelcomeFeaturesOrderedNavigationService()
    assertEquals(0, navigation.addFeature(CodeGenerationDescriptor))
    // With one feature there is no other to move to, so next gives null instead of wrapping back
    // to itself.
    assertNull(navigation.getNextFeature(0))
    navigation.addFeature(WriteDocumentationDescriptor)
    navigation.addFeature(AskAboutCodeDescriptor)
    // Previous of index 0 wraps to the last index, 2, and next of 2 wraps to 0; index 3 lies
    // outside the three features and gives null.
    assertEquals(AskAboutCodeDescriptor to 2, navigation.getPreviousFeature(0))
    assertEquals(CodeGenerationDescriptor to 0, navigation.getNextFeature(2))
    assertNull(navigation.getNextFeature(3))
  }

  @Test
  fun `going back skips repeated pages and ends at the overview`() {
    val history = WelcomeNavigationHistoryService()
    history.push(null)
    history.push(CodeGenerationDescriptor)
    history.push(CodeGenerationDescriptor)
    history.push(AskAboutCodeDescriptor)
    // Popping from AskAboutCode skips the repeated CodeGeneration entry and returns
    // CodeGeneration. The next pop returns the overview's null and keeps that bottom entry, so the
    // size is 1.
    assertEquals(CodeGenerationDescriptor, history.popPrevious())
    assertNull(history.popPrevious())
    assertEquals(1, history.size)
  }
}
