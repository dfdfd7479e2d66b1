/*
 * Builds a tree of context text around PSI elements and expands it lazily from a top-level element
 * down to each inserted element. insert resumes from the nearest node already known for the
 * element's contexts. If none is known, it starts a new top-level node for the SQL-collected root
 * or the containing file, then expands down the path through the caller-supplied expander.
 * Expanded Expandable nodes are registered by PSI element, and a top-level node joins the Root
 * only once its expansion yields children. Each Dynamic node computes its text and token count on
 * demand and caches them, and expanding or adding children clears those caches up the parent
 * chain.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.contexts
import com.intellij.psi.util.isAncestor
import com.intellij.util.containers.JBTreeTraverser
import com.intellij.util.text.ImmutableCharSequence

class ContextBuilder(
  private val tokenizer: Tokenizer,
  private val expander: (PsiElement, TextRange, ExpansionBuilderEx) -> Unit,
) {

  companion object {
    /**
     * Empty text used as the placeholder of new top-level nodes and as the starting accumulator in
     * getText.
     */
    val emptyStr: PrivacySafe<ImmutableCharSequence> = PrivacySafe.createImmutableCharSequencePrivacySafe(getPrivacyConst(""))
  }

  private val root: ContextNode.Root = ContextNode.Root()

  /**
   * Maps each registered PSI element to its node, so a later insert can start from the deepest
   * node already built.
   */
  private val nodes = hashMapOf<PsiElement, ContextNode.Expandable>()

  fun insert(e: PsiElement?) {
    if (e == null) return

    // Walks outward starting from e itself, so the first hit is the closest registered node.
    val n = e.contexts(true).mapNotNull { nodes[it] }.firstOrNull()
    if (n == null) {
      val sqlCollectedRoot = SqlCollector().getRoot(e)
      // Without a collected SQL root the containing file is used; when neither exists the insert
      // is dropped.
      val root = sqlCollectedRoot ?: run {
        e.containingFile
      } ?: return // nothing to do here

      // A fresh top-level node whose range falls back to 0..0 when the element has no text range.
      val fNode = ContextNode.Expandable(this.root, root, root.textRange ?: TextRange.create(0, 0), createTextNode(emptyStr, emptyMap()))
      expand(fNode, e)
    }
    else {
      expand(n, e)
    }
  }

  /**
   * Expands the node, then recurses into the first child that covers e, and stops once the node is
   * e itself or no child covers it. Only Expandable overrides isAncestor, so a matching child is
   * always Expandable and the cast holds.
   */
  private fun expand(node: ContextNode.Expandable, e: PsiElement) {
    expandNode(node)
    if (e != node.psiElement) {
      (node.children.firstOrNull { it.isAncestor(e) } as ContextNode.Expandable?)?.let {
        expand(it, e)
      }
    }
  }

  private fun expandNode(node: ContextNode.Expandable) {
    // Guards against expanding twice, because Expandable.expand asserts that it has not already
    // been expanded.
    if (node.isExpanded) return // nothing to do here

    val children = expansion(node)
    node.expand(children)

    children.forEach {
      (it as? ContextNode.Expandable)?.let { ch -> nodes[ch.psiElement] = ch }
    }

    // A top-level node with an empty expansion is neither registered nor attached, so a later
    // insert for the same file builds a new node again.
    if (node.parent == root && children.isNotEmpty()) {
      nodes[node.psiElement] = node
      root.addChild(node)
    }
  }

  private fun expansion(node: ContextNode.Expandable): List<ContextNode> {
    // The closure collects the children that the expander adds; its result is read only after the
    // expander returns.
    val b = ContextBuilderExpansionBuilderClosure(node, this)
    expander(node.psiElement, node.psiElementRange, b)
    return b.result
  }

  internal fun createTextNode(placeholder: PrivacySafe<CharSequence>, attributes: Map<Key<*>, Any?>): ContextNode.Text =
    ContextNode.Text(placeholder, tokenizer.count(placeholder.toString()), attributes)


  fun traverse(e: PsiElement): JBTreeTraverser<ContextNode> = traverser().withRoot(nodes[e])

  fun traverse(): JBTreeTraverser<ContextNode> = traverser().withRoots(sortedChildren().toList())

  /**
   * Descends only into Dynamic nodes; Text nodes are leaves.
   */
  private fun traverser(): JBTreeTraverser<ContextNode> =
    JBTreeTraverser.from { if (it is ContextNode.Dynamic) it.children else emptyList() }

  val files: Sequence<PsiFile> get() = rootElements.filterIsInstance<PsiFile>()

  val rootElements: Sequence<PsiElement> get() = sortedChildren().mapNotNull { it.psiElement }

  val text: PrivacySafe<CharSequence> get() = root.text

  fun getText(filter: (PsiElement) -> Boolean): CharSequence {
    var acc = emptyStr
    // Concatenates, in sorted order, the text of top-level nodes whose element passes the filter.
    sortedChildren().filter { it is ContextNode.Expandable && filter(it.psiElement) }.forEach { n ->
      acc = acc concat n.text
    }
    return acc
  }

  val tokenCount: Int get() = root.tokenCount


  /**
   * Orders top-level nodes by file name; a non-file root has a null key, and sortedBy puts nulls
   * first.
   */
  private fun sortedChildren() = root.children.asSequence().sortedBy { it.asFile()?.name }

  private fun ContextNode.asFile(): PsiFile? = psiElement as? PsiFile


  sealed class ContextNode {
    abstract val text: PrivacySafe<ImmutableCharSequence>
    abstract val tokenCount: Int
    abstract val attributes: Map<Key<*>, Any?>
    abstract val isLeaf: Boolean
    abstract val psiElement: PsiElement?

    open fun isAncestor(e: PsiElement): Boolean = false

    class Text(text: PrivacySafe<CharSequence>, override val tokenCount: Int, override val attributes: Map<Key<*>, Any?>) : ContextNode() {
      override val text: PrivacySafe<ImmutableCharSequence> = PrivacySafe.createImmutableCharSequencePrivacySafe(text)
      override val isLeaf: Boolean = true
      override val psiElement: PsiElement? = null

      override fun equals(other: Any?): Boolean =
        other is Text && text.unwrap() == other.text.unwrap() && tokenCount == other.tokenCount && attributes == other.attributes
    }

    sealed class Dynamic : ContextNode() {
      abstract val children: List<ContextNode>
      override val text: PrivacySafe<ImmutableCharSequence> get() = getOrComputeText().text
      override val tokenCount: Int get() = getOrComputeText().tokenCount
      override val attributes: Map<Key<*>, Any?> = emptyMap()
      override val isLeaf: Boolean get() = children.isEmpty()

      private var textCache: Text? = null
      private var decomposedTextCache: DecomposedText? = null

      /**
       * The whole text is derived from the decomposed text, so both caches fill together.
       */
      private fun getOrComputeText() = textCache ?: getOrComputeDecomposedText().wholeText().also { textCache = it }

      internal fun getOrComputeDecomposedText() = decomposedTextCache ?: computeText().also { decomposedTextCache = it }

      data class DecomposedText(val prefix: Text?, val middle: Text, val suffix: Text?) {
        /**
         * Feeds prefix, middle and suffix back through a builder and keeps the middle of the
         * result.
         */
        fun wholeText(): Text = run {
          DecomposedTextBuilder().apply {
            appendText(this@DecomposedText.prefix)
            appendText(middle)
            appendText(suffix)
          }.build()
        }.middle
      }

      protected open fun computeText(): DecomposedText =
        DecomposedTextBuilder().apply {
          children.forEach { appendNodeText(it) }
        }.build()

      /**
       * Returns true only if something was cached, which lets Expandable stop propagating at a
       * node that is already clear.
       */
      internal open fun invalidate(): Boolean =
        if (textCache != null || decomposedTextCache != null) {
          textCache = null
          decomposedTextCache = null
          true
        }
        else false
    }

    class Expandable(val parent: Dynamic,
                     override val psiElement: PsiElement, val psiElementRange: TextRange, val placeholder: Text) : Dynamic() {

      private var currentChildren: List<ContextNode>? = null

      override val children: List<ContextNode> get() = currentChildren ?: emptyList()

      val isExpanded: Boolean get() = currentChildren != null

      fun expand(children: List<ContextNode>) {
        assert(!isExpanded) { "already expanded" }
        currentChildren = children
        invalidate()
      }

      /**
       * Beyond PSI ancestry, this also counts elements in the margins where psiElementRange
       * extends past the element's own range. With psiElementRange 10..50 and element range
       * 15..45, a target at 12..14 strictly intersects 10..15 and counts.
       */
      override fun isAncestor(e: PsiElement): Boolean {
        if (isAncestor(psiElement, e, false)) return true
        val rg = psiElement.textRange ?: return false
        // Equal ranges leave no margins to check.
        if (rg == psiElementRange) return false
        // the node range may extend beyond the element; elements in those margins count as well
        val tgtRg = e.textRange ?: return false
        if (tgtRg.intersectsStrict(psiElementRange.startOffset, rg.startOffset)) return true
        if (tgtRg.intersectsStrict(rg.endOffset, psiElementRange.endOffset)) return true
        return false
      }

      override fun computeText(): DecomposedText =
        if (!isExpanded || children.isEmpty()) DecomposedText(null, placeholder, null)
        else super.computeText()

      override fun invalidate(): Boolean = super.invalidate().also {
        // Clears the ancestors only when this node actually dropped a cache.
        if (it) parent.invalidate()
      }
    }

    class Root : Dynamic() {
      private val childrenImpl = ArrayList<ContextNode>()
      override val children: List<ContextNode> get() = childrenImpl

      override val psiElement: PsiElement? = null

      fun addChild(child: ContextNode) {
        childrenImpl.add(child)
        invalidate()
      }
    }
  }

  /**
   * The sink an expander fills: add appends literal text, or a nested element with its range and
   * placeholder. mark returns a point the expander can later roll back to or extract text from.
   */
  interface ExpansionBuilderEx {
    fun add(text: PrivacySafe<CharSequence>, attributes: Map<Key<*>, Any?>)

    fun add(element: PsiElement, elementRange: TextRange, placeholder: PrivacySafe<CharSequence>)

    fun getTokenCount(): Int

    fun getAddedElements(): Sequence<PsiElement>

    fun mark(): Mark

    interface Mark {
      fun rollbackTo()

      fun extractText(): PrivacySafe<ImmutableCharSequence>?
    }
  }
}
