/*
 * Collects the child nodes of an expansion. Consecutive text with equal attributes is merged in a
 * buffer and becomes one text node when flushed. Each added PSI element becomes a nested
 * expandable node whose placeholder carries the attributes current at that moment. A mark records
 * the children, buffer and attributes, so a caller can later roll back to that point or read the
 * text appended since. Both getResult and getTokenCount flush the pending buffer first.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.Companion.emptyStr
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.ContextNode
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.ContextNode.Dynamic
import com.intellij.ml.llm.sql.completion.cloud.context.ContextBuilder.ContextNode.Expandable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.util.text.ImmutableCharSequence

class ContextBuilderExpansionBuilderClosure internal constructor(
  private val node: ContextBuilder.ContextNode.Expandable,
  private val contextBuilder: ContextBuilder
) : ContextBuilder.ExpansionBuilderEx {

  private val children: MutableList<ContextNode> = ArrayList()
  private var buffer: PrivacySafe<ImmutableCharSequence> = emptyStr
  private var currentAttributes: Map<Key<*>, Any> = emptyMap()

  /**
   * A change of attributes flushes the buffered run first, so one text node never mixes
   * attributes; for example "a"{} then "b"{} buffers "ab", and a later "c"{k} emits the node "ab"
   * and starts a new run "c".
   */
  override fun add(text: PrivacySafe<CharSequence>, attributes: Map<Key<*>, Any>) {
    if (attributes != currentAttributes) {
      flush()
      currentAttributes = attributes
    }
    buffer = PrivacySafe.concat(buffer, text)
  }

  override fun add(element: PsiElement, elementRange: TextRange, placeholder: PrivacySafe<CharSequence>) {
    flush()
    children += Expandable(node as Dynamic, element, elementRange, contextBuilder.createTextNode(placeholder, currentAttributes))
    // The placeholder has consumed the current attributes, so they are reset and following text
    // starts with empty attributes.
    currentAttributes = emptyMap()
  }

  private fun flush() {
    if (buffer.length > 0) {
      children += contextBuilder.createTextNode(buffer, currentAttributes)
      buffer = emptyStr
    }
  }

  /**
   * Flushes the buffer as a side effect, because it goes through getResult.
   */
  override fun getTokenCount(): Int = getResult().fold(0) { s, n -> s + n.tokenCount }

  override fun mark(): ContextBuilder.ExpansionBuilderEx.Mark = object : ContextBuilder.ExpansionBuilderEx.Mark {
    // The snapshot must not change when children is mutated later, or rollbackTo would restore the
    // wrong list.
    private val storedChildren: List<ContextNode> = java.util.List.copyOf(children) // copy
    private val storedBuffer = buffer
    private val storedAttributes = currentAttributes
    override fun rollbackTo() {
      children.clear()
      children.addAll(storedChildren)
      buffer = storedBuffer
      currentAttributes = storedAttributes
    }

    override fun extractText(): PrivacySafe<ImmutableCharSequence>? {
      // Text is returned only if nothing but plain text with unchanged attributes was added since
      // the mark; for example, a stored buffer "ab" and a current buffer "abcd" yield "cd".
      if (storedChildren != children) return null
      if (!buffer.startsWith(storedBuffer)) return null
      return PrivacySafe.delete(buffer, 0, storedBuffer.length)
    }
  }

  override fun getAddedElements(): Sequence<PsiElement> = children.asSequence().mapNotNull { it.getPsiElement() }

  fun getResult() : List<ContextNode> {
    flush()
    return children
  }

}
