// Stand-in for the IDE's settings migration facts: AI was not turned off in the settings this installation came from.
package com.intellij.openapi.application.migrations

fun isAIDisabledBeforeMigrated(): Boolean = false
