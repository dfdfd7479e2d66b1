// Stand-in for the .NET IDE frontend's conversion of editor ranges to protocol ranges.
package com.jetbrains.rdclient.util.idea

import com.intellij.openapi.util.TextRange
import com.jetbrains.rider.model.RdTextRange

fun TextRange.toRdTextRange(): RdTextRange = RdTextRange(startOffset, endOffset)
