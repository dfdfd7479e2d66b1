/*
 * Survey block that shows a resource image in a centered row and shrinks it when it is wider than
 * the allowed width.
 */
package org.jetbrains.completion.full.line.impl.feedback.ide

import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import java.awt.Image
import java.net.URL
import javax.swing.ImageIcon

class ImageBlock(private val imgPath: URL, private val maxWidth: Int = 600) : FeedbackBlock {
    override fun addToPanel(panel: Panel) {
        val originalIcon = ImageIcon(imgPath)

        // Scale the image if its width is larger than maxWidth
        val scaledIcon = if (originalIcon.iconWidth > maxWidth) {
            // A height of -1 keeps the aspect ratio, so with the default maxWidth of 600 a
            // 1200x800 image becomes 600x400. Narrower images are shown at their own size.
            val scaledImage = originalIcon.image.getScaledInstance(maxWidth, -1, Image.SCALE_SMOOTH)
            ImageIcon(scaledImage)
        } else {
            originalIcon
        }

        panel.row() {
            cell(JBLabel(scaledIcon))
                .align(AlignX.CENTER)
                .gap(RightGap.SMALL)
        }.bottomGap(BottomGap.SMALL)
    }
}
