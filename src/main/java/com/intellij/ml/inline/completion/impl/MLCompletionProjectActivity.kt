/*
 * On its first run, registers one third-party tracking listener with both the dynamic plugin
 * enabler and the plugin installer.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.ide.plugins.DynamicPluginEnabler
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ml.inline.completion.impl.thirdparty.MLCompletionThirdPartiesTrackingListener
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.util.concurrent.atomic.AtomicBoolean

class MLCompletionProjectActivity : ProjectActivity {
  private val isExecuted = AtomicBoolean(false)

  override suspend fun execute(project: Project) {
    // The flag belongs to this activity instance, so later projects skip registration and no
    // duplicate listeners are added.
    if (!isExecuted.compareAndSet(false, true)) return
    coroutineToIndicator {
      val conflictsTracker = MLCompletionThirdPartiesTrackingListener.create()
      DynamicPluginEnabler.addPluginStateChangedListener(conflictsTracker)
      PluginInstaller.addStateListener(conflictsTracker)
    }
  }
}
