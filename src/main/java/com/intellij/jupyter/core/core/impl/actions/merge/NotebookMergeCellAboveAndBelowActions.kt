package com.intellij.jupyter.core.core.impl.actions.merge

import com.intellij.jupyter.core.jupyter.actions.ActionDestination

/** Merges the selected cell with the cell above it. */
internal class NotebookMergeCellAboveAction : NotebookMergeCellAboveOrBelowAction(ActionDestination.UP)

/** Merges the selected cell with the cell below it. */
internal class NotebookMergeCellBelowAction : NotebookMergeCellAboveOrBelowAction(ActionDestination.DOWN)
