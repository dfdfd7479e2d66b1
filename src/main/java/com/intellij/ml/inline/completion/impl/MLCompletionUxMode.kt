package com.intellij.ml.inline.completion.impl

/**
 * How inline suggestions live beside the completion lookup: on their own, or as a lookup item when both show at once.
 */
enum class MLCompletionUxMode { Independent, LookupItemWhenCollision }
