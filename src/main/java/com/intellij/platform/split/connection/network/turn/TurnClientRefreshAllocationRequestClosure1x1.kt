/*
 * Reads the lifetime attribute from a refresh response, stores it on the client, and hands the
 * same message on.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import org.ice4j.message.Message

internal class TurnClientRefreshAllocationRequestClosure1x1(private val client: TurnClient) : suspend (Message) -> Message {
  override suspend operator fun invoke(message: Message): Message {
    client.updateAllocationLifetime(TurnAttributeCollector.getLifetime(message))
    // The message is returned unchanged, so callers still get the full response.
    return message
  }
}
