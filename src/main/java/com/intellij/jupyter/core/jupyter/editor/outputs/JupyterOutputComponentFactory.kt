package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.jupyter.core.jupyter.editor.outputs.text.MergedTextOutputComponent
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory.CreatedComponent
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.JBColor
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JLabel

/**
 * Makes the views of a cell's text and image outputs: the text outputs in a row share one console of their merged text; an
 * image shows in the size its metadata asks for, inverted when the theme and the editor scheme are dark and the settings
 * say to invert image outputs.
 */
class JupyterOutputComponentFactory : NotebookOutputComponentFactory {
  /**
   * outputs must not be empty: first() throws on an empty list.
   */
  override fun createComponent(editor: EditorImpl, outputs: List<NotebookOutputDataKey>): CreatedComponent? =
    when (val first = outputs.first()) {
      is JupyterTextOutputDataKey -> {
        // Only the text outputs at the head of the list are merged, and their count says how many
        // outputs this component covers. Example: text, text, image, text gives one console
        // covering 2.
        val texts = outputs.takeWhile { it is JupyterTextOutputDataKey }.map { it as JupyterTextOutputDataKey }
        CreatedComponent(MergedTextOutputComponent(editor).apply { setContent(JupyterMergedTextOutputDataKey(texts)) }, texts.size)
      }
      is JupyterImageOutputDataKey -> createImageComponent(first)?.let { CreatedComponent(it) }
      else -> null
    }

  /** Null for data that is no image. */
  private fun createImageComponent(key: JupyterImageOutputDataKey): ImageComponentWrapper? {
    val read = try {
      // The MIME decoder skips line breaks inside the base64 data.
      ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(key.image)))
    }
    catch (e: IOException) {
      null
    }
    catch (e: IllegalArgumentException) {
      // Bad base64 throws IllegalArgumentException and unreadable bytes IOException; ImageIO.read
      // also returns null for an unknown format. Each gives no component.
      null
    } ?: return null
    // Each side comes from the metadata size, else from the image: a 100x50 image asked at 200x100
    // shows doubled. The ARGB copy is what the inversion edits.
    val image = BufferedImage(key.size?.width ?: read.width, key.size?.height ?: read.height, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply { drawImage(read, 0, 0, image.width, image.height, null) }.dispose()
    val inverted = !JBColor.isBright() && EditorColorsManager.getInstance().isDarkEditor && JupyterSettings.getInstance().invertImageOutputs
    if (inverted) {
      // XOR with 0xFFFFFF flips the RGB bits and keeps alpha: opaque black 0xFF000000 becomes
      // opaque white 0xFFFFFFFF.
      for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, image.getRGB(x, y) xor 0xFFFFFF)
    }
    // For example "png" or "png, inverted".
    val description = key.format.name.lowercase() + if (inverted) ", inverted" else ""
    return ImageComponentWrapper(JLabel(ImageIcon(image, description)))
  }
}
