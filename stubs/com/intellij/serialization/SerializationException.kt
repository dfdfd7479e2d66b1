// Stand-in for the IDE's error of a state that cannot be read back.
package com.intellij.serialization

class SerializationException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
