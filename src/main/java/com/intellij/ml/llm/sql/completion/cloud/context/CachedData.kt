/*
 * Pairs optional privacy-wrapped immutable text with a cookie of any type; the class is private to
 * this file.
 */
package com.intellij.ml.llm.sql.completion.cloud.context

import com.intellij.ml.llm.privacy.PrivacySafe
import com.intellij.util.text.ImmutableCharSequence

private class CachedData(val text: PrivacySafe<ImmutableCharSequence>?, val cookie: Any)
