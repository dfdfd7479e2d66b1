/*
 * Enumerates the three control model states: ON, OFF and SILENT.
 */
package com.intellij.ml.inline.completion.impl

enum class ControlModelState {
  ON, OFF, SILENT
}
