package com.intellij.ml.inline.completion.impl.relevance

/**
 * Gives the relevance (filter) model of a language kit; [EMPTY] has none, so proposals pass unchecked.
 */
interface RelevanceModelService {
  companion object {
    /**
     * One shared instance that overrides nothing.
     */
    val EMPTY: RelevanceModelService = object : RelevanceModelService {}
  }
}

/**
 * Which relevance model a language uses: the default one, none that filters (its verdict is only logged), or the second version.
 */
enum class FilterModelState { UseDefault, Silent, UseVersion2 }
