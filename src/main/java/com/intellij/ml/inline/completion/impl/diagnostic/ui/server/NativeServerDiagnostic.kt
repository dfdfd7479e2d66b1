/*
 * Keeps one native server's status as three text components and rewrites one of them for each
 * incoming message. The components are created once and changed in place, so anything that shows
 * them shows their current text. Each payload kind clears and refills only its own component, so
 * the other two keep their last value. Process state starts with a "not started" message until a
 * start or termination payload arrives.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.server

import com.intellij.ml.inline.completion.MLCompletionMessageBundle
import com.intellij.ml.inline.completion.impl.diagnostic.ConnectionAddress
import com.intellij.ml.inline.completion.impl.diagnostic.GrpcChannelState
import com.intellij.ml.inline.completion.impl.diagnostic.NativeServerMessage
import com.intellij.ml.inline.completion.impl.diagnostic.ProcessStarted
import com.intellij.ml.inline.completion.impl.diagnostic.ProcessTerminated
import com.intellij.ml.inline.completion.impl.id.NativeServerId
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes

internal class NativeServerDiagnostic(val nativeServerId: NativeServerId) {

  /**
   * Plain heading text for this server, built from the id's value.
   */
  val title: String = "Native Server ${nativeServerId.value}"

  /**
   * Initial text shown before any process payload arrives; the label goes in as a message argument
   * instead of being appended separately.
   */
  val processState: SimpleColoredComponent = SimpleColoredComponent()
    .append(MLCompletionMessageBundle.message(
      "ml.completion.diagnostics.native.server.is.not.started",
      processStateLabel
    ))
  val grpcChannelState: SimpleColoredComponent = SimpleColoredComponent()
  val address: SimpleColoredComponent = SimpleColoredComponent()

  fun onMessage(message: NativeServerMessage) {
    // The when is a statement with no else branch, so a payload of any other type leaves all three
    // components unchanged.
    when (val payload = message.payload) {
      is GrpcChannelState -> {
        // Clearing first makes each message replace the earlier text instead of adding to it.
        grpcChannelState.clear()
        grpcChannelState.append(MLCompletionMessageBundle.message(
          "ml.completion.diagnostics.native.server.grpc.channel.state",
          payload.state
        ))
      }

      is ProcessStarted -> {
        processState.clear()
        // The label stays in default style and only the status text after it is coloured.
        processState.append(processStateLabel)
        processState.append(
          MLCompletionMessageBundle.message("ml.completion.diagnostics.native.server.started"),
          goodAttributes
        )
      }

      is ProcessTerminated -> {
        processState.clear()
        // Termination shows the exit code in red, in the same label-then-status layout as the
        // start case.
        processState.append(processStateLabel)
        processState.append(
          MLCompletionMessageBundle.message(
            "ml.completion.diagnostics.native.server.terminated.with",
            payload.exitCode
          ),
          badAttributes
        )
      }

      is ConnectionAddress -> {
        // The latest address replaces any earlier one.
        address.clear()
        address.append(MLCompletionMessageBundle.message(
          "ml.completion.diagnostics.native.server.address",
          payload.hostname,
          payload.port.toString()
        ))
      }
    }
  }

  private companion object {
    /**
     * The annotation marks the label as text that needs no localization.
     */
    @NlsSafe
    const val processStateLabel = "Process state: "

    /**
     * Held in the companion object, so every diagnostic shares the same green and red styles.
     */
    val goodAttributes = SimpleTextAttributes.fromTextAttributes(TextAttributes().also {
      it.foregroundColor = JBColor.GREEN
    })
    val badAttributes = SimpleTextAttributes.fromTextAttributes(TextAttributes().also {
      it.foregroundColor = JBColor.RED
    })
  }
}
