/*
 * Assembles an LLM completion context by forwarding text and expandable PSI elements to an
 * ExpansionBuilderEx while inserting the completion placeholder exactly where the completion
 * offset falls, at most once. A TrackingBuilder is used while the current range contains the
 * offset; it keeps a cursor over original offsets and splits text at the completion point, while a
 * SimpleBuilder just forwards. withModifiedPsi runs modify and then expand, tracking the offset
 * into the modified PSI through smart pointers and swapping in a nested builder that is restored
 * in a finally block. Substitutions of elements without the completion point are cached per
 * element and replayed as plain text.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.ml.llm.privacy.extensions.getPrivacySafe
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import kotlin.math.max
import kotlin.math.min

/**
 * Main logic is located here: decide where to invoke expansions and where to add original text or completion point
 */
@Suppress("UnstableApiUsage")
internal class InlineCompletionExpansionBuilder(
  private val builder: ContextBuilder.ExpansionBuilderEx,
  private val completionPlaceholder: PSString,
  expElement: PsiElement,
  elementRange: TextRange,
  completionOffset: Int,
) : InlineCompletionLanguageContextCollector.ExpansionBuilder {

  /**
   * Replaced by a nested builder during withModifiedPsiImpl and restored afterwards.
   */
  private var current: SimpleBuilder = create(expElement, elementRange, completionOffset, false)
  /**
   * Shared by all nested builders because they are inner classes, so the placeholder is emitted at
   * most once per instance.
   */
  var placeholderAdded: Boolean = false
    private set

  /**
   * Returns a TrackingBuilder only when the range contains the offset; a lost offset of -1
   * therefore yields a SimpleBuilder that never emits the placeholder.
   */
  private fun create(
    expElement: PsiElement,
    elementRange: TextRange,
    completionOffset: Int,
    blockExpansions: Boolean,
  ) = if (elementRange.containsOffset(completionOffset)) {
    TrackingBuilder(expElement, elementRange, completionOffset, blockExpansions)
  }
  else {
    SimpleBuilder()
  }

  override fun addTextRaw(text: PrivacySafe<CharSequence>, originalOffset: Int) {
    current.addTextRaw(text, originalOffset)
  }

  override fun addExpandable(element: PsiElement?, elementRange: TextRange?, placeholder: PrivacySafe<CharSequence>) {
    // The range falls back to the element's own range, or to an empty range when the element is
    // null.
    current.addExpandable(element, elementRange ?: element?.textRange ?: TextRange.EMPTY_RANGE, placeholder)
  }

  /* vvv  SIMPLE METHOD SUFFICIENT FOR LEAF ELEMENTS  vvv */

  /**
   * Creates a tracker for a specific position in the element. If there's no suitable element, we anchor to another one, going to the left or right.
   */
  private fun offsetTracker(toModify: PsiElement, offset: Int): () -> Int {
    // at first try to anchor to the element in place, then to the right leaf, then to the left leaf
    // use element in place as a source of text for tracking, as it contains unmodified text
    val element = toModify.findElementAt(offset - toModify.textRange.startOffset) ?: toModify
    // Anchors to the element itself, its next leaf and its previous leaf, so one may survive when
    // the others are invalidated.
    val tracker1 = anchorTo(element, offset, 0)
    val tracker2 = anchorTo(element, offset, 1)
    val tracker3 = anchorTo(element, offset, -1)
    return {
      val res = tracker1?.invoke()
                ?: tracker2?.invoke()
                ?: tracker3?.invoke()
      if (res == null) {
        // The -1 result makes create pick a SimpleBuilder for the nested expansion.
        logger.warn("Pointer to completion point is destroyed by modification")
        -1
      }
      else {
        res
      }
    }
  }

  /**
   * Walks leaves forward for positive steps and backward for negative ones, giving null if the
   * tree runs out.
   */
  private fun step(start: PsiElement, steps: Int): PsiElement? {
    var res: PsiElement? = start
    if (steps > 0) {
      repeat(steps) {
        res = res?.let { PsiTreeUtil.nextLeaf(it) }
      }
    }
    else {
      repeat(-steps) {
        res = res?.let { PsiTreeUtil.prevLeaf(it) }
      }
    }
    return res
  }

  /**
   * Stores a pointer to the leaf steps away, then on invocation walks back by the same count and
   * re-applies the original inner offset, clamped to the changed region.
   */
  private fun anchorTo(element: PsiElement?, offset: Int, steps: Int): (() -> Int?)? {
    if (element == null) return null
    val toStore = step(element, steps) ?: return null
    // Inner offset and text are captured before modification; with element start 10 and offset 13
    // the inner offset is 3.
    val innerOffset = offset - element.textRange.startOffset
    val text = element.text
    val pointer = SmartPointerManager.getInstance(element.project).createSmartPsiElementPointer(toStore)
    return {
      pointer.element
        ?.let { step(it, -steps) }
        ?.let { (it.textRange.startOffset + innerOffset).coerceIn(narrow(it, text)) }
    }
  }

  /**
   * Compares the current text with the pre-modification text: s is where they first differ, f is
   * where the shared suffix starts in the current text.
   */
  private fun narrow(e: PsiElement, prevText: String): IntRange {
    val text = e.text!!
    val s = findMismatchFwd(text, 0, prevText, 0)
    val f = findMismatchBack(text, text.length, prevText, prevText.length)
    val offset = e.textRange.startOffset
    // When only a pure deletion or no change occurred, s equals f and the range collapses to the
    // position of the change.
    return if (s == f) {
      offset + s..offset + s
    }
    else {
      // Replacing "abc" with "axc" gives s = 1 and f = 2, so the range is offset+1..offset+1.
      offset + min(s, f)..offset + max(s, f) - 1
    }
  }

  /**
   * Returns a signed distance walked from the start positions until t1 runs out or the characters
   * differ.
   */
  private fun findMismatchOffset(t1: String, o1: Int, t2: String, o2: Int, step: Int): Int {
    var s = 0
    while (true) {
      val c1 = t1.getOrNull(o1 + s)
      val c2 = t2.getOrNull(o2 + s)
      if (c1 == null || c1 != c2) return s
      s += step
    }
  }

  private fun findMismatchFwd(t1: String, s1: Int, t2: String, s2: Int) = s1 + findMismatchOffset(t1, s1, t2, s2, 1)
  /**
   * Adding the negative distance to e1 gives the index where the common suffix begins in t1.
   */
  private fun findMismatchBack(t1: String, e1: Int, t2: String, e2: Int) = e1 + findMismatchOffset(t1, e1 - 1, t2, e2 - 1, -1)

  /* ^^^  SIMPLE METHOD SUFFICIENT FOR LEAF ELEMENTS  ^^^ */

  /**
   * Modify elements and handles expansions, which may contain completion point.
   *
   * Substitutions of elements that don't contain the completion point are cached.
   */
  override fun withModifiedPsi(
    toModify: PsiElement,
    original: PsiElement,
    modify: () -> Unit,
    expand: () -> Unit,
  ) {
    val originalRange = original.textRange
    val current = current as? TrackingBuilder
    // an element containing the completion point is never cached
    if (current?.let { original.textRange.contains(it.completionOffset) } ?: false) {
      withModifiedPsiImpl(toModify, original, modify, expand)
    }
    else {
      // A fresh identity object shows whether the value was computed by this very call, in which
      // case its text has already been emitted.
      val cookie = Any()
      val data = CachedValuesManager.getManager(original.project).getParameterizedCachedValue(
        original,
        LLM_CONTEXT_PSI_SUBSTITUTION,
        { computeSubstitution(it) },
        false,
        CachedDataParameters(toModify, original, modify, expand, cookie),
      )
      if (data.cookie !== cookie) {
        // move current offset by precalculated psi substitution
        data.text?.let {
          logger.debug("Got psi substitution from cache")

          // Emits any pending original text before the element, adds the cached text, then skips
          // the cursor past the element without emitting.
          current?.advanceTracking(originalRange.startOffset, true)

          this.current.addTextRaw(it, -1) // text can't contain completion point, since we split original text by it

          current?.advanceTracking(originalRange.endOffset, false)
        } ?: run {
          // cached substitution has no text, so expand directly
          withModifiedPsiImpl(toModify, original, modify, expand)
        }
      }
    }
  }

  private fun computeSubstitution(
    p: CachedDataParameters,
  ): CachedValueProvider.Result<CachedData> {
    // The mark collects everything emitted during the substitution, so the cached text equals what
    // the expansion produced.
    val mark = builder.mark()
    withModifiedPsiImpl(p.toModify, p.original, p.modify, p.expand)
    val result = CachedData(mark.extractText(), p.cookie)
    return if (result.text == null) {
      // A null text is never reused, since EVER_CHANGED forces recomputation on every request.
      CachedValueProvider.Result.create(result, ModificationTracker.EVER_CHANGED)
    }
    else {
      val p = p.original
      val cache = InlineCompletionOpportunisticCache.getInstance(p.project)
      // depends on the original element's text and on the opportunistic cache tracker
      CachedValueProvider.Result.create(result, TextTracker(p), cache.tracker)
    }
  }

  private fun withModifiedPsiImpl(
    toModify: PsiElement,
    original: PsiElement,
    modify: () -> Unit,
    expand: () -> Unit,
  ) {
    val originalRange = original.textRange

    // Precondition: toModify must still match the original element's length, because offsets are
    // mapped between them.
    if (toModify.textRange.length != originalRange.length) throw AssertionError("Element is already modified")

    val prev = current
    // Without tracking there is no offset to follow, so the callbacks simply run.
    if (prev !is TrackingBuilder) return run {
      modify()
      expand()
    }

    val offset = prev.completionOffset
    val tracker = if (originalRange.contains(offset)) {
      // Maps the original offset into toModify; original at 100, toModify at 5 and completion at
      // 107 give 12.
      offsetTracker(toModify, offset - originalRange.startOffset + toModify.textRange.startOffset)
    }
    else {
      null
    }

    modify()
    // The tracker must be built before modify and read after it, since it compares pre- and
    // post-modification text.
    val newOffset = tracker?.invoke() ?: -1

    prev.advanceTracking(originalRange.startOffset, true)
    // Expansions are blocked inside modified PSI; the nested builder throws if one is added.
    current = create(toModify, toModify.textRange, newOffset, true)
    try {
      expand()
    }
    finally {
      // Flushes the nested builder so its placeholder is emitted, then moves the outer cursor past
      // the element without re-emitting its text.
      finish()
      current = prev
      prev.advanceTracking(originalRange.endOffset, false)
    }
  }

  fun finish() {
    (current as? TrackingBuilder)?.finish()
  }

  private open inner class SimpleBuilder {
    open fun addTextRaw(
      text: PrivacySafe<CharSequence>,
      originalOffset: Int,
      attributes: Map<Key<*>, Any> = emptyMap(),
    ) {
      builder.add(text, attributes)
    }

    open fun addExpandable(element: PsiElement?, elementRange: TextRange, placeholder: PrivacySafe<CharSequence>) {
      element?.let { builder.add(it, elementRange, placeholder) }
    }
  }

  private inner class TrackingBuilder(
    val expElement: PsiElement,
    val elementRange: TextRange,
    val completionOffset: Int,
    val blockExpansions: Boolean,
  ) : SimpleBuilder() {
    /**
     * Original offset up to which the text has been accounted for.
     */
    private var tracking: Int = elementRange.startOffset

    override fun addTextRaw(text: PrivacySafe<CharSequence>, originalOffset: Int, attributes: Map<Key<*>, Any>) {
      when {
        // An offset of -1 marks text with no original position, which is appended without
        // tracking.
        originalOffset == -1 -> super.addTextRaw(text, originalOffset, attributes)
        else -> {
          advanceTracking(originalOffset, true)
          val next = originalOffset + text.length()
          when {
            intersectsCompletionPoint(originalOffset, next) -> addWithCompletionPoint(text, originalOffset, originalOffset, next, attributes)
            else -> super.addTextRaw(text, originalOffset, attributes)
          }
          advanceTracking(next, false)
        }
      }
    }

    /**
     * Both ends are inclusive, so text ending exactly at the completion offset still receives the
     * placeholder.
     */
    private fun intersectsCompletionPoint(start: Int, end: Int) =
      start <= completionOffset && completionOffset <= end && !placeholderAdded

    private fun addWithCompletionPoint(
      text: PrivacySafe<CharSequence>,
      textOffset: Int,
      startOffset: Int,
      endOffset: Int,
      attributes: Map<Key<*>, Any> = emptyMap(),
    ) {
      placeholderAdded = true
      // For "SELECT" at offset 20 with completion at 23, this emits "SEL", the placeholder and
      // "ECT".
      super.addTextRaw(text.subSequence(startOffset - textOffset, completionOffset - textOffset), startOffset, attributes)
      super.addTextRaw(completionPlaceholder, -1, attributes + (PLACEHOLDER to true))
      super.addTextRaw(text.subSequence(completionOffset - textOffset, endOffset - textOffset), completionOffset, attributes)
    }

    override fun addExpandable(element: PsiElement?, elementRange: TextRange, placeholder: PrivacySafe<CharSequence>) {
      // Raised when blockExpansions is set, which withModifiedPsiImpl does for every nested
      // builder.
      if (blockExpansions) throw AssertionError("Forbidden to add expandable in modified context")

      if (element != null) advanceTracking(elementRange.startOffset, true)
      super.addExpandable(element, elementRange, placeholder)
      if (element != null) advanceTracking(elementRange.endOffset, false)
    }

    fun finish() {
      advanceTracking(elementRange.endOffset, true)
    }

    fun advanceTracking(newOffset: Int, addText: Boolean) {
      // The cursor never moves backwards, so the same original text is never emitted twice.
      if (newOffset < tracking) return
      if (addText && intersectsCompletionPoint(tracking, newOffset)) {
        addWithCompletionPoint(
          expElement.getPrivacySafe().text,
          expElement.textRange.startOffset,
          tracking,
          newOffset,
        )
      }
      tracking = newOffset
    }
  }

}
