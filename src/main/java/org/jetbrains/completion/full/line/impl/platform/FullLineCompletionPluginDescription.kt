/*
 * Describes full line completion to the ML completion platform, with both display names taken from
 * the message bundle.
 */
package org.jetbrains.completion.full.line.impl.platform

import com.intellij.ml.inline.completion.impl.MLCompletionPluginDescription
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle
import org.jetbrains.completion.full.line.settings.FullLineSettings

class FullLineCompletionPluginDescription : MLCompletionPluginDescription {
    override val name: String
        get() = FullLineBundle.message("full.line.name")
    override val secondName: String
        get() = FullLineBundle.message("full.line.name.second")
    /**
     * Read from settings on each access, so changes show without recreating this object.
     */
    override val isCompletionEnabled: Boolean
        get() = FullLineSettings.getInstance().isEnabled
}
