package com.intellij.jupyter.core.jupyter.actions

/** Where a notebook action moves, inserts or merges relative to the selected cell. */
enum class ActionDestination { UP, DOWN }
