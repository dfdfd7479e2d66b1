package com.intellij.ml.llm.rust.completion.relevance.model

import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

/**
 * The filter model of Rust cloud completion. No trained model ships with the plug-in, so whatever
 * the [filterModelState], suggestions get no score and pass, as a silent model lets them.
 */
class RustJetFilterModelService(val filterModelState: FilterModelState) : RelevanceModelService
