/*
 * Relays native inference server process and gRPC events: each is logged and appended as a
 * timestamped line to a bounded in-memory history, and some are also forwarded to the reporter as
 * typed events. getLogsAttachment turns that history into a log attachment. Writers serialize
 * through a lock so trimming and appending stay together, while readers iterate the queue without
 * it.
 */
package org.jetbrains.completion.full.line.impl.platform.diagnostics.adapters.nativeServer

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutputType
import com.intellij.ml.inline.completion.impl.diagnostic.ConnectionAddress
import com.intellij.ml.inline.completion.impl.diagnostic.GrpcChannelState
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionNativeServerEventsReporter
import com.intellij.ml.inline.completion.impl.diagnostic.ProcessStarted
import com.intellij.ml.inline.completion.impl.diagnostic.ProcessTerminated
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import org.jetbrains.completion.full.line.local.generation.model.remote.NativeServerDiagnosticCallback
import java.time.LocalDateTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class NativeServerDiagnostic(private val logger: MLCompletionNativeServerEventsReporter) : NativeServerDiagnosticCallback {
    /**
     * Unbounded itself; the size cap is enforced by updateHistory.
     */
    private val logsHistory = LinkedBlockingQueue<String>()
    private val writeLock = ReentrantLock()

    private companion object {
        private val LOG = MLCompletionLogger(Logger.getInstance(Companion::class.java), MLCompletionLogger.FeatureType.Completion)

        const val MAX_HISTORY_SIZE = 1000
    }

    override fun grpcChannelStateChanged(connectivityState: String) {
        LOG.debug("New GRPC channel state is $connectivityState")
        updateHistory("New GRPC channel state is $connectivityState")
        logger.fire(GrpcChannelState(connectivityState))
    }

    override fun startNotified(event: ProcessEvent) {
        LOG.info("Full line native server is started")
        updateHistory("Full line native server is started")
        logger.fire(ProcessStarted)
    }

    override fun processTerminated(event: ProcessEvent) {
        LOG.info("Full line native server is terminated with exit code ${event.exitCode}")
        updateHistory("Full line native server is terminated with exit code ${event.exitCode}")
        logger.fire(ProcessTerminated(event.exitCode))
    }

    /**
     * Only logged and recorded; no reporter event is fired for this notice.
     */
    override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
        LOG.info("Full line native server will be terminated. Will be destroyed: $willBeDestroyed")
        updateHistory("Full line native server will be terminated. Will be destroyed: $willBeDestroyed")
    }

    /**
     * Stderr output is logged as a warning and everything else at debug level; the history tag is
     * the output type's string form.
     */
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        val message = event.text
        if (ProcessOutputType.isStderr(outputType)) {
            LOG.warn(message)
        } else {
            LOG.debug(message)
        }
        updateHistory(message, outputType.toString())
    }

    private fun updateHistory(newMessage: String, outputType: String? = null) {
        writeLock.withLock {
            // Trims only while above the cap, before appending, so the queue can hold
            // MAX_HISTORY_SIZE plus one: at 1000 entries nothing is polled and the put makes 1001,
            // then the next call polls back to 1000 and puts again.
            while (logsHistory.size > MAX_HISTORY_SIZE) {
                logsHistory.poll()
            }
            // Lifecycle notices pass no output type and are tagged EVENT.
            logsHistory.put("[${LocalDateTime.now()}, ${outputType ?: "EVENT"}] $newMessage")
        }
    }

    fun getLogsAttachment(): Attachment {
        // Reads without the lock; the queue's iterator is weakly consistent, so concurrent appends
        // don't break the join, and an empty history yields empty content.
        return Attachment("inference_service.log", logsHistory.joinToString(separator = "\n"))
    }
    
    override fun connectionAddress(hostname: String, port: Int) {
        LOG.info("Full line native server address is $hostname:$port")
        updateHistory("Full line native server address is $hostname:$port")
        logger.fire(ConnectionAddress(hostname, port))
    }
}
