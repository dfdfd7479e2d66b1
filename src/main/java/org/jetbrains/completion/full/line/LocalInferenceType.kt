package org.jetbrains.completion.full.line

/** How a local model is run: by the native llama server beside the IDE. */
enum class LocalInferenceType { NATIVE_LLAMA }
