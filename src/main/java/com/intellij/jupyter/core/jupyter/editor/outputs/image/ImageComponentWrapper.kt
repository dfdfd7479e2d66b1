package com.intellij.jupyter.core.jupyter.editor.outputs.image

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** The view of an image output; actions on the image find it in their data context. */
class ImageComponentWrapper(val image: JComponent) : JPanel(BorderLayout()), UiDataProvider {
  init {
    // The image fills the panel, which grows and shrinks with it.
    add(image, BorderLayout.CENTER)
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // The wrapper, not the inner image, goes under IMAGE_COMPONENT, so an action gets the panel
    // and through it the image.
    sink[IMAGE_COMPONENT] = this
  }

  companion object {
    @JvmField val IMAGE_COMPONENT: DataKey<ImageComponentWrapper> = DataKey.create("JUPYTER_IMAGE_COMPONENT")
  }
}
