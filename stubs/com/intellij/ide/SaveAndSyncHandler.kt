// Stand-in for the IDE's save handler and settings store: settings live in memory, so a save has nothing to write.
package com.intellij.ide

class SaveAndSyncHandler {
  /** Auto-save stays off until the answer is closed. */
  fun disableAutoSave(): AutoCloseable = AutoCloseable { }

  companion object {
    private val instance = SaveAndSyncHandler()
    @JvmStatic fun getInstance(): SaveAndSyncHandler = instance
  }
}
