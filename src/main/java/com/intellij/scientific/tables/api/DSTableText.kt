/*
 * Serializable pair of a table's static text and its plain-text form.
 */
package com.intellij.scientific.tables.api

import kotlinx.serialization.Serializable

@Serializable
data class DSTableText(val staticTableText: String, val plainText: String)
