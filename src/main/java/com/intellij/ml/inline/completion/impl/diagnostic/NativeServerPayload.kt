/*
 * Declares an empty sealed base type; Kotlin requires its subclasses to share this package and
 * module.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
sealed class NativeServerPayload {
}
