// Stand-in for the Git plug-in's repositories of a project: the project folder's own repository, its branch read from .git/HEAD.
package git4idea.repo

import com.intellij.openapi.project.Project
import java.io.File

class GitRepository(private val root: File) {
  /** The checked-out branch, or null on a detached HEAD. */
  val currentBranchName: String?
    get() = File(root, ".git/HEAD").takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.startsWith("ref: refs/heads/") }
      ?.removePrefix("ref: refs/heads/")
}

class GitRepositoryManager private constructor(private val project: Project) {
  /**
   * Only the project folder's own repository, unlike the Git plug-in, which lists each repository
   * mapped in the project.
   */
  val repositories: List<GitRepository>
    get() = listOfNotNull(project.basePath?.let(::File)?.takeIf { File(it, ".git").isDirectory }?.let(::GitRepository))

  companion object {
    @JvmStatic fun getInstance(project: Project): GitRepositoryManager = GitRepositoryManager(project)
  }
}
