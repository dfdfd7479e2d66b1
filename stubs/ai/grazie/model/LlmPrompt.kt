// Stand-in for the vendor's LLM model library: prompt ids.
package ai.grazie.model.llm.prompt

@JvmInline
value class LLMPromptID(val id: String)
