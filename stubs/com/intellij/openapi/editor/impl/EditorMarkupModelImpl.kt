// Stand-in for the IDE's editor markup model: the key that turns code-vision lenses off for an editor.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.util.Key

object EditorMarkupModelImpl {
  @JvmField val DISABLE_CODE_LENS: Key<Boolean> = Key.create("DISABLE_CODE_LENS")
}
