// Stand-in for the IDE's saved state of a file editor.
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
  FileEditorState INSTANCE = new FileEditorState() {};

  default boolean canBeMergedWith(FileEditorState other, FileEditorStateLevel level) { return false; }
}
