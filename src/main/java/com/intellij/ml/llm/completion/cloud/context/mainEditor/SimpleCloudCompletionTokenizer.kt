/*
 * Estimates token counts at one token per four characters.
 */
package com.intellij.ml.llm.completion.cloud.context.mainEditor

private const val CHARACTERS_IN_A_TOKEN = 4

class SimpleCloudCompletionTokenizer : CloudCompletionTokenizer {
    /**
     * A 10-character line counts 2; an empty line counts 1.
     */
    override fun count(line: String): Int = (line.length / CHARACTERS_IN_A_TOKEN).coerceAtLeast(1)
}
