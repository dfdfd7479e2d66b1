// Stand-in for the IDE's file editor state levels.
package com.intellij.openapi.fileEditor;

public enum FileEditorStateLevel { FULL, UNDO, NAVIGATION }
