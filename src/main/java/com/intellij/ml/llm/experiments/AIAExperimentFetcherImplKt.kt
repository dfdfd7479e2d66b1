/*
 * Converts raw experiment data into processed form, keeping only group ids and passing a fixed
 * trailing constant.
 */
@file:JvmName("AIAExperimentFetcherImplKt")

package com.intellij.ml.llm.experiments

import com.intellij.ml.inline.completion.experiment.extendable.ProcessedExperimentData
import com.intellij.ml.llm.completion.cloud.experiments.RawAIExperimentData

fun RawAIExperimentData.toProcessed() = ProcessedExperimentData(languageId, releaseVersion, userFraction, groups.map { it.id }, 42)
