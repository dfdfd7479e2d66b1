/*
 * Stores each decoded MellumMessage in caller-owned slots and checks both pairs for readiness
 * after every message through MellumClient.processMessagesReadyForEmit. Meta messages record the
 * stop reason and model name, and ready pairs become StreamingProposal.Data.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.CloudStopReason

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.FlowCollector

// Buffers completion and filter parts and emits a proposal once a first or rest pair is ready.
class ProcessMessagesTransformCollector(
  private val collector: FlowCollector<StreamingProposal.Data>,
  private val firstCompletion: AtomicReference<MellumMessage.Completion?>,
  private val restCompletion: AtomicReference<MellumMessage.Completion?>,
  private val firstFilter: AtomicReference<MellumMessage.Filter?>,
  private val restFilter: AtomicReference<MellumMessage.Filter?>,
  private val stopReasonReference: AtomicReference<CloudStopReason?>,
  private val llmFamilyReference: AtomicReference<String?>,
  private val controlModelState: ControlModelState,
  private val waitForControl: Boolean,
) : FlowCollector<MellumMessage> {
  override suspend fun emit(value: MellumMessage) {
    // Each part overwrites its slot, so a repeated part arriving before readiness replaces the
    // earlier one. Unlisted message kinds only run the readiness checks.
    when (val message = value) {
      is MellumMessage.Completion.First -> firstCompletion.set(message)
      is MellumMessage.Completion.Rest -> restCompletion.set(message)
      is MellumMessage.Filter.First -> firstFilter.set(message)
      is MellumMessage.Filter.Rest -> restFilter.set(message)
      is MellumMessage.Meta -> {
        // Stop reason and model name are stored, not emitted; their references reach the details
        // holder of both proposal kinds.
        stopReasonReference.set(CloudStopReason.fromValue(message.stopReason))
        llmFamilyReference.set(message.llmName)
      }
    }

    // The first pair is checked before the rest pair, so a message that completes both emits the
    // first proposal ahead.
    if (MellumClient.processMessagesReadyForEmit(waitForControl, firstCompletion.get(), firstFilter.get())) {
      val data = StreamingProposal.Data(
        (firstCompletion.get()!! as MellumMessage.Completion.First).completion,
        MellumClient.buildDetailsHolder(
          (firstCompletion.get()!! as MellumMessage.Completion.First).completion,
          (firstCompletion.get()!! as MellumMessage.Completion.First).meta,
          firstFilter.get(), controlModelState, stopReasonReference, llmFamilyReference
        )
      )
      collector.emit(data)
      // Slots are cleared only after emit returns, so the same pair is not emitted again; if emit
      // throws, they stay filled.
      firstCompletion.set(null)
      firstFilter.set(null)
    }
    if (MellumClient.processMessagesReadyForEmit(waitForControl, restCompletion.get(), restFilter.get())) {
      val data = StreamingProposal.Data(
        (restCompletion.get()!! as MellumMessage.Completion.Rest).completion,
        MellumClient.buildDetailsHolder(
          (restCompletion.get()!! as MellumMessage.Completion.Rest).completion,
          (restCompletion.get()!! as MellumMessage.Completion.Rest).meta,
          restFilter.get(), controlModelState, stopReasonReference, llmFamilyReference
        )
      )
      collector.emit(data)
      restCompletion.set(null)
      restFilter.set(null)
    }
  }
}
