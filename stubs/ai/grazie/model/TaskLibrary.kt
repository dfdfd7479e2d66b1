// Stand-in for the vendor's LLM task model library: the default task tag.
package ai.grazie.model.task.library.v2

import ai.grazie.model.task.id.TaskTag

object Default {
  val tag: TaskTag = TaskTag("default")
}
