// Stand-in for the vendor's generated task library: the one-line text completion task.
package ai.grazie.gen.tasks.text.complete.oneLine.trfNlc

import ai.grazie.model.task.id.TaskDescriptor
import ai.grazie.model.task.id.TaskName

object TextOneLineCompleteTaskDescriptor : TaskDescriptor {
  override val name: TaskName = TaskName("text-complete-one-line")
}
