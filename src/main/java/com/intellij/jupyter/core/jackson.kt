package com.intellij.jupyter.core

import com.fasterxml.jackson.databind.ObjectMapper

/** The mapper that reads and writes notebook and kernel-message JSON. */
val jackson: ObjectMapper = ObjectMapper()
