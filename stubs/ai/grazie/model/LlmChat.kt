// Stand-in for the vendor's LLM model library: a chat as a list of role and text messages.
package ai.grazie.model.llm.chat.v5

class LLMChat(val messages: List<Message>) {
  class Message(val role: String, val text: String)

  companion object
}
