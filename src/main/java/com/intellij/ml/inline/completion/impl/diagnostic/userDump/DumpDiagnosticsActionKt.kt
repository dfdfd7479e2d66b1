@file:JvmName("DumpDiagnosticsActionKt")

package com.intellij.ml.inline.completion.impl.diagnostic.userDump

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

// How long completion events are collected before the dump is written.
internal val COLLECTION_TIME: Duration = 1.minutes
