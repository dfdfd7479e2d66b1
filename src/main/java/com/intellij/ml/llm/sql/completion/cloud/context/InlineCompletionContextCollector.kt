package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.tokenizer.TokenQuota
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiReference
import com.intellij.util.containers.sequenceOfNotNull
import kotlin.sequences.Sequence
import kotlin.time.Duration.Companion.milliseconds

internal val logger = Logger.getInstance(InlineCompletionContextCollector::class.java)

/**
 * One more than the configured dependency depth limit.
 */
internal val MAX_LEVEL
  get() = TokenQuota.codeDependencyDepthLimit + 1

internal val MAX_TOKENS
  get() = TokenQuota.codeDependencyTokenLimit

internal val MAX_TIME
  get() = 500.milliseconds

internal val MAX_RESOLVE_TIME
  get() = 200.milliseconds

/**
 * Returns null, after logging a warning, when collectAll finds no placeholder in the collected
 * context.
 */
fun PsiElement.collectAndDump(offset: Int, placeholder: PSString, tokenizer: Tokenizer): ContextAndAttachment? {
  val collector = InlineCompletionContextCollector(this, offset, placeholder, tokenizer)
  val res = collector.collectAll()

  if (res == null) {
    logger.warn("No placeholder in context")
  }
  return res
}


/**
 * Poly-variant references yield every resolved target, skipping results whose element is null; a
 * plain reference yields its single target, or an empty sequence when resolve returns null.
 */
internal fun PsiReference.getPsiElements(): Sequence<PsiElement> {
  return if (this is PsiPolyVariantReference) {
    val results = multiResolve(false)
    results.asSequence().mapNotNull { it.element }
  }
  else {
    sequenceOfNotNull(resolve())
  }
}
