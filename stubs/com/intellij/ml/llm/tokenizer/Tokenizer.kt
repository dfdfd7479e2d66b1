// Stand-in for the AI core plug-in's tokenizer access: token counts by the word-piece encoder stand-in, and the context budgets.
package com.intellij.ml.llm.tokenizer

import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.runBlocking

interface Tokenizer {
  fun count(text: String): Int
}

/** How much code context may be sent along with a request. */
object TokenQuota {
  const val codeDependencyDepthLimit: Int = 2
  const val codeDependencyTokenLimit: Int = 2000
}

@Service
class TokenizerAccessPointService {
  private val encoderTokenizer: Tokenizer by lazy {
    val encoder = runBlocking { StarCoderTextEncoder.load(ClassLoaderData) }
    object : Tokenizer {
      override fun count(text: String): Int = encoder.count(text)
    }
  }

  fun getTokenizer(): Tokenizer = encoderTokenizer

  companion object {
    fun getInstance(): TokenizerAccessPointService = service()
  }
}

private object ClassLoaderData : ai.grazie.utils.mpp.RootStreamDataLoader {
  override fun stream(path: ai.grazie.utils.mpp.DataLoader.Path) = javaClass.getResourceAsStream(path.toAbsolutePath())!!
  override suspend fun bytes(path: ai.grazie.utils.mpp.DataLoader.Path): ByteArray = stream(path).readBytes()
  override suspend fun text(path: ai.grazie.utils.mpp.DataLoader.Path): String = bytes(path).toString(Charsets.UTF_8)
}
