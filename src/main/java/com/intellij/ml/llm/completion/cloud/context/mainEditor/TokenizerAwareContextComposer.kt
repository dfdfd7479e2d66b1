/*
 * Builds a trimmed fill-in-the-middle context for a completion request. File context, the file
 * path and context items from the language kit go into a CompletionFimTrimmer, which is limited by
 * a token budget and a maximum file count. The result is paired with a snapshot of the request.
 * toCloudContext then merges that pair into a CloudCompletionContext.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

import com.intellij.ml.llm.completion.cloud.CloudCompletionRequest
import com.intellij.ml.llm.completion.cloud.projectFilePath

/**
 * Both limits are passed unchanged to the trimmer. The default tokenizer is the simple one, not
 * the StarCoder one.
 */
class TokenizerAwareContextComposer(
    private val tokenizer: CloudCompletionTokenizer = SimpleCloudCompletionTokenizer(),
    private val budget: Int = 8000,
    private val maxContextFiles: Int = 100
) {
    /**
     * The snapshot is taken only after buildRaw returns, because the left side of `to` is
     * evaluated first.
     */
    suspend fun compose(request: CloudCompletionRequest): Pair<CompletionFimTrimmer.TrimmedFimData, CloudCompletionRequest.Snapshot> {
        return CompletionFimTrimmer(budget, maxContextFiles, tokenizer)
            .withFileContext {
                request.languageKit.fileCollector.collect(request)
            }.withFilePath {
                request.parameters.file.projectFilePath()
            }.withContextItems {
                request.languageKit.contextCollector.collect(request)
            }.buildRaw() to request.snapshot()
    }
}

fun CompletionFimTrimmer.TrimmedFimData.toCloudContext(snapshot: CloudCompletionRequest.Snapshot): CloudCompletionContext =
    CloudCompletionContext(prefix, suffix, filePath, items, snapshot)
