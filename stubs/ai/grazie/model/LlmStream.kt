// Stand-in for the vendor's LLM model library: streamed LLM answers.
package ai.grazie.model.llm.data.stream

/** One element of a streamed LLM answer. */
sealed class LLMStreamData {
  abstract val content: String
}

class LLMStreamText(override val content: String) : LLMStreamData()
