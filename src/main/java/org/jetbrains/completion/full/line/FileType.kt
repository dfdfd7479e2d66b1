package org.jetbrains.completion.full.line

/** The kind of project file that a chunk of retrieved context comes from. */
enum class FileType { SOURCE, TEST }
