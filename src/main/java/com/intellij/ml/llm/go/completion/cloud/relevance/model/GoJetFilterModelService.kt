package com.intellij.ml.llm.go.completion.cloud.relevance.model

import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

/**
 * The filter model of Go cloud completion. No trained model ships with the plug-in, so whatever
 * the [filterModelState], suggestions get no score and pass, as a silent model lets them.
 */
class GoJetFilterModelService(val filterModelState: FilterModelState) : RelevanceModelService
