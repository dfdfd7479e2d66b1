package com.intellij.ml.inline.completion.impl.thirdparty

import com.intellij.ide.plugins.DynamicPluginEnabler
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginId
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ml.inline.completion.impl.MLCompletionPluginDescription
import com.intellij.ml.inline.completion.impl.registerExtension
import com.intellij.ml.inline.completion.impl.testEditor
import com.intellij.notification.Notifications
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThirdPartyConflictTest {
  class TestDescription : MLCompletionPluginDescription {
    override val name = "Test Completion"
    override val secondName = "Test"
    override val isCompletionEnabled = true
  }

  @Test
  fun `installing another vendor's inline completion is told to the user, and disabling it too`() {
    // The plug-in registers at most two descriptions (cloud and full line); one is added only when none is.
    if (MLCompletionPluginDescription.all().isEmpty()) {
      registerExtension("com.intellij.ml.inline.completion.completionDescription", TestDescription::class.java)
    }
    testEditor("x = 1\n") // opening a project runs the startup activity that starts tracking
    val other = IdeaPluginDescriptor(PluginId("other.completion"), "Other Completion", setOf("com.intellij.inline.completion.provider"))
    val shown = Notifications.Bus.shown.size

    PluginInstaller.install(other)
    assertTrue(MLCompletionThirdPartyConflictSupport.getInstance().conflictExists())
    assertTrue(MLCompletionThirdPartyConflictSupport.getInstance().getConflictHtmlMessage(false).contains("Other Completion"))
    DynamicPluginEnabler.disable(listOf(other))

    val titles = Notifications.Bus.shown.drop(shown).filter { it.groupId == "ML Completion Plugin" }.map { it.title }
    assertEquals(2, titles.size)
    // Every registered completion plug-in (the cloud one too) takes part, so the title may name them together.
    assertTrue(titles[0].contains("conflict"), titles[0])
    PluginInstaller.uninstall(other)
  }
}
