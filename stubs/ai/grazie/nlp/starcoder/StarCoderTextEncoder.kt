// Stand-in for the vendor's StarCoder tokenizer: pieces are runs of letters, digits, spaces or single symbols, ids are their hashes.
package ai.grazie.nlp.encoder.starcoder

import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.utils.mpp.RootStreamDataLoader

class StarCoderTextEncoder private constructor() : TextEncoder {
  override fun encode(text: String): List<Int> = PIECE.findAll(text).map { it.value.hashCode() }.toList()

  companion object {
    private val PIECE = Regex("""\p{L}+|\p{N}{1,3}| +|\s|[^\p{L}\p{N}\s]""")

    /** The stand-in has no vocabulary to read, so the loader is not asked for data. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun load(loader: RootStreamDataLoader): StarCoderTextEncoder = StarCoderTextEncoder()
  }
}
