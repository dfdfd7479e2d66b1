// Stand-in for the IDE's application lifecycle topic: the host tells its listeners once that the application has started.
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
  fun appStarted() {}

  companion object {
    @JvmField val TOPIC: Topic<AppLifecycleListener> = Topic("Application lifecycle", AppLifecycleListener::class.java)
  }
}
