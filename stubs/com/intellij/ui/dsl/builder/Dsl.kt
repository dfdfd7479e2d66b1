// Stand-in for the IDE's Kotlin UI DSL: panels of rows of cells, built as plain Swing components (a column of rows,
// each a row of components), with bindings to observable properties and enabled/visible predicates.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.layout.ComponentPredicate
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent

sealed interface Align {
  companion object {
    @JvmField val CENTER: Align = AlignX.CENTER
    @JvmField val FILL: Align = AlignX.FILL
  }
}

enum class AlignX : Align {
  LEFT, CENTER, RIGHT, FILL;

  operator fun plus(other: AlignY): Align = AlignXY(this, other)
}
enum class AlignY : Align { TOP, CENTER, BOTTOM, FILL }
enum class RightGap { SMALL, COLUMNS }
enum class BottomGap { NONE, SMALL, MEDIUM }
enum class VerticalComponentGap { NONE, BOTH }

/** Client properties that the layout reads. */
object DslComponentProperty {
  const val VERTICAL_COMPONENT_GAP: String = "dsl.verticalComponentGap"
  const val VISUAL_PADDINGS: String = "dsl.visualPaddings"
}

/** No gaps between rows and columns. */
class EmptySpacingConfiguration : IntelliJSpacingConfiguration() {
  override val verticalComponentGap: Int = 0
  override val horizontalSmallGap: Int = 0
}

/** A range of rows shown or hidden together. */
class RowsRange internal constructor(private val container: JPanel) {
  fun visible(isVisible: Boolean): RowsRange = apply { container.isVisible = isVisible }
}

/** A slot of a row whose component may be set and replaced later. */
class Placeholder internal constructor(private val holder: JPanel) {
  var component: JComponent? = null
    set(value) {
      field = value
      holder.removeAll()
      value?.let { holder.add(it) }
      holder.revalidate()
    }

  /**
   * The alignment and gaps are ignored in this stub, unlike the IDE's DSL, which places the
   * component by them.
   */
  fun align(align: Align): Placeholder = this
  fun customize(gaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Placeholder = this
}

enum class TopGap { NONE, SMALL, MEDIUM }

open class IntelliJSpacingConfiguration {
  open val verticalComponentGap: Int = 6
  open val horizontalSmallGap: Int = 6
}

fun interface HyperlinkEventAction {
  fun hyperlinkActivated(e: HyperlinkEvent)
}

/** A column of rows. */
open class Panel internal constructor(internal val container: JPanel) {
  internal var spacing: IntelliJSpacingConfiguration = IntelliJSpacingConfiguration()

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(this)
    label?.let { row.label(it) }
    row.init()
    container.add(row.component)
    return row
  }

  /**
   * The indent flag is ignored here, and a title becomes a titled border around the nested rows
   * rather than the IDE's title separator above them.
   */
  fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row {
    val row = Row(this)
    val inner = Panel(column()).also { it.init() }
    title?.let { inner.container.border = BorderFactory.createTitledBorder(it) }
    row.component.add(inner.container)
    container.add(row.component)
    return row
  }

  /**
   * This stub nests the rows without shifting them right, unlike the IDE's DSL indent.
   */
  fun indent(init: Panel.() -> Unit): Row = group(null, true, init)

  /** Radio buttons made in [init] form one group. */
  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup = buttonsGroupOf(this, title, init)

  fun customizeSpacingConfiguration(spacing: IntelliJSpacingConfiguration, init: Panel.() -> Unit) {
    val old = this.spacing
    this.spacing = spacing
    init()
    this.spacing = old
  }

  /**
   * Alignment, gaps and resizing are ignored by this stub's panels.
   */
  fun align(align: Align): Panel = this

