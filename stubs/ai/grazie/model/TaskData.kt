// Stand-in for the vendor's LLM task model library: streamed task answers and the default task library tag.
package ai.grazie.model.task.data.v3

/** One element of a streamed task answer. */
sealed class TaskStreamData {
  abstract val content: String
}

class TaskStreamText(override val content: String) : TaskStreamData()
