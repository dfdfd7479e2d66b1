// Stand-in for the IDE's ranges to format.
package com.intellij.formatting

import com.intellij.openapi.util.TextRange

class FormatTextRanges(val range: TextRange, val processHeadingWhitespace: Boolean)
