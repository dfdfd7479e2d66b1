/*
 * Event payload that names the provider chosen for a next-edit session.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class NextEditProviderSelected(val providerId: String) : NextEditSessionMessagePayload
