// Stand-in for the IDE's command completion items.
package com.intellij.codeInsight.completion.command

import com.intellij.codeInsight.lookup.LookupElement

abstract class CommandCompletionLookupElement : LookupElement()
