/*
 * Lists why multi-line completion was allowed or refused; each constant records whether multi-line
 * text is permitted.
 */
package com.intellij.ml.inline.completion.impl.inline

enum class MultiLineApplicabilityResult(val isApplicable: Boolean) {
  DISABLED_BY_LANGUAGE_KIT(false),
  ENABLED_DIRECT_CALL(true),
  ENABLED_SHOW_REST(true),
  ENABLED_AFTER_SUGGESTION_INSERTED(true),
  DISABLED_BY_LOOKUP(false),
  DISABLED_BY_LANGUAGE_SUPPORTER(false),
  ENABLED(true),

  /**
   * Multi-line completion is enforced.
   */
  ENFORCED(true),

  DISABLED_BY_VALUABLE_ON_THE_RIGHT(false)
}
