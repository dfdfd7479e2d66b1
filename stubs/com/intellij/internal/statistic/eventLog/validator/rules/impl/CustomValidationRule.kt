// Stand-in for the IDE's statistics validation: a custom rule, registered as an extension, checks a field value before it is logged.
package com.intellij.internal.statistic.eventLog.validator.rules.impl

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.openapi.extensions.ExtensionPointName

abstract class CustomValidationRule {
  abstract fun getRuleId(): String

  open fun acceptRuleId(ruleId: String?): Boolean = ruleId == getRuleId()

  fun validate(data: String, context: EventContext): ValidationResultType = doValidate(data, context)

  protected abstract fun doValidate(data: String, context: EventContext): ValidationResultType

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<CustomValidationRule>("com.intellij.statistics.validation.customValidationRule")

    /** The registered rule that the event-log scheme names by [ruleId], as the statistics validator finds it. */
    @JvmStatic
    fun getCustomValidationRule(ruleId: String): CustomValidationRule? = EP_NAME.extensionList.firstOrNull { it.acceptRuleId(ruleId) }
  }
}
