package org.jetbrains.completion.full.line.local.suggest.collector

import org.jetbrains.completion.full.line.FullLineCompletionGenerator

/** The completion pipeline of one local model, run by its [generator]. */
class FullLineGenerationFacade<G : FullLineCompletionGenerator>(val generator: G)
