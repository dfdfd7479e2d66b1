package com.intellij.ml.inline.completion.impl

/**
 * Typed values attached to a proposal on its way through the pipeline.
 */
interface DetailsHolder {
  operator fun <T : Any> get(key: MLCompletionProposalsDetails.Key<T>): T?

  operator fun <T : Any> set(key: MLCompletionProposalsDetails.Key<T>, value: T?)

  operator fun contains(key: MLCompletionProposalsDetails.Key<*>): Boolean

  /** A copy whose changes do not reach this holder; [deep] copies the collections it holds as well. */
  fun clone(deep: Boolean = false): MLCompletionProposalsDetails
}

class MLCompletionProposalsDetails : DetailsHolder {
  /**
   * Keys compare by identity, not by name, so two keys with the same name are separate entries.
   */
  class Key<T : Any>(val name: String) {
    override fun toString(): String = name
  }

  private val values = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override operator fun <T : Any> get(key: Key<T>): T? = values[key] as T?

  override operator fun <T : Any> set(key: Key<T>, value: T?) {
    // ConcurrentHashMap holds no null values, so setting null removes the key and contains() is
    // false afterwards.
    if (value == null) values.remove(key) else values[key] = value
  }

  override operator fun contains(key: Key<*>): Boolean = values.containsKey(key)

  /**
   * The copy always gets its own map. Without deep it shares the value objects; deep copies only
   * Set and List values one level down, and other values stay shared.
   */
  override fun clone(deep: Boolean): MLCompletionProposalsDetails = MLCompletionProposalsDetails().also { copy ->
    values.forEach { (key, value) ->
      copy.values[key] = if (deep) when (value) {
        is Set<*> -> value.toSet()
        is List<*> -> value.toList()
        else -> value
      } else value
    }
  }

  /** Keeps only the matched symbols that lie within a suggestion of [length] characters. */
  internal fun keepIndicesBelow(length: Int) {
    // Drops the key when no index is left, so an empty set is never stored, e.g. {1, 5, 9} below 6
    // becomes {1, 5}.
    this[MATCHED_SYMBOLS_INDICES]?.let { indices -> this[MATCHED_SYMBOLS_INDICES] = indices.filter { it < length }.toSet().ifEmpty { null } }
  }

  /** Moves the matched symbols to a suggestion whose first [length] characters were dropped. */
  internal fun shiftIndices(length: Int) {
    // E.g. {1, 5, 9} with 3 characters dropped becomes {2, 6}; indices inside the dropped part are
    // lost, and the key goes when none remain.
    this[MATCHED_SYMBOLS_INDICES]?.let { indices -> this[MATCHED_SYMBOLS_INDICES] = indices.filter { it >= length }.map { it - length }.toSet().ifEmpty { null } }
  }

  override fun toString(): String = values.entries.joinToString(prefix = "{", postfix = "}") { "${it.key}=${it.value}" }

  companion object {
    /** Indices of the suggestion's symbols that are already in the editor after the caret. */
    val MATCHED_SYMBOLS_INDICES: Key<Set<Int>> = Key("matched_symbols_indices")
    /** How many characters of a cached proposal were already typed when it was taken from the cache. */
    val CACHED_TRIMMED_PREFIX_LENGTH: Key<Int> = Key("cached_trimmed_prefix_length")
    /** Set by the cloud when its own filter model rejected the proposal. */
    val CLOUD_FILTER_MODEL_FILTERED: Key<Boolean> = Key("cloud_filter_model_filtered")
    /** The context that the proposal was generated for. */
    val CONTEXT: Key<Any> = Key("context")
    /** Marks proposals of an external model, which skip the relevance model. */
    val EXTERNAL_MODEL_MARKER: Key<Boolean> = Key("external_model_marker")
    val GENERATION_ID: Key<Long> = Key("generation_id")
    val PROPOSAL_ID: Key<Long> = Key("proposal_id")
  }
}
