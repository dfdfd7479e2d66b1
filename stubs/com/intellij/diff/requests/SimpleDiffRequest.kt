// Stand-in for the IDE's two-sided diff request.
package com.intellij.diff.requests

import com.intellij.diff.DocumentContent

class SimpleDiffRequest(val title: String?, val content1: DocumentContent, val content2: DocumentContent, val title1: String?, val title2: String?)
