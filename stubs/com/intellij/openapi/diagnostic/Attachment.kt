// Stand-in for the IDE's file attached to an error report.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val displayText: String)
