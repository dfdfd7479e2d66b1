package com.intellij.ml.llm.completion.cloud.client.mainEditor

/**
 * Upper bound on tokens for the assembled context; the shown file declares it without reading it.
 */
private const val tokenLimit: Int = 8000
private const val maxContextFiles: Int = 12
