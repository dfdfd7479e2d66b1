// Stand-in for the AI core plug-in's statistics: a named private field of a request, never sent anywhere here.
package com.intellij.ml.llm.core.statistics.llmc

class RequestPrivateData(val name: String)
