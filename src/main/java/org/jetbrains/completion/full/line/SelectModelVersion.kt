package org.jetbrains.completion.full.line

/** The version of the model to download for [descriptor]: the one its language's settings run. */
fun selectModelVersion(descriptor: LocalModelDescriptor): String = descriptor.version
