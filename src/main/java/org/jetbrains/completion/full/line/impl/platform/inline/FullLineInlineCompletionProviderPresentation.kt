/*
 * Builds the tooltip shown for the full line inline completion provider. getTooltip gathers a
 * localized name and comment, the full line status bar icon and three actions, and passes them to
 * the platform's default provider tooltip factory. The nested action keeps the project given to
 * getTooltip, which may be null, and uses it later when it is clicked.
 */
package org.jetbrains.completion.full.line.impl.platform.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.tooltip.InlineCompletionTooltipFactory
import com.intellij.fullLine.core.icons.FullLineIcons
import com.intellij.icons.AllIcons
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.ml.inline.completion.impl.inline.MLCompletionGoToSettingsAction
import com.intellij.ml.inline.completion.impl.inline.MLCompletionSwitchInlineHintAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import org.jetbrains.completion.full.line.FullLinePluginInfo
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle

class FullLineInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {
    override fun getTooltip(project: Project?): JComponent {
        val displayName = FullLineBundle.message("full.line.inline.provider.display.name")
        val displayComment = FullLineBundle.message("full.line.inline.provider.display.comment")
        val icon = FullLineIcons.StatusBar.FullLine
        // The actions go to the factory in this order; the settings and plugin actions get the
        // possibly null project, while the hint switch takes none.
        val actions = arrayOf(
            MLCompletionGoToSettingsAction(project),
            GoToPluginDescription(project),
            MLCompletionSwitchInlineHintAction()
        )
        return InlineCompletionTooltipFactory.defaultProviderTooltip(displayName, displayComment, icon, actions)
    }

    /**
     * The action's text comes from the bundle, it has no description, and it shows the general
     * info icon.
     */
    private class GoToPluginDescription(
        private val project: Project?,
    ) : AnAction(
        FullLineBundle.message("full.line.tooltip.action.open.more.info"),
        null,
        AllIcons.General.ShowInfos
    ) {
        override fun actionPerformed(e: AnActionEvent) {
            // If the plugin info or its id is null, the click does nothing; otherwise the plugin
            // manager opens, filtered to this plugin's id. The return inside let leaves
            // actionPerformed with Unit.
            val pluginDescriptor = FullLinePluginInfo.get()
            pluginDescriptor?.pluginId?.let { pluginId ->
                return PluginManagerConfigurable.showPluginConfigurable(project, listOf(pluginId))
            }
        }
    }
}
