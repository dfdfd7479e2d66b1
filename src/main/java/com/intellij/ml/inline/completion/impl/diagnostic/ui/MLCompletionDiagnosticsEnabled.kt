package com.intellij.ml.inline.completion.impl.diagnostic.ui

import com.intellij.openapi.util.registry.Registry

/**
 * Whether the diagnostics tool window of ML completion is available: the registry key `ml.completion.diagnostics.enabled`.
 */
fun isMLCompletionDiagnosticsEnabled(): Boolean = Registry.`is`("ml.completion.diagnostics.enabled", false)
