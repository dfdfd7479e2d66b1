// Stand-in for the IDE's editor settings: which languages show sticky lines.
package com.intellij.openapi.editor.ex

class EditorSettingsExternalizable private constructor() {
  /**
   * Kept only in memory; the IDE's editor settings are saved between sessions.
   */
  private val stickyLinesOff = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

  fun setStickyLinesShownFor(languageId: String, shown: Boolean) {
    if (shown) stickyLinesOff.remove(languageId) else stickyLinesOff.add(languageId)
  }

  fun areStickyLinesShown(languageId: String): Boolean = languageId !in stickyLinesOff

  companion object {
    private val instance = EditorSettingsExternalizable()
    @JvmStatic fun getInstance(): EditorSettingsExternalizable = instance
  }
}
