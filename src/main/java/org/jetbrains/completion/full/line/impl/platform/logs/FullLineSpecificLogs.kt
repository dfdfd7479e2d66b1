/*
 * Declares the extra fields that full line completion logs during the model execution phase of an
 * inline completion session. Each field is a property of the ModelExecution object and is
 * registered with that phase when the object is first used, so other code sets a value by naming
 * the property. The fields cover the local generator and inference type, prefix cache use, beam
 * search timings, RAG and recent-file context, and fill-in-the-middle suffix caching.
 * CollectorExtension hands the group to the platform's session logs extension point. Some fields
 * use register and others registerBasic; both calls come from PhasedLogs, and the choice is made
 * per field.
 */
package org.jetbrains.completion.full.line.impl.platform.logs

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionSessionLogsEP
import com.intellij.codeInsight.inline.completion.logs.PhasedLogs
import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import org.jetbrains.completion.full.line.FileType
import org.jetbrains.completion.full.line.LocalInferenceType
import org.jetbrains.completion.full.line.impl.local.LocalGeneratorsCache

object FullLineSpecificLogs {

    /**
     * Bound to the COMPLETION_MODEL_EXECUTION phase. Its properties are created and registered in
     * declaration order when the object is first accessed.
     */
    object ModelExecution : PhasedLogs(InlineCompletionLogsContainer.Phase.COMPLETION_MODEL_EXECUTION) {
        /**
         * Enum fields here turn the value into a logged string with the library's default enum
         * transform.
         */
        val GENERATOR_STATE = register(
            EnumEventField(
                "local_generator_state",
                LocalGeneratorsCache.GeneratorState::class.java,
                "Diagnostics log to understand FLCC generator state",
                EventFields.defaultEnumTransform,
            )
        )

        val LOCAL_INFERENCE_TYPE = register(
            EnumEventField(
                "local_inference_type",
                LocalInferenceType::class.java,
                "Type of local inference model",
                EventFields.defaultEnumTransform,
            )
        )

        /**
         * Together with CACHE_EXTENSION_LENGTH, this splits the model context into the part reused
         * from the cache and the part added on top of it.
         */
        val CACHE_HIT_LENGTH = registerBasic(
            EventFields.Int(
                "cache_hit_length",
                "Size of context from the cache",
            )
        )

        val CACHE_EXTENSION_LENGTH = registerBasic(
            EventFields.Int(
                "cache_extension_length",
                "Size of context added to the cached context",
            )
        )

        /**
         * Holds one value per step. For example, [40, 12, 11] means 40 ms of initialization and
         * then two beam search iterations of 12 ms and 11 ms.
         */
        val INFERENCE_STEP_TIMES = register(
            EventFields.LongList(
                "inference_step_times",
                "Times (ms) of each iteration of the beam search. First element is the duration of the initialization."
            )
        )

        /**
         * Uses the library's predefined anonymized path field, so its logged name is the one that
         * field defines, not one given here.
         */
        val FILE_HASH = register(EventFields.AnonymizedPath)

        val RAG_CONTEXT_COMPUTATION_TIME = registerBasic(
            EventFields.Long(
                "rag_context_computation_time",
                "RAG context computation time in ms"
            )
        )

        /**
         * A Jaccard similarity always lies between 0 and 1. For example, token sets {a, b, c} and
         * {b, c, d} share 2 of 4 distinct tokens, which gives 0.5.
         */
        val RAG_CACHE_SIMILARITY = register(
            EventFields.Double(
                "rag_cache_similarity",
                "Jaccard similarity between the current completion context (without RAG) and the cached one. Calculated on the tokenized contexts"
            )
        )

        val RAG_CONTEXT_SIZE = registerBasic(
            EventFields.Int(
                "rag_context_size",
                "RAG context size (num of tokens added to main context)",
            )
        )

        /**
         * The chunk fields below cover only the top two chunks, as numbered pairs of a FileType
         * and a score. Any further chunks are counted here but not described.
         */
        val RAG_NUMBER_OF_CHUNKS = register(
            EventFields.Int(
                "rag_number_of_chunks",
                "Num of RAG chunks added to context",
            )
        )

        val RAG_CHUNK_TYPE_1 = register(
            EnumEventField(
                "rag_chunk_type_1",
                FileType::class.java,
                "Type of top first chunk of context added by RAG",
                EventFields.defaultEnumTransform,
            )
        )

        val RAG_CHUNK_SCORE_1 = register(
            EventFields.Double(
                "rag_chunk_score_1",
                "Jaccard similarity between the current completion context (without RAG) and top first chunk of context from RAG. Calculated on the tokenized contexts"
            )
        )

        val RAG_CHUNK_TYPE_2 = register(
            EnumEventField(
                "rag_chunk_type_2",
                FileType::class.java,
                "Type of top second chunk of context added by RAG",
                EventFields.defaultEnumTransform,
            )
        )

        val RAG_CHUNK_SCORE_2 = register(
            EventFields.Double(
                "rag_chunk_score_2",
                "Jaccard similarity between the current completion context (without RAG) and top second chunk of context from RAG. Calculated on the tokenized contexts"
            )
        )

        val RAG_SUGGESTION_SIMILARITY = registerBasic(
            EventFields.Double(
                "rag_suggestion_similarity",
                "Max Levenstein distance between suggestion and lines in context added by RAG"
            )
        )

        val RECENT_CONTEXT_COMPUTATION_TIME = registerBasic(
            EventFields.Long(
                "recent_context_computation_time",
                "Recent context computation time in ms"
            )
        )

        val RECENT_CONTEXT_SIZE = registerBasic(
            EventFields.Int(
                "recent_context_size",
                "Recent context size (num of tokens added to main context)",
            )
        )

        val RECENT_CONTEXT_NUMBER_OF_CHUNKS = registerBasic(
            EventFields.Int(
                "recent_context_number_of_chunks",
                "Num of recent chunks added to context",
            )
        )

        /**
         * This is measured from the latest caret placement in another file.
         */
        val RECENT_CONTEXT_FIRST_CHUNK_TIME = register(
            EventFields.Long(
                "recent_context_first_chunk_time",
                "Time in milliseconds since the most recent caret placement in other files"
            )
        )

        /**
         * For fill-in-the-middle, this is the size of the suffix placed after the caret.
         */
        val FIM_CONTEXT_SIZE = registerBasic(EventFields.Int("fim_context_size", "Context size for FIM (suffix size)"))

        val FIM_CACHE_HIT = registerBasic(
            EventFields.Boolean(
                "fim_cache_hit",
                "True if cached suffix is used. It's used in case of current line being in range [cached_line - n_skipped_lines, cached_line - n_skipped_lines]"
            )
        )

        /**
         * Meant to be set only when FIM_CACHE_HIT is true. For example, a current offset of 1200
         * and a cached offset of 1180 are 20 apart.
         */
        val FIM_CACHE_OFFSET_DIFFERENCE = register(
            EventFields.Int(
                "fim_cache_offset_difference",
                "In case of cached suffix used, difference between current offset and cached_offset"
            )
        )

        val FIM_CACHE_LINE_DIFFERENCE = registerBasic(
            EventFields.Int(
                "fim_cache_line_difference",
                "In case of cached suffix used, difference between current line and cached_line"
            )
        )
    }

    /**
     * Returns the single ModelExecution group, so the platform's session logs include every field
     * registered above.
     */
    class CollectorExtension : InlineCompletionSessionLogsEP {
        override fun getLogGroups(): List<ModelExecution> = listOf(ModelExecution)
    }
}
