package com.intellij.ml.inline.completion.impl

import kotlinx.coroutines.flow.Flow

/**
 * A proposal that arrives in chunks: each [Data] holds the next piece of text and the details known so far.
 */
class StreamingProposal(val data: Flow<Data>) {
  /**
   * Each chunk gets its own empty holder unless details are passed.
   */
  class Data(val proposal: String, val details: DetailsHolder = MLCompletionProposalsDetails())
}
