/*
 * Pairs a TURN reply message with whether it succeeded and should be retried.
 */
package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.message.Message

/**
 * retryRequest is false unless the caller sets it.
 */
@Suppress("unused")
class TurnResponse(val message: Message, val isSucceeded: Boolean, val retryRequest: Boolean = false)
