package com.intellij.packageChecker.model.exceptions

/** The vulnerability database could not be asked or did not answer. */
class AnalysisException(message: String) : Exception(message)
