package org.jetbrains.completion.full.line.language.supporters

/** How the context text is normalized before it is sent to the model. */
enum class FormatterType { Trim, Indents }
