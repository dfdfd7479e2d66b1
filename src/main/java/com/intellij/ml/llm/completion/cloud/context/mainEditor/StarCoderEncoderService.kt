/*
 * Provides one shared StarCoder-based completion tokenizer as a service and builds it only when
 * first needed. The first getOrLoad call starts loading the encoder from resources bundled beside
 * the encoder class. Each later or concurrent call awaits that same deferred result. The loader
 * object turns every data path into a resource stream and reads it as bytes or UTF-8 text.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.RootStreamDataLoader
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import java.io.InputStream

@Service
class StarCoderEncoderService(scope: CoroutineScope) {
    /**
     * The lazy start means nothing loads until the first await. If loading fails, every await
     * rethrows that same failure.
     */
    private val loadingJob = scope.async(start = CoroutineStart.LAZY) {
        val encoder = StarCoderTextEncoder.load(StarCoderLoader)
        StarCoderCloudCompletionTokenizer(encoder)
    }

    suspend fun getOrLoad() = loadingJob.await()

    companion object {
        fun getInstance(): StarCoderEncoderService = service()
    }
}

// Loads the encoder data from resources bundled next to StarCoderTextEncoder.
private object StarCoderLoader : RootStreamDataLoader {
    /**
     * Throws NullPointerException when no resource exists at the absolute path.
     */
    override fun stream(path: DataLoader.Path): InputStream =
        StarCoderTextEncoder::class.java.getResourceAsStream(path.toAbsolutePath())!!

    override suspend fun bytes(path: DataLoader.Path): ByteArray = stream(path).readBytes()

    override suspend fun text(path: DataLoader.Path): String = bytes(path).toString(Charsets.UTF_8)
}
