package com.intellij.ml.inline.completion.impl.logs.validation

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext
import com.intellij.internal.statistic.eventLog.validator.rules.impl.CustomValidationRule

/**
 * Statistics rule that lets a logged message through only when it is one of [allowedMessages],
 * e.g. the entry names of an enum, so no free text reaches the event log. The rule id is the
 * class's simple name.
 */
abstract class EnumLogMessageValidator : CustomValidationRule() {
  abstract val allowedMessages: List<String>

  /**
   * The rule id is the subclass's simple name, so renaming a subclass changes the id that
   * registrations refer to.
   */
  override fun getRuleId(): String = javaClass.simpleName

  /**
   * Exact, case-sensitive match, e.g. "Foo" is rejected when only "FOO" is allowed.
   */
  override fun doValidate(data: String, context: EventContext): ValidationResultType =
    if (data in allowedMessages) ValidationResultType.ACCEPTED else ValidationResultType.REJECTED
}
