/*
 * On project open, asks the user whether to enable sending usage statistics, offering the IDE's
 * default usage statistics consent. execute first checks shouldSkip, then switches to the EDT,
 * records that the question was asked, and shows a modal dialog. The dialog has a description
 * label, a consent settings panel, and two buttons: OK, labeled with the consent name, and "do not
 * send". Unless the dialog ends with the close exit code, the consent is saved as accepted for OK
 * and declined otherwise.
 */
package org.jetbrains.completion.full.line.impl.platform.logs

import com.intellij.ide.IdeBundle
import com.intellij.ide.gdpr.Consent
import com.intellij.ide.gdpr.ConsentOptions
import com.intellij.ide.gdpr.ConsentSettingsUi
import com.intellij.ide.util.PropertiesComponent
import com.intellij.internal.statistic.utils.StatisticsUploadAssistant
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.AppUIUtil
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.PlatformUtils
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.completion.full.line.FullLinePluginInfo
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel

internal class SendingLogsRequestActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        if (shouldSkip()) return

        // With no default consent there is nothing to offer, and the asked flag stays unset, so a
        // later project open checks again.
        val defaultConsent = ConsentOptions.getInstance().defaultUsageStatsConsent ?: return

        withContext(Dispatchers.EDT) {
            // The flag is stored before the dialog opens, so the question is not repeated however
            // the dialog ends.
            PropertiesComponent.getInstance().setValue(ALREADY_ASKED_PROPERTY, true)
            askToEnableSending(project, defaultConsent)
        }
    }

    /**
     * Returns true in a headless environment, when the plugin is bundled, when sending is already
     * allowed, when the user was already asked, or under the AndroidStudio platform prefix.
     */
    private fun shouldSkip(): Boolean {
        return ApplicationManager.getApplication().isHeadlessEnvironment
            || FullLinePluginInfo.isBundled()
            || StatisticsUploadAssistant.isSendAllowed()
            || PropertiesComponent.getInstance().getBoolean(ALREADY_ASKED_PROPERTY)
            ||
            PlatformUtils.getPlatformPrefix() == "AndroidStudio"
    }

    private fun askToEnableSending(project: Project, consent: Consent) {
        val dialog = object : DialogWrapper(project, false) {
            override fun createNorthPanel(): JComponent {
                val description = "<html>" +
                    FullLineBundle.message("full.line.ask.for.logs.dialog.text.description.1") +
                    "<br>" +
                    FullLineBundle.message("full.line.ask.for.logs.dialog.text.description.2") + "</html>"
                
                return JLabel(description).apply {
                    border = JBUI.Borders.emptyTop(5)
                }
            }

            override fun createCenterPanel(): JComponent {
                val consentSettings = ConsentSettingsUi(false).apply {
                    // The panel shows only this one consent, initialized from its current state.
                    reset(listOf(consent))
                }
                return consentSettings
            }

            override fun createDefaultActions() {
                super.createDefaultActions()
                // init() is invoked from this override, right after the default actions are
                // created.
                init()
            }

            override fun createActions(): Array<Action> {
                setOKButtonText(consent.name)

                val doNotSend = object : DialogWrapperAction(IdeBundle.message("button.do.not.send")) {
                    override fun doAction(e: ActionEvent) {
                        close(2)
                    }
                }

                return arrayOf(okAction, doNotSend)
            }
        }

        dialog.title = FullLineBundle.message("full.line.ask.for.logs.dialog.title")
        dialog.pack()
        // After pack, the height is raised by 75 pixels, scaled for the current UI scale.
        dialog.setSize(dialog.window.width, dialog.window.height + JBUIScale.scale(75))
        dialog.show()

        val exitCode = dialog.exitCode

        if (exitCode == DialogWrapper.CLOSE_EXIT_CODE) return

        // For example, OK (exit code 0) saves the consent as accepted, while cancel (exit code 1)
        // saves it as declined.
        AppUIUtil.saveConsents(listOf(consent.derive(exitCode == DialogWrapper.OK_EXIT_CODE)))
    }

    companion object {
        /**
         * PropertiesComponent key for the flag that records whether the user was already asked.
         */
        private const val ALREADY_ASKED_PROPERTY = "full.line.logs.sending.asked"
    }
}
