/*
 * Helpers shared by both survey dialogs: one picks an example image that matches the current
 * theme, and the other builds the common context rating question.
 */
package org.jetbrains.completion.full.line.impl.feedback.ide

import com.intellij.platform.feedback.dialog.uiBlocks.RadioButtonGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RadioButtonItemData
import com.intellij.ui.JBColor
import org.jetbrains.completion.full.line.impl.settings.FullLineBundle

/**
 * Chooses the light or the dark variant through JBColor.isBright(). The dark variant adds _dark
 * before the extension, so (flcc_survey_context, png) resolves to
 * /images/flcc_survey_context_dark.png on a dark theme. A missing resource throws
 * NullPointerException through the !! operator.
 */
fun sampleImage(path: String, extension: String): ImageBlock =
    if (JBColor.isBright()) ImageBlock(
        FullLineInIdeFeedbackSurveyDialog::class.java.getResource("/images/$path.$extension")!!
    ) else ImageBlock(FullLineInIdeFeedbackSurveyDialog::class.java.getResource("/images/${path}_dark.$extension")!!)

/**
 * Five-grade required rating from excellent to awful, reported under flcc_question_context.
 */
fun contextQuestion(ideName: String) = RadioButtonGroupBlock(
    FullLineBundle.message("full.line.survey.question.context", ideName), listOf(
        RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.excellent"), "excellent"),
        RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.good"), "good"),
        RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.average"), "average"),
        RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.poor"), "poor"),
        RadioButtonItemData(FullLineBundle.message("full.line.survey.answer.awful"), "awful"),
    ), "flcc_question_context"
).requireAnswer()
