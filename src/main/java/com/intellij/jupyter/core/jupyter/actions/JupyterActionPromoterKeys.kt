package com.intellij.jupyter.core.jupyter.actions

import com.intellij.openapi.actionSystem.DataKey

/** Set in the data context of a component (e.g. a cell output) in which the Jupyter editor actions are not promoted. */
val DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY: DataKey<Boolean> = DataKey.create("DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY")
