package com.intellij.scientific.tables

/** The table data cannot be read. */
open class DSTableDataException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Too many requests for table data were made. */
class DSTableRateExceededException(message: String) : DSTableDataException(message)
