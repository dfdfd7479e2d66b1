package com.intellij.ml.inline.completion.js.correctness

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.xml.analysis.XmlAnalysisBundle
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class JSInspectionMessagesTest {
  @Test
  fun `inspection messages map to stable names`() {
    assertEquals(JSInspectionMessages.JSEM_UNRESOLVED_VARIABLE,
                 JSInspectionMessages.fromMessage(JavaScriptBundle.message("javascript.unresolved.variable.name.message", "count")))
    assertEquals(JSInspectionMessages.TSEM_GENERIC_TYPE_REQUIRES_BETWEEN_TYPE_ARGUMENTS, JSInspectionMessages.fromMessage(
      JavaScriptBundle.message("typescript.validate.generic.types.inspection.error.argument.number.between", "Map", "1", "2")))
    assertEquals(JSInspectionMessages.JSEM_UNKNOWN_HTML_TAG,
                 JSInspectionMessages.fromMessage(XmlAnalysisBundle.message("xml.inspections.unknown.html.tag", "<blink>")))
  }

  @Test
  fun `the first entry in order wins, text around a message is allowed, anything else is unknown`() {
    assertEquals(JSInspectionMessages.JSEM_UNRESOLVED_VARIABLE_OR_TYPE, JSInspectionMessages.fromMessage("Unresolved variable or type Foo"))
    assertEquals(JSInspectionMessages.JSEM_DUPLICATE_DECLARATION, JSInspectionMessages.fromMessage("<html>Duplicate declaration</html>"))
    assertEquals(JSInspectionMessages.JSEM_UNKNOWN, JSInspectionMessages.fromMessage("Statement is unreachable"))
  }

  @Test
  fun `the registered log rule lets only entry names through`() {
    val rule = CustomValidationRule.getCustomValidationRule("JSLogMessageValidator")!!
    val context = EventContext.create("correctness.error", emptyMap())
    assertEquals(ValidationResultType.ACCEPTED, rule.validate("JSEM_CANNOT_RESOLVE_FILE", context))
    assertEquals(ValidationResultType.REJECTED, rule.validate("Cannot resolve file a.js", context))
  }
}
