/*
 * Builds the context survey dialog, which reuses the shared title, description and closing text
 * area from the base survey dialog and supplies only its own report id and questions. Its
 * questions are an example image, a required multi-choice feature request question with a
 * free-text "other" option, and the shared required context rating question.
 */
package org.jetbrains.completion.full.line.impl.feedback.ide

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxItemData
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle

class FullLineInIdeContextSurveyDialog(
    project: Project,
    forTest: Boolean,
) : FullLineInIdeFeedbackSurveyDialog(project, forTest) {
    /**
     * Identifier under which this survey's answers are reported, kept distinct from the multiline
     * survey's id.
     */
    override val myFeedbackReportId: String = "flcc_context_survey"

    override fun myQuestionsContent(): Array<FeedbackBlock> {
        return arrayOf(

            sampleImage("flcc_survey_context", "png"), // Context example

            randomCheckBoxGroupBlock(
                FullLineBundle.message("full.line.survey.question.feature.request", ideName), listOf(
                    CheckBoxItemData(FullLineBundle.message("full.line.survey.answer.multiline"), "multiline"),
                    CheckBoxItemData(FullLineBundle.message("full.line.survey.answer.fim"), "fim"),
                    CheckBoxItemData(FullLineBundle.message("full.line.survey.answer.rag"), "rag"),
                    CheckBoxItemData(FullLineBundle.message("full.line.survey.answer.redcode"), "redcode"),
                ), "flcc_question_feature_request"
            ).addOtherTextField(FullLineBundle.message("full.line.survey.answer.other.specify")).requireAnswer(),

            contextQuestion(ideName)

        )
    }
}
