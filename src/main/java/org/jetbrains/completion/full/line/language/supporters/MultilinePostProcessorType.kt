package org.jetbrains.completion.full.line.language.supporters

/** How a multi-line answer of the model is cut: [Default] keeps the first block, [Empty] keeps all of it. */
enum class MultilinePostProcessorType { Default, Empty }
