/*
 * Renders one completion log entry as a cell in a Swing list, rebuilding a small Kotlin UI DSL
 * panel on each call. The top row shows the progress state, the colored item type, the client and
 * cache type, and a proposed-to-shown count. A second, right-aligned row shows the elapsed time
 * once the entry has finished.
 */
package com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.components

import com.intellij.ml.inline.completion.impl.diagnostic.ui.DiagnosticsColor
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.DiagnosticItemType
import com.intellij.ml.inline.completion.impl.diagnostic.ui.completions.MLCompletionLogItem
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.IntelliJSpacingConfiguration
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.time.Duration
import javax.swing.JList
import javax.swing.ListCellRenderer

internal object CompletionLogsListItemRenderer : ListCellRenderer<MLCompletionLogItem> {

  /**
   * Tightens the vertical gap between rows so each list cell stays compact.
   */
  private val spacing = object : IntelliJSpacingConfiguration() {
    override val verticalComponentGap: Int = 2
  }

  override fun getListCellRendererComponent(
    list: JList<out MLCompletionLogItem>,
    value: MLCompletionLogItem,
    index: Int,
    isSelected: Boolean,
    cellHasFocus: Boolean
  ): Component {
    val panel = panel {
      customizeSpacingConfiguration(spacing) {
        row {
          panel {
            row {
              progress(value.state)
                .gap(RightGap.SMALL)

              label(value.type.toString())
                .applyToComponent {
                  // The when is an expression, so it must cover every DiagnosticItemType case, and
                  // a new case needs a branch here.
                  foreground = when (value.type) {
                    DiagnosticItemType.COMPLETION -> DiagnosticsColor.completion
                    DiagnosticItemType.NEXT_EDIT -> DiagnosticsColor.nextEdit 
                  }
                }

              // For example, a null client with cache type "disk" reads "unknown client (disk
              // cache)".
              label("${value.client ?: "unknown client"}${value.pluginCacheType?.let { " ($it cache)" } ?: ""}")
            }
            // Makes the left column take the extra width, which pushes the counts to the right
            // edge.
            resizableColumn()
          }

          panel {
            row {
              label("${value.results.proposed ?: "?"}")
                .gap(RightGap.SMALL)

              comment("→")
                .gap(RightGap.SMALL)

              label("${value.results.shown ?: "?"}")
                .gap(RightGap.SMALL)

              // The row is hidden unless both counts are known, so the "?" placeholders never
              // appear.
              visible(value.results.shown != null && value.results.proposed != null)
            }
          }
        }

        row {
          comment(
            when {
              // For example, a start of 10:00:00.000 and a finish of 10:00:00.250 give "250ms".
              value.start != null && value.finished != null -> {
                "${Duration.between(value.start, value.finished).toMillis()}ms"
              }
              else -> ""
            }
          ).align(AlignX.RIGHT)

          // If finished is set but start is null, the row shows empty text.
          visible(value.finished != null)
        }
      }
    }.apply {
      border = JBUI.Borders.empty(0, 4)
      // Colors follow the selection and focus state, so the cell matches the list's own
      // highlighting.
      background = UIUtil.getListBackground(isSelected, cellHasFocus)
      foreground = UIUtil.getListForeground(isSelected, cellHasFocus)
    }

    return panel
  }
}
