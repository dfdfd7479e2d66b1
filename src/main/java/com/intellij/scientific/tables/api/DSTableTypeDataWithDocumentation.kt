/*
 * Value holder for a short name, a framework name and a documentation URL.
 */
package com.intellij.scientific.tables.api

data class DSTableTypeDataWithDocumentation(
  val shortName: String,
  val frameworkName: String,
  val documentationUrl: String
)
