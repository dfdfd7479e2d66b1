package com.intellij.ml.inline.completion.impl.diagnostic

/**
 * Which of a provider's caches answered: the one of raw proposals or the one of analyzed proposals.
 */
enum class PluginCacheType { Raw, Analyzed }
