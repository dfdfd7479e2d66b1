// Stand-in for the vendor's LLM model library: request parameters.
package ai.grazie.model.llm.parameters

object LLMParameters {
  const val temperature: String = "temperature"
}
