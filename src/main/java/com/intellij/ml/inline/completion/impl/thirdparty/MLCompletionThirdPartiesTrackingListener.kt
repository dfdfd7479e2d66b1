package com.intellij.ml.inline.completion.impl.thirdparty

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginEnableStateChangedListener
import com.intellij.ide.plugins.PluginStateListener
import com.intellij.ml.inline.completion.impl.MLCompletionNotifications

/**
 * Watches plug-ins being installed, removed, enabled and disabled, and tells the user when a conflict with another
 * vendor's inline completion appears or goes away.
 */
class MLCompletionThirdPartiesTrackingListener private constructor(private var hadConflict: Boolean) :
  PluginEnableStateChangedListener, PluginStateListener {

  /**
   * Every plug-in event re-checks the whole conflict state instead of looking at the descriptors
   * passed in.
   */
  override fun stateChanged(pluginDescriptors: List<IdeaPluginDescriptor>, enable: Boolean) = update()

  override fun install(descriptor: IdeaPluginDescriptor) = update()

  override fun uninstall(descriptor: IdeaPluginDescriptor) = update()

  /**
   * Synchronized so concurrent events read and update hadConflict one at a time, and each change
   * notifies once.
   */
  @Synchronized
  private fun update() {
    val hasConflict = MLCompletionThirdPartyConflictSupport.getInstance().conflictExists()
    // Only a change of state notifies; repeated events with the same state stay silent.
    if (hasConflict == hadConflict) return
    hadConflict = hasConflict
    if (hasConflict) MLCompletionNotifications.ThirdParties.showConflictCreated()
    else MLCompletionNotifications.ThirdParties.showConflictResolved()
  }

  companion object {
    /** A tracker of the current state; a conflict that already exists is told at once. */
    fun create(): MLCompletionThirdPartiesTrackingListener {
      // A conflict that exists at creation is shown at once; otherwise nothing is shown until a
      // change.
      val conflict = MLCompletionThirdPartyConflictSupport.getInstance().conflictExists()
      if (conflict) MLCompletionNotifications.ThirdParties.showConflictCreated()
      return MLCompletionThirdPartiesTrackingListener(conflict)
    }
  }
}
