/*
 * Models Jupyter kernel messages as views over a Jackson JSON tree: header, content and metadata
 * are read from and written to the message's ObjectNode, not copied into fields.
 * JupyterProtocolSchema turns received WebSocket frames into messages, either from a JSON text
 * frame or from a binary frame whose first part is the JSON and whose other parts become buffers.
 * Outgoing execute and input-reply messages come from the builders through
 * JupyterMessageBase.create, which stamps a fresh header. Typed wrappers delegate to a parsed
 * message and read their content fields from it. Unrecognized type or channel names fall back to
 * UNKNOWN and ANY rather than failing.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSessionId
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Message types of the Jupyter messaging protocol (msg_type). */
enum class JupyterMessageType(val jsonName: String) {
  EXECUTE_REQUEST("execute_request"), EXECUTE_REPLY("execute_reply"), EXECUTE_INPUT("execute_input"),
  EXECUTE_RESULT("execute_result"), STREAM("stream"), DISPLAY_DATA("display_data"),
  UPDATE_DISPLAY_DATA("update_display_data"), ERROR("error"), STATUS("status"), CLEAR_OUTPUT("clear_output"),
  INPUT_REQUEST("input_request"), INPUT_REPLY("input_reply"), COMM_OPEN("comm_open"), COMM_MSG("comm_msg"),
  COMM_CLOSE("comm_close"), COMM_INFO_REQUEST("comm_info_request"), COMM_INFO_REPLY("comm_info_reply"),
  INSPECT_REQUEST("inspect_request"), INSPECT_REPLY("inspect_reply"), COMPLETE_REQUEST("complete_request"),
  COMPLETE_REPLY("complete_reply"), KERNEL_INFO_REQUEST("kernel_info_request"), KERNEL_INFO_REPLY("kernel_info_reply"),
  SHUTDOWN_REQUEST("shutdown_request"), SHUTDOWN_REPLY("shutdown_reply"), INTERRUPT_REQUEST("interrupt_request"),
  INTERRUPT_REPLY("interrupt_reply"), DEBUG_REQUEST("debug_request"), DEBUG_REPLY("debug_reply"),
  DEBUG_EVENT("debug_event"), UNKNOWN("");

  companion object {
    /**
     * A linear scan over the entries; a null or unrecognized name such as "comm_foo" yields
     * UNKNOWN instead of throwing.
     */
    fun fromJsonName(name: String?): JupyterMessageType = entries.firstOrNull { it.jsonName == name } ?: UNKNOWN
  }
}

enum class JupyterMessageChannel(val jsonName: String) {
  SHELL("shell"), IOPUB("iopub"), STDIN("stdin"), CONTROL("control"), ANY("");

  companion object {
    /**
     * A null or unrecognized name yields ANY, so a message whose JSON has no "channel" field reads
     * as ANY.
     */
    fun fromJsonName(name: String?): JupyterMessageChannel = entries.firstOrNull { it.jsonName == name } ?: ANY
  }
}

data class JupyterMessageId(val id: String) {
  override fun toString(): String = id
}

/** Kernel execution state of a status message (execution_state). */
enum class JupyterExecutionState {
  IDLE, BUSY, STARTING, ERROR;

  companion object {
    /**
     * "restarting" is folded into STARTING; any other text, and a missing field (null), maps to
     * ERROR, so an unexpected state reads as ERROR.
     */
    fun fromJsonName(name: String?): JupyterExecutionState = when (name) {
      "idle" -> IDLE
      "busy" -> BUSY
      "starting", "restarting" -> STARTING
      else -> ERROR
    }
  }
}

interface JupyterMessageHeader {
  val messageId: JupyterMessageId
  val messageType: JupyterMessageType
  val sessionId: String?
  val date: String?
}

/** A header read from and written to its JSON object. */
class JupyterMessageHeaderBase(val json: ObjectNode) : JupyterMessageHeader {
  /**
   * path() never gives null, so a header without msg_id still yields an id object instead of
   * throwing; the setter writes into the same ObjectNode, so the change shows in the message that
   * holds it.
   */
  override var messageId: JupyterMessageId
    get() = JupyterMessageId(json.path("msg_id").asText())
    set(value) {
      json.put("msg_id", value.id)
    }
  override var messageType: JupyterMessageType
    get() = JupyterMessageType.fromJsonName(json.get("msg_type")?.asText())
    set(value) {
      json.put("msg_type", value.jsonName)
    }
  override val sessionId: String? get() = json.get("session")?.asText()
  override val date: String? get() = json.get("date")?.asText()

