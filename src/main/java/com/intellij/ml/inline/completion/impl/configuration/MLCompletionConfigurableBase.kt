/*
 * Base for settings pages built with the Kotlin UI DSL: subclasses implement
 * createSwitchableContent, and the final createContent builds the panel by calling it, ignoring
 * the returned predicate.
 */
package com.intellij.ml.inline.completion.impl.configuration

import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.UiDslUnnamedConfigurable
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.layout.ComponentPredicate

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class MLCompletionConfigurableBase : UiDslUnnamedConfigurable.Simple(), SearchableConfigurable {
  abstract fun Panel.createSwitchableContent(): ComponentPredicate
  final override fun Panel.createContent() {
    createSwitchableContent()
  }
}
