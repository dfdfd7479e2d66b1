// Stand-in for the Amper plug-in's sync events.
package com.intellij.amper.project.sync

import com.intellij.util.messages.Topic

class AmperSyncTaskDescriptor
class AmperSyncResult

interface AmperSyncListener {
  fun syncFinished(task: AmperSyncTaskDescriptor, result: AmperSyncResult)

  companion object {
    @JvmField val TOPIC: Topic<AmperSyncListener> = Topic("Amper sync", AmperSyncListener::class.java)
  }
}
