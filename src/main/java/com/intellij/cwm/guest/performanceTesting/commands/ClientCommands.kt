/*
 * Defines client-side performance-test commands whose work belongs to a host; with no host
 * connection each one only logs an info line naming itself and its script line. Each concrete
 * command passes a fixed name to HostBoundClientCommand, which reports it as getName and puts it
 * in the log message.
 */
package com.intellij.cwm.guest.performanceTesting.commands

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.PerformanceCommandCoroutineAdapter

/**
 * A client command whose counterpart runs on the host. This client has no connection to a host, so the command logs
 * that it was skipped.
 */
abstract class HostBoundClientCommand(text: String, line: Int, private val commandName: String) :
  PerformanceCommandCoroutineAdapter(text, line) {
  override suspend fun doExecute(context: PlaybackContext) {
    // The call returns normally, so a script using one of these commands goes on to its next
    // command.
    logger<HostBoundClientCommand>().info("$commandName skipped: no host connection (line $line)")
  }

  override fun getName(): String = commandName
}

class AwaitSpeculativeRequestsCommand(text: String, line: Int) : HostBoundClientCommand(text, line, "awaitSpeculativeRequests")
class CompletionOnClientCommand(text: String, line: Int) : HostBoundClientCommand(text, line, "doComplete")
class ShowUsagesOnClientCommand(text: String, line: Int) : HostBoundClientCommand(text, line, "findUsages")
class StartProfileOnHostAndClientCommand(text: String, line: Int) : HostBoundClientCommand(text, line, "startProfile")
class StopProfileOnHostAndClientCommand(text: String, line: Int) : HostBoundClientCommand(text, line, "stopProfile")
class TransportDelayCommand(text: String, line: Int) : HostBoundClientCommand(text, line, "transportDelay")
