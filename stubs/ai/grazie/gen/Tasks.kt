// Stand-in for the vendor's generated task library: the code and text completion tasks, their descriptors and parameters.
package ai.grazie.gen.tasks.code.complete.llm.fast

import ai.grazie.model.task.id.TaskDescriptor
import ai.grazie.model.task.id.TaskName

object CodeCompleteFastTaskDescriptor : TaskDescriptor {
  override val name: TaskName = TaskName("code-complete-fast")
}

data class ContextItem(val origin: String, val filepath: String, val content: String)

data class CodeCompleteFastTaskParams(val prefix: String, val suffix: String, val filepath: String, val items: List<ContextItem>)
