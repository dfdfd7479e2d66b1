package com.intellij.ml.llm.completion.cloud.context.mainEditor
