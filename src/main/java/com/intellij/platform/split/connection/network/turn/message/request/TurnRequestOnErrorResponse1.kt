package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message

/**
 * Default handler for a TURN error response: hands the message back unchanged.
 */
@Suppress("unused")
internal val onErrorResponse: suspend (Message) -> Message = { message -> message }
