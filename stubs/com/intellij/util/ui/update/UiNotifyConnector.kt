// Stand-in for the IDE's "when first shown" hook: nothing is shown here, so the work runs at once.
package com.intellij.util.ui.update

import java.awt.Component

object UiNotifyConnector {
  @JvmStatic fun doWhenFirstShown(@Suppress("UNUSED_PARAMETER") component: Component, runnable: Runnable) = runnable.run()
}
