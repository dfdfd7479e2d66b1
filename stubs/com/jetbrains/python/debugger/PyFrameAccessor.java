// Stand-in for the Python plug-in's access to the frames of a debugged (or notebook) Python process.
package com.jetbrains.python.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.python.debugger.pydev.ProcessDebugger;
import com.jetbrains.python.tables.TableCommandParameters;
import com.jetbrains.python.tables.TableCommandType;

import java.util.List;

public interface PyFrameAccessor {
  Project getProject();

  /**
   * Declared to throw Exception, where the Python plug-in's accessor throws its own
   * PyDebuggerException, so callers here must catch Exception.
   */
  PyDebugValue evaluate(String expression, boolean execute, boolean doTrunc) throws Exception;

  XValueChildrenList loadFrame(XStackFrame frame) throws Exception;

  default XValueChildrenList loadSpecialVariables(ProcessDebugger.GROUP_TYPE groupType) throws Exception { return null; }

  XValueChildrenList loadVariable(PyDebugValue variable) throws Exception;

  default XValueChildrenList loadVariableDefaultView(PyDebugValue variable) throws Exception { return loadVariable(variable); }

  void changeVariable(PyDebugValue variable, String expression) throws Exception;

  default void loadAsyncVariablesValues(XStackFrame frame, List<PyAsyncValue<String>> pyAsyncValues) {}

  PyReferrersLoader getReferrersLoader();

  ArrayChunk getArrayItems(PyDebugValue variable, int rowOffset, int colOffset, int rows, int cols, String format) throws Exception;

  XSourcePosition getSourcePositionForName(String name, String parentType);

  XSourcePosition getSourcePositionForType(String type);

  String execTableCommand(String command, TableCommandType commandType, TableCommandParameters tableCommandParameters) throws Exception;

  String execTableImageCommand(String command, TableCommandType commandType, TableCommandParameters tableCommandParameters) throws Exception;

  default void showNumericContainer(PyDebugValue value) {}

  default boolean isSimplifiedView() { return false; }

  default XDebuggerTreeNodeHyperlink getUserTypeRenderersLink(String typeRendererId) { return null; }
}
