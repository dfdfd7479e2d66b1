/*
 * Base for the in-IDE full line completion surveys. Subclasses provide a report id and their
 * question blocks, and this class places them between a shared title, a description and a final
 * free-text area. It also supplies the system data attached to the report and a dialog that shows
 * that data. It calls the dialog's init() from its own constructor, so subclasses need no setup
 * call of their own.
 */
package org.jetbrains.completion.full.line.impl.feedback.ide

import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.showFeedbackSystemInfoDialog
import com.intellij.platform.feedback.dialog.uiBlocks.DescriptionBlock
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TextAreaBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TopLabelBlock
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle

abstract class FullLineInIdeFeedbackSurveyDialog(
    project: Project,
    forTest: Boolean,
) : BlockBasedFeedbackDialog<FullLineFeedbackSystemData>(project, forTest) {

    /**
     * Product name of the running IDE, inserted into the title, the description and several
     * question texts.
     */
    protected val ideName: String = ApplicationNamesInfo.getInstance().fullProductName
    abstract fun myQuestionsContent(): Array<FeedbackBlock>

    /**
     * One above the version the parent class reports.
     */
    override val myFeedbackJsonVersion: Int = super.myFeedbackJsonVersion + 1
    /**
     * Collected once on first read; every later read returns the same instance.
     */
    override val mySystemInfoData: FullLineFeedbackSystemData by lazy { FullLineFeedbackSystemData.getCurrentData() }
    /**
     * Shows the standard system info plus one row per plugin-specific field, each value rendered
     * with toString.
     */
    override val myShowFeedbackSystemInfoDialog: () -> Unit = {
        showFeedbackSystemInfoDialog(myProject, mySystemInfoData.systemInfo) {
            row("FLCC Plugin version:") {
                label(mySystemInfoData.flccPluginVersion.toString())
            }
            row("Accepted count:") {
                label(mySystemInfoData.acceptedCount.toString())
            }
            row("Language:") {
                label(mySystemInfoData.language.toString())
            }
            row("Group:") {
                label(mySystemInfoData.group.toString())
            }
            row("Sessions to notify:") {
                label(mySystemInfoData.sessionsToNotify.toString())
            }
            row("Coefficient threshold:") {
                label(mySystemInfoData.coefficientThreshold.toString())
            }
        }
    }

    override val myTitle: String = FullLineBundle.message("full.line.survey.title", ideName)

    /**
     * A getter, so the list and the subclass questions are rebuilt on every read. The subclass
     * blocks are spread between the header blocks and the closing text area.
     */
    override val myBlocks: List<FeedbackBlock>
        get() = listOf(
            TopLabelBlock(FullLineBundle.message("full.line.survey.title", ideName)),
            DescriptionBlock(FullLineBundle.message("full.line.survey.description", ideName)),
            *myQuestionsContent(),
            TextAreaBlock(FullLineBundle.message("full.line.survey.question.last.text"), "textarea")
        )

    init {
        init()
    }
}
