// Stand-in for the AI core plug-in's adapters to the vendor's LLM library: privacy-safe chats.
package com.intellij.ml.llm.grazie.adapters

import ai.grazie.model.llm.chat.v5.LLMChat
import com.intellij.ml.llm.privacy.PSString

/** A chat built only from privacy-safe texts. */
class LLMChatPrivacySafe(val chat: LLMChat)

class LLMChatPrivacySafeBuilder {
  private val messages = mutableListOf<LLMChat.Message>()

  fun system(text: PSString) { messages += LLMChat.Message("system", text.unwrap()) }
  fun user(text: PSString) { messages += LLMChat.Message("user", text.unwrap()) }
  fun assistant(text: PSString) { messages += LLMChat.Message("assistant", text.unwrap()) }

  fun build(): LLMChatPrivacySafe = LLMChatPrivacySafe(LLMChat(messages.toList()))
}

fun LLMChat.Companion.buildPrivacySafe(block: LLMChatPrivacySafeBuilder.() -> Unit): LLMChatPrivacySafe =
  LLMChatPrivacySafeBuilder().apply(block).build()
