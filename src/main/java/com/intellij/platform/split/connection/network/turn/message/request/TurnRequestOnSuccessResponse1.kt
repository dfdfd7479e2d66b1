package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message

/**
 * Default handler for a TURN success response: hands the message back unchanged.
 */
@Suppress("unused")
internal val onSuccessResponse: suspend (Message) -> Message = { message -> message }
