// Stand-in for the vendor's repository map library: the files of a project and the elements each refers to.
package ai.jetbrains.code.features.repomap

class RepoMap<P, E>(private val references: Map<P, List<E>>) {
  fun files(): List<P> = references.keys.toList()

  fun referencesOf(path: P): List<E> = references[path].orEmpty()
}
