/*
 * A session message payload that carries one integer; the data class compares instances by that
 * value.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class JsonSchemaLength(val schemaLength: Int) : SessionMessagePayload()
