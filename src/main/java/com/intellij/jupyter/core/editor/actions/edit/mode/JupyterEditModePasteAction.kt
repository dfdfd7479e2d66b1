/*
 * Intercepts paste in the notebook editor so that a clipboard image becomes a Markdown cell
 * attachment. execute tries tryInsertImage first and only falls back to the standard paste when
 * that returns false. The image comes from the clipboard's image flavor or from the first entry of
 * a copied file list. It is converted to a PNG, stored base64-encoded in the cell's attachments
 * under a random UUID name, and a Markdown link to that attachment is inserted at the caret.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.codeInsight.editorActions.PasteHandler
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.util.Producer
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

class JupyterEditModePasteAction(originalAction: EditorActionHandler) : PasteHandler(originalAction) {
  override fun execute(editor: Editor, dataContext: DataContext, producer: Producer<out Transferable>?) {
    // A false result covers every non-image case, so ordinary clipboard content pastes as usual.
    if (!tryInsertImage(editor)) {
      super.execute(editor, dataContext, producer)
    }
  }

  /**
   * Tries to paste image from clipboard and return true if succeed.
   */
  private fun tryInsertImage(editor: Editor): Boolean {
    // Only a main-kind EditorImpl with a project qualifies; other editors use the ordinary paste.
    if (!(editor is EditorImpl && editor.editorKind == EditorKind.MAIN_EDITOR)) return false
    val project = editor.project ?: return false

    val caretPrimarySelectedCell = editor.getCellSelectionModel()?.primarySelectedCell ?: return false
    val jupyterCell = caretPrimarySelectedCell.toJupyterCell(editor) ?: return false
    val image: BufferedImage? = try {
      val clipboard = CopyPasteManager.getInstance()

      // Image flavor wins; the file list is read only when no image is present. Just its first
      // entry is tried, and ImageIO.read yields null for formats it cannot decode, which leads to
      // a normal paste.
      clipboard.getContents<Image>(DataFlavor.imageFlavor)?.run {
        getBufferedImage(this)
      } ?: clipboard.getContents<List<*>>(DataFlavor.javaFileListFlavor)?.firstOrNull()?.let { it as? File }?.run {
        ImageIO.read(this)
      }
    } catch (e: Exception) {
      // Do not panic if can not copy image from clipboard or get image from clipboard.
      Logger.getInstance(JupyterEditModePasteAction::class.java).error(e)
      // A failure here is treated as no image.
      null
    }

    if (image == null) return false

    // This check runs only after an image was found. The popup then shows and the paste still
    // falls through to the normal handler.
    if (jupyterCell.cellType != JupyterCellType.MARKDOWN) {
      JBPopupFactory.getInstance()
        .createMessage(JupyterBundle.message("notification.jupyter.trying.insert.image.not.in.md.cell"))
        .showInBestPositionFor(editor)
      return false
    }

    val base64Image = bufferedImageToBase64(image)
    val imageUUID = UUID.randomUUID().toString()

    // The attachment key and the link share one UUID, so "u.png" is stored and referenced as
    // attachment:u.png.
    jupyterCell.attachments.putAttachment("$imageUUID.png", MimeType.IMAGE_PNG, base64Image)

    // Document edits must run inside a write command.
    WriteCommandAction.writeCommandAction(project).run<RuntimeException> {
      editor.document.insertString(
        editor.caretModel.primaryCaret.offset,
        "![image.png](attachment:$imageUUID.png)"
      )
    }

    return true
  }

  private fun getBufferedImage(image: Image): BufferedImage {
    // Other Image types are redrawn into an ARGB buffer so transparency survives.
    if (image is BufferedImage) return image

    // Create a buffered image with transparency
    val bufferedImage = BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB)

    // Draw the image on to the buffered image
    val bGr = bufferedImage.createGraphics()
    bGr.drawImage(image, 0, 0, null)
    bGr.dispose()

    return bufferedImage
  }

  private fun bufferedImageToBase64(bufferedImage: BufferedImage): String {
    val byteStream = ByteArrayOutputStream()

    // Output is always PNG, matching the ".png" name and the IMAGE_PNG type.
    ImageIO.write(bufferedImage, "png", byteStream)

    val imageBytes = byteStream.toByteArray()

    return Base64.getEncoder().encodeToString(imageBytes)
  }
}