  override fun toString(): String = json.toString()

  companion object {
    // Each header gets a random UUID as msg_id, the current time with its offset in ISO form as
    // date, and PROTOCOL_VERSION as version.
    fun create(type: JupyterMessageType, sessionId: String): JupyterMessageHeaderBase =
      JupyterMessageHeaderBase(jackson.createObjectNode()
                                 .put("msg_id", UUID.randomUUID().toString())
                                 .put("username", "username")
                                 .put("session", sessionId)
                                 .put("date", ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                                 .put("msg_type", type.jsonName)
                                 .put("version", JupyterProtocolSchema.PROTOCOL_VERSION))
  }
}

interface JupyterMessage {
  val json: ObjectNode
  val buffers: List<ByteBuffer>
  val header: JupyterMessageHeader
  val parentHeader: JupyterMessageHeader?
  val messageContent: ObjectNode
  val metadata: ObjectNode
  val channel: JupyterMessageChannel
}

/** A message of the kernel WebSocket: header, parent_header, metadata, content, channel and buffers. */
class JupyterMessageBase(override val json: ObjectNode,
                         override val buffers: List<ByteBuffer>,
                         val schema: JupyterProtocolSchema) : JupyterMessage {
  /**
   * A new wrapper on each access, over the shared "header" node, which withObjectProperty adds as
   * an empty object if missing; so reading the header of a message without one adds it to json.
   */
  override val header: JupyterMessageHeader get() = JupyterMessageHeaderBase(json.withObjectProperty("header"))
  /**
   * Only an object with msg_id counts; the empty parent_header that create puts in yields null.
   */
  override val parentHeader: JupyterMessageHeader?
    get() = (json.get("parent_header") as? ObjectNode)?.takeIf { it.has("msg_id") }?.let { JupyterMessageHeaderBase(it) }
  override val messageContent: ObjectNode get() = json.withObjectProperty("content")
  override val metadata: ObjectNode get() = json.withObjectProperty("metadata")
  override val channel: JupyterMessageChannel get() = JupyterMessageChannel.fromJsonName(json.get("channel")?.asText())

  /**
   * Keeps log text short: at most 200 characters of the content JSON.
   */
  override fun toString(): String = "JupyterMessage(${header.messageType}, ${json.path("content").toString().take(200)})"

  companion object {
    fun parse(content: WebSocketMessage, schema: JupyterProtocolSchema): JupyterMessage = schema.parse(content)

    /**
     * Lays out a complete message: new header, empty parent_header and metadata, the given
     * content, the channel name and an empty buffers array; the buffers list is empty too.
     */
    fun create(type: JupyterMessageType, channel: JupyterMessageChannel, sessionId: String, content: ObjectNode): JupyterMessageBase {
      val json = jackson.createObjectNode()
      json.set<JsonNode>("header", JupyterMessageHeaderBase.create(type, sessionId).json)
      json.putObject("parent_header")
      json.putObject("metadata")
      json.set<JsonNode>("content", content)
      json.put("channel", channel.jsonName)
      json.putArray("buffers")
      return JupyterMessageBase(json, emptyList(), JupyterProtocolSchemaFactory.createSchema())
    }
  }
}

/** A frame received on the kernel WebSocket. */
sealed class WebSocketMessage
class StringWebSocketMessage(val text: String) : WebSocketMessage()
class BytesWebSocketMessage(val bytes: ByteBuffer) : WebSocketMessage()

/**
 * The kernel WebSocket's wire form: JSON text frames, or the binary frame of a message with buffers
 * (a count of parts, their offsets, then the JSON message and each buffer).
 */
class JupyterProtocolSchema {
  /**
   * Binary layout, read big-endian: an int count, then count int offsets, then the parts. Example:
   * a 100-byte frame with count 2 and offsets 12 and 60 gives offsets [12, 60, 100]; bytes 12..59
   * are the JSON and bytes 60..99 the one buffer.
   */
  fun parse(content: WebSocketMessage): JupyterMessage = when (content) {
    is StringWebSocketMessage -> JupyterMessageBase(jackson.readTree(content.text) as ObjectNode, emptyList(), this)
    is BytesWebSocketMessage -> {
      // Works on a duplicate with absolute reads, so the caller's buffer keeps its position and
      // byte order.
      val data = content.bytes.duplicate().order(ByteOrder.BIG_ENDIAN)
      val count = data.getInt(0)
      // data.limit() closes the list, so the last part runs to the end of the frame.
      val offsets = (0 until count).map { data.getInt(4 * (it + 1)) } + data.limit()
      // Each part is a slice sharing the frame's bytes, bounded by its offset and the next one.
      val parts = (0 until count).map { i ->
        data.duplicate().apply { position(offsets[i]); limit(offsets[i + 1]) }.slice()
      }
      // The first part is decoded as UTF-8 JSON; the cast fails with an exception if that JSON is
      // not an object.
      val text = Charsets.UTF_8.decode(parts[0]).toString()
      JupyterMessageBase(jackson.readTree(text) as ObjectNode, parts.drop(1), this)
    }
  }

