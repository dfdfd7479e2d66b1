package com.intellij.scientific.tables.api

/** Listens to the session (kernel or debugger) whose variables a table shows. */
interface DSSessionListener
