package com.intellij.ml.inline.completion.cpp

import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfigurator

/**
 * C/C++ proposals go through the predefined pipeline steps only.
 */
object OCPipelineConfigurator : MLCompletionPipelineConfigurator by MLCompletionPipelineConfigurator.Empty