  /**
   * Only the JSON tree is written, so a message's ByteBuffers are not part of the text.
   */
  fun serialize(message: JupyterMessage): String = jackson.writeValueAsString(message.json)

  companion object {
    // Stamped into every header made by JupyterMessageHeaderBase.create.
    const val PROTOCOL_VERSION = "5.3"
  }
}

object JupyterProtocolSchemaFactory {
  /**
   * Each call gives a new schema; a schema keeps no state of its own.
   */
  fun createSchema(): JupyterProtocolSchema = JupyterProtocolSchema()
}

class JupyterStatusMessage(message: JupyterMessage) : JupyterMessage by message {
  /**
   * Read once when the message is wrapped.
   */
  val executionState: JupyterExecutionState = JupyterExecutionState.fromJsonName(message.messageContent.get("execution_state")?.asText())
}

class JupyterDebugStatusMessage(message: JupyterMessage) : JupyterMessage by message {
  /** A stopped event means the kernel waits in the debugger; other events leave it busy. */
  val executionState: JupyterExecutionState =
    if (message.messageContent.path("event").asText() == "stopped") JupyterExecutionState.IDLE else JupyterExecutionState.BUSY
}

class JupyterCommMessage(message: JupyterMessage) : JupyterMessage by message {
  /**
   * Null when the content has no comm_id.
   */
  val commId: String? = message.messageContent.get("comm_id")?.asText()
}

class JupyterInputRequestMessage(message: JupyterMessage) : JupyterMessage by message {
  /**
   * An empty prompt is treated like a missing one.
   */
  val prompt: String? = message.messageContent.get("prompt")?.asText()?.takeIf { it.isNotEmpty() }
  /**
   * False when the content has no password field.
   */
  val isPassword: Boolean = message.messageContent.path("password").asBoolean(false)
}

class JupyterClearOutputMessage(message: JupyterMessage) : JupyterMessage by message {
  /**
   * Read from the content on each call.
   */
  fun getWait(): Boolean = messageContent.path("wait").asBoolean(false)
}

class JupyterExecuteRequestMessageBuilder(private val code: String,
                                          private val sessionId: JupyterNotebookSessionId,
                                          private val silent: Boolean = false) {
  /**
   * silent turns off store_history; allow_stdin lets the kernel send input requests, and
   * stop_on_error, in the Jupyter protocol, makes the kernel abort executions queued after an
   * error.
   */
  fun build(): JupyterMessage {
    val content = jackson.createObjectNode()
      .put("code", code)
      .put("silent", silent)
      .put("store_history", !silent)
      .put("allow_stdin", true)
      .put("stop_on_error", true)
    content.putObject("user_expressions")
    return JupyterMessageBase.create(JupyterMessageType.EXECUTE_REQUEST, JupyterMessageChannel.SHELL, sessionId.id, content)
  }
}

/**
 * The typed value goes on the STDIN channel in the content's "value" field.
 */
class JupyterInputReplyMessageBuilder(private val value: String, private val sessionId: String) {
  fun build(): JupyterMessage =
    JupyterMessageBase.create(JupyterMessageType.INPUT_REPLY, JupyterMessageChannel.STDIN, sessionId,
                              jackson.createObjectNode().put("value", value))
}
