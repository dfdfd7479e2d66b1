// Stand-in for the vendor's LLM task model library: task ids, names, tags, descriptors and streamed task data.
package ai.grazie.model.task.id

data class TaskName(val name: String)

data class TaskTag(val tag: String)

data class TaskID(val name: TaskName, val tag: TaskTag) {
  override fun toString(): String = "${name.name}:${tag.tag}"
}

/** A task the LLM service serves, by its name. */
interface TaskDescriptor {
  val name: TaskName
}

fun taskId(descriptor: TaskDescriptor, tag: TaskTag): TaskID = TaskID(descriptor.name, tag)
