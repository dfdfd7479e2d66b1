package com.intellij.jupyter.core.jupyter.editor.outputs.image

import com.intellij.openapi.actionSystem.DataKey
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** The view of an image output; actions on the image find it in their data context. */
class ImageComponentWrapper(val image: JComponent) : JPanel(BorderLayout()) {
  init {
    add(image, BorderLayout.CENTER)
  }

  companion object {
    @JvmField val IMAGE_COMPONENT: DataKey<ImageComponentWrapper> = DataKey.create("JUPYTER_IMAGE_COMPONENT")
  }
}