  fun customize(gaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Panel = this

  fun panel(init: Panel.() -> Unit): Panel = Panel(column()).also { it.init(); container.add(it.container) }

  fun separator(): Row = row { cell(javax.swing.JSeparator()) }

  fun rowsRange(init: Panel.() -> Unit): RowsRange {
    val inner = Panel(column()).also { it.spacing = spacing; it.init() }
    container.add(inner.container)
    return RowsRange(inner.container)
  }

  fun resizableColumn(): Panel = this

  fun visible(isVisible: Boolean): Panel = apply { container.isVisible = isVisible }

  /** Pages are not applied here, so the callback is not kept. */
  fun onApply(callback: () -> Unit): Panel = this

  internal companion object {
    fun column(): JPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
  }
}

/** A row of cells. */
class Row internal constructor(private val parent: Panel) {
  /**
   * Cells only flow left to right here, so they don't line up in columns across rows as in the
   * IDE's grid.
   */
  val component: JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, parent.spacing.verticalComponentGap / 2))

  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component).also { this.component.add(component) }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /**
   * Added as a label at the row's end here, not shown under the row as in the IDE's DSL.
   */
  fun rowComment(comment: String): Row = also { component.add(JLabel(comment)) }

  fun layout(layout: RowLayout): Row = this

  /**
   * A plain text field with no integer range or check, unlike the IDE's DSL intTextField.
   */
  fun intTextField(): Cell<com.intellij.ui.components.JBTextField> = cell(com.intellij.ui.components.JBTextField())

  fun <T> radioButton(text: String, value: T? = null): Cell<javax.swing.JRadioButton> = radioButtonOf(this, text, value)

  /**
   * The maximum line length is ignored here; the IDE's DSL wraps the text at it.
   */
  fun text(text: String, maxLineLength: Int): Cell<JEditorPane> = text(text)

  fun text(text: String): Cell<JEditorPane> = cell(JEditorPane("text/html", text).apply { isEditable = false; isOpaque = false })

  /**
   * Shown as ordinary text here, not in the IDE's smaller comment style.
   */
  fun comment(text: String): Cell<JEditorPane> = text(text)

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(action) })

  fun topGap(gap: TopGap): Row = this

  fun textArea(): Cell<com.intellij.ui.components.JBTextArea> = cell(com.intellij.ui.components.JBTextArea())

  fun checkBox(text: String): Cell<com.intellij.ui.components.JBCheckBox> = cell(com.intellij.ui.components.JBCheckBox(text))

  fun textField(): Cell<com.intellij.ui.components.JBTextField> = cell(com.intellij.ui.components.JBTextField())

  fun passwordField(): Cell<com.intellij.ui.components.JBPasswordField> = cell(com.intellij.ui.components.JBPasswordField())

  fun expandableTextField(): Cell<com.intellij.ui.components.ExpandableTextField> = cell(com.intellij.ui.components.ExpandableTextField())

  fun <T> segmentedButton(items: Collection<T>, renderer: SegmentedButton.ItemPresentation.(T) -> Unit): SegmentedButton<T> =
    SegmentedButton.of(this, items, renderer)

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> {
    @Suppress("UNCHECKED_CAST")
    val box = ComboBox((items as Collection<Any?>).toTypedArray() as Array<T>)
    renderer?.let { box.renderer = it }
    return cell(box)
  }

  fun panel(init: Panel.() -> Unit): Panel = Panel(Panel.column()).also { it.init(); component.add(it.container) }

  fun resizableRow(): Row = this

  fun customize(gaps: com.intellij.ui.dsl.gridLayout.UnscaledGapsY): Row = this

  fun bottomGap(gap: BottomGap): Row = this

  fun placeholder(): Placeholder = Placeholder(JPanel(java.awt.BorderLayout()).also { component.add(it) })

  fun link(text: String, action: (ActionEvent) -> Unit): Cell<com.intellij.ui.components.ActionLink> =
    cell(com.intellij.ui.components.ActionLink(text, action))

  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }

  fun visibleIf(predicate: ComponentPredicate): Row = apply { bindPredicate(predicate) { component.isVisible = it } }

  fun visibleIf(property: ObservableProperty<Boolean>): Row = visibleIf(property.toPredicate())

  fun enabledIf(predicate: ComponentPredicate): Row = apply { bindPredicate(predicate) { v -> component.components.forEach { it.isEnabled = v } } }
}

/** One component of a row. */
class Cell<out T : JComponent> internal constructor(val component: T) {
  /**
   * These layout calls return the cell unchanged in this stub; the IDE's DSL applies them.
   */
  fun align(align: Align): Cell<T> = this
  fun resizableColumn(): Cell<T> = this
  fun gap(gap: RightGap): Cell<T> = this
  fun widthGroup(group: String): Cell<T> = this
  /** Checks the field while the user types; no typing is seen here, so it is not run. */
  fun validationOnInput(validation: (T) -> com.intellij.openapi.ui.ValidationInfo?): Cell<T> = this
  fun customize(gaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Cell<T> = this
  fun bold(): Cell<T> = apply { component.font = component.font.deriveFont(java.awt.Font.BOLD) }
  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }
  /** Calls [listener] with the component after each change of its value (a combobox's choice). */
  @Suppress("UNCHECKED_CAST")
  fun <C : JComponent> onChanged(listener: (C) -> Unit): Cell<T> = apply { (component as? javax.swing.JComboBox<*>)?.addActionListener { listener(component as C) } }
  fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply { bindPredicate(predicate) { component.isEnabled = it } }
  fun visibleIf(predicate: ComponentPredicate): Cell<T> = apply { bindPredicate(predicate) { component.isVisible = it } }
  fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible }
  fun enabledIf(property: ObservableProperty<Boolean>): Cell<T> = enabledIf(property.toPredicate())
  fun visibleIf(property: ObservableProperty<Boolean>): Cell<T> = visibleIf(property.toPredicate())
  fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }
  /** The comment under the component; a link in it runs [action]. */
  fun comment(comment: String?, maxLineLength: Int = 70, action: HyperlinkEventAction = HyperlinkEventAction {}): Cell<T> =
    apply { component.toolTipText = comment }
}

private fun ObservableProperty<Boolean>.toPredicate(): ComponentPredicate = object : ComponentPredicate() {
  override fun invoke(): Boolean = get()
  override fun addListener(listener: (Boolean) -> Unit) = afterChange(listener)
}

private fun bindPredicate(predicate: ComponentPredicate, apply: (Boolean) -> Unit) {
  apply(predicate())
  predicate.addListener(apply)
}

/** Builds a panel from its rows. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val result = DialogPanel()
  result.layout = BoxLayout(result, BoxLayout.Y_AXIS)
  Panel(result).init()
  return result
}

fun <T : JTextArea> Cell<T>.rows(rows: Int): Cell<T> = apply { component.rows = rows }

/** Shows [property] in the text component; a mutable property also gets what the user types. */
fun <T : JTextComponent> Cell<T>.bindText(property: ObservableProperty<String>): Cell<T> {
  component.text = property.get()
  property.afterChange { if (component.text != it) component.text = it }
  if (property is ObservableMutableProperty<String>) {
    component.document.addDocumentListener(object : DocumentListener {
      private fun sync() { if (property.get() != component.text) property.set(component.text) }
      override fun insertUpdate(e: DocumentEvent) = sync()
      override fun removeUpdate(e: DocumentEvent) = sync()
      override fun changedUpdate(e: DocumentEvent) = sync()
    })
  }
  return this
}
