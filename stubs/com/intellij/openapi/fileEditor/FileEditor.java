// Stand-in for the IDE's file editor: a component that edits one file.
package com.intellij.openapi.fileEditor;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;

public interface FileEditor extends UserDataHolder, Disposable {
  JComponent getComponent();

  default JComponent getPreferredFocusedComponent() { return getComponent(); }

  String getName();

  default FileEditorState getState(FileEditorStateLevel level) { return FileEditorState.INSTANCE; }

  default void setState(FileEditorState state) {}

  default void setState(FileEditorState state, boolean exactState) { setState(state); }

  default boolean isModified() { return false; }

  default boolean isValid() { return true; }

  default void addPropertyChangeListener(PropertyChangeListener listener) {}

  default void removePropertyChangeListener(PropertyChangeListener listener) {}

  VirtualFile getFile();

  default BackgroundEditorHighlighter getBackgroundHighlighter() { return null; }

  default StructureViewBuilder getStructureViewBuilder() { return null; }
}
