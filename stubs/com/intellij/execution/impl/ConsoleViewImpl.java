// Stand-in for the IDE's console view: a panel over a console editor; printed text is deferred, then flushed into its document.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;

/**
 * Printed text waits in a buffer until getComponent creates the editor. After that, each print
 * flushes it on the event thread into the document, where a carriage return not followed by a
 * newline erases back to the line start. Filters are stored but never applied, and content types
 * are ignored, unlike in the IDE's console.
 */
public class ConsoleViewImpl extends JPanel implements Disposable {
  private final Project project;
  private final StringBuilder deferred = new StringBuilder();
  private EditorEx editor;

  public ConsoleViewImpl(Project project, boolean viewer) {
    this(project, GlobalSearchScope.allScope(project), viewer, true);
  }

  public ConsoleViewImpl(Project project, GlobalSearchScope searchScope, boolean viewer, boolean usePredefinedMessageFilter) {
    super(new BorderLayout());
    this.project = project;
  }

  public Project getProject() { return project; }

  /** The console editor, or null until the component is first asked for. */
  public EditorEx getEditor() { return editor; }

  public JComponent getComponent() {
    if (editor == null) {
      editor = doCreateConsoleEditor();
      add(editor.getComponent(), BorderLayout.CENTER);
      flushDeferredText();
    }
    return this;
  }

  protected EditorEx doCreateConsoleEditor() {
    return ConsoleViewUtil.setupConsoleEditor(project, true, false);
  }

  public void print(String text, ConsoleViewContentType contentType) {
    synchronized (deferred) { deferred.append(text); }
    if (editor != null) {
      if (SwingUtilities.isEventDispatchThread()) flushDeferredText(); else SwingUtilities.invokeLater(this::flushDeferredText);
    }
  }

  /** Moves the printed text into the console document; a carriage return starts its line over. */
  public synchronized void flushDeferredText() {
    if (editor == null) return;
    String text;
    synchronized (deferred) { text = deferred.toString(); deferred.setLength(0); }
    Document document = editor.getDocument();
    StringBuilder all = new StringBuilder(document.getText());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n')) all.setLength(all.lastIndexOf("\n") + 1);
      else all.append(c);
    }
    document.setText(all);
  }

  /** The text printed so far. */
  public String getText() {
    flushDeferredText();
    synchronized (deferred) { return (editor == null ? "" : editor.getDocument().getText()) + deferred; }
  }

  private final java.util.List<com.intellij.execution.filters.Filter> filters = new java.util.ArrayList<>();

  public void addMessageFilter(com.intellij.execution.filters.Filter filter) { filters.add(filter); }

  public void scrollTo(int offset) {
    if (editor != null) editor.getCaretModel().getCurrentCaret().moveToOffset(offset);
  }

  public void clear() {
    synchronized (deferred) { deferred.setLength(0); }
    if (editor != null) editor.getDocument().setText("");
  }

  @Override
  public void dispose() {}
}
