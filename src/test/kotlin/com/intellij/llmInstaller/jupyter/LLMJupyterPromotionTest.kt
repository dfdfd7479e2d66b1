/*
 * Tests when the Jupyter AI promotion is offered. Before each test, the three stored promotion
 * properties are unset and the registry key that forces the promotion on is set. After each test,
 * that key is reset to its default. The event carries only the project and answers null for every
 * other data key. One test shows that the promo action hides itself once it has been performed.
 * The other shows that a first-show time fifteen days back ends the promotion, and that it stays
 * off after that timestamp is removed.
 */
package com.intellij.llmInstaller.jupyter

import com.intellij.ide.util.PropertiesComponent
import com.intellij.llmInstaller.aiTestProject
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.registry.Registry
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class LLMJupyterPromotionTest {
  private val keys = listOf("llm.jupyter.promotion.expired", "llm.jupyter.promote.button.clicked", "llm.jupyter.promote.first.show.timestamp")
  /**
   * JUnit 5 creates a new test instance per test method by default, so each test opens its own
   * project.
   */
  private val project = aiTestProject()
  private val event = AnActionEvent(DataContext { if (it == CommonDataKeys.PROJECT.name) project else null })

  @BeforeEach
  fun alwaysOn() {
    keys.forEach { PropertiesComponent.getInstance().unsetValue(it) }
    Registry.get("llm.jupyter.promotion.always.on").setValue(true)
  }

  @AfterEach
  fun reset() = Registry.get("llm.jupyter.promotion.always.on").resetToDefault()

  @Test
  fun `the promotion shows until it is clicked`() {
    val action = com.intellij.llmInstaller.jupyter.actions.LLMJupyterPromoAction()
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)
    action.actionPerformed(event)
    // update is called again because the presentation keeps its previous state until it is
    // recomputed.
    action.update(event)
    assertFalse(event.presentation.isEnabledAndVisible)
  }

  @Test
  fun `the promotion ends 14 days after it was first shown`() {
    // 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms, which is one day beyond the fourteen days named
    // by the test.
    val fifteenDaysAgo = System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000
    PropertiesComponent.getInstance().setValue("llm.jupyter.promote.first.show.timestamp", fifteenDaysAgo.toString())
    assertFalse(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
    PropertiesComponent.getInstance().unsetValue("llm.jupyter.promote.first.show.timestamp")
    // With the timestamp unset, the promotion is still off, so removing the stored first-show time
    // does not undo its end.
    assertFalse(LLMJupyterPromotionUtils.checkIsPromotionEnabled(event))
  }
}
