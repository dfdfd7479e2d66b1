package com.intellij.ml.llm.completion.cloud.client.mainEditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message of the code model's stream. The model answers the first line of a completion and the rest
 * separately, each followed by the verdict of the server's filter on it, and ends with [Meta].
 */
@Serializable
sealed class MellumMessage {
  /**
   * The SerialName strings are the type tags read from the stream; changing one stops matching
   * messages from being read, while class names may change freely.
   */
  @Serializable
  sealed class Completion : MellumMessage() {
    abstract val completion: String
    /**
     * Null when the message carries no meta.
     */
    abstract val meta: Map<String, String>?

    @Serializable
    @SerialName("completion.first")
    data class First(override val completion: String, override val meta: Map<String, String>? = null) : Completion()

    @Serializable
    @SerialName("completion.rest")
    data class Rest(override val completion: String, override val meta: Map<String, String>? = null) : Completion()
  }

  /**
   * Each Filter answers the Completion of the same part, first or rest.
   */
  @Serializable
  sealed class Filter : MellumMessage() {
    /** Whether the server's filter lets the completion through. */
    abstract val passed: Boolean

    @Serializable
    @SerialName("filter.first")
    data class First(override val passed: Boolean) : Filter()

    @Serializable
    @SerialName("filter.rest")
    data class Rest(override val passed: Boolean) : Filter()
  }

  /**
   * Both fields are null when the stream leaves them out.
   */
  @Serializable
  @SerialName("meta")
  data class Meta(val stopReason: String? = null, val llmName: String? = null) : MellumMessage()
}
