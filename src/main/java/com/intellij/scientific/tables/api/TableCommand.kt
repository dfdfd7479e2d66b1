package com.intellij.scientific.tables.api

/** A command on a table variable, such as loading a slice of its rows. */
interface TableCommand

/** Gives the code that runs a [TableCommand]. */
interface TableCommandCodeProvider
