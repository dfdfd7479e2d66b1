/*
 * Holds the module-wide logger, named after the listener class, that it writes debug lines to.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(IdeaLogListener::class.java)
