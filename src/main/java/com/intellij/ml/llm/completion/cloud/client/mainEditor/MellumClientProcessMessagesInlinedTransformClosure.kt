/*
 * Packages the message-processing step as a suspend function that takes the downstream proposal
 * collector and drains the MellumMessage flow into it. Each invocation builds a fresh
 * ProcessMessagesTransformCollector but hands it the same AtomicReference slots. Buffered parts,
 * stop reason and model family therefore outlive one collection and stay visible to other holders
 * of those references.
 */
package com.intellij.ml.llm.completion.cloud.client.mainEditor

import com.intellij.ml.inline.completion.impl.ControlModelState
import com.intellij.ml.inline.completion.impl.StreamingProposal
import com.intellij.ml.inline.completion.impl.diagnostic.CloudStopReason

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MellumClientProcessMessagesInlinedTransformClosure(
  private val flow: Flow<MellumMessage>,
  private val firstCompletion: AtomicReference<MellumMessage.Completion?>,
  private val restCompletion: AtomicReference<MellumMessage.Completion?>,
  private val firstFilter: AtomicReference<MellumMessage.Filter?>,
  private val restFilter: AtomicReference<MellumMessage.Filter?>,
  private val stopReasonReference: AtomicReference<CloudStopReason?>,
  private val llmFamilyReference: AtomicReference<String?>,
  private val controlModelState: ControlModelState,
  private val waitForControl: Boolean,
) : suspend (FlowCollector<StreamingProposal.Data>) -> Unit {
  override suspend fun invoke(collector: FlowCollector<StreamingProposal.Data>) {
    // Arguments are passed in the collector's constructor order; swapping two same-typed
    // references would silently cross the first and rest slots.
    flow.collect(ProcessMessagesTransformCollector(collector,
                                                   firstCompletion,
                                                   restCompletion,
                                                   firstFilter,
                                                   restFilter,
                                                   stopReasonReference,
                                                   llmFamilyReference,
                                                   controlModelState,
                                                   waitForControl,
    ))
  }
}
