package com.intellij.ml.llm.css.completion.cloud.relevance.model

import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

/**
 * The filter model of CSS cloud completion. No trained model ships with the plug-in, so whatever
 * the [filterModelState], suggestions get no score and pass, as a silent model lets them.
 */
class CSSJetFilterModelService(val filterModelState: FilterModelState) : RelevanceModelService
