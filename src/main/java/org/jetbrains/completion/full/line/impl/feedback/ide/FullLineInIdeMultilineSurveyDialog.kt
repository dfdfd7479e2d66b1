/*
 * Builds the multiline survey dialog on top of the shared base survey dialog. Its questions are an
 * example image, a required single-choice question keyed flcc_question_multiline with answers from
 * always through never plus a none option, and the shared required context rating question.
 */
package org.jetbrains.completion.full.line.impl.feedback.ide

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RadioButtonGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RadioButtonItemData
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle

class FullLineInIdeMultilineSurveyDialog(
    project: Project,
    forTest: Boolean,
) : FullLineInIdeFeedbackSurveyDialog(project, forTest) {
    /**
     * Report identifier for this survey's answers.
     */
    override val myFeedbackReportId: String = "flcc_multiline_survey"

    /**
     * Unlike the context survey, the main question here is a single-choice group with no free-text
     * option, and the example image is a jpg.
     */
    override fun myQuestionsContent(): Array<FeedbackBlock> {
        return arrayOf(

            sampleImage("flcc_survey_multiline", "jpg"), // Multiline example

            RadioButtonGroupBlock(
                FullLineBundle.message("full.line.survey.question.multiline"), listOf(
                    RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.always"), "always"),
                    RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.majority"), "majority"),
                    RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.half"), "half"),
                    RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.minority"), "minority"),
                    RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.never"), "never"),
                    RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.none"), "none"),
                ), "flcc_question_multiline"
            ).requireAnswer(),

            contextQuestion(ideName)

        )
    }
}
