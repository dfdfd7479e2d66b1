// Stand-in for the vendor's LLM model library: profile and prompt ids, chats, parameters and streamed LLM answers.
package ai.grazie.model.llm.profile

@JvmInline
value class LLMProfileID(val id: String)
