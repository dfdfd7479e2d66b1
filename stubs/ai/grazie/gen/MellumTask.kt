// Stand-in for the vendor's generated task library: the code model's completion task.
package ai.grazie.gen.tasks.code.complete.mellum

import ai.grazie.model.task.id.TaskDescriptor
import ai.grazie.model.task.id.TaskName

object CodeCompleteMellumTaskDescriptor : TaskDescriptor {
  override val name: TaskName = TaskName("code-complete-mellum")
}

data class ContextItem(val filepath: String, val content: String)

data class CodeCompleteMellumTaskParams(
  val prefix: String,
  val suffix: String,
  val filepath: String,
  val context: List<ContextItem>,
  val multiline: Boolean,
)
