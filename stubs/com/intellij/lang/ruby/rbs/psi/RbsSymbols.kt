// Stand-in for the RBS plug-in's name resolution: the classes, modules, interfaces and type aliases that the file and the
// project's other .rbs files declare, the core library's, and the type parameters in scope.
package com.intellij.lang.ruby.rbs.psi

import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.psi.PsiElement
import java.io.File

object RbsSymbols {
  /** A declared type: its keyword (class, module, interface or type), its number of type parameters, what it aliases. */
  data class Declaration(val keyword: String, val arity: Int, val aliased: String? = null)

  private val coreGeneric = mapOf("Array" to 1, "Hash" to 2, "Set" to 1, "Range" to 1, "Enumerator" to 2, "Struct" to 1)
  private val coreClasses = ("BasicObject Object Integer Float Numeric Rational Complex String Symbol NilClass TrueClass FalseClass " +
                             "Class Module IO File Dir Time Regexp MatchData Exception StandardError ArgumentError RuntimeError TypeError " +
                             "NameError NoMethodError KeyError IndexError StopIteration NotImplementedError ZeroDivisionError IOError " +
                             "Thread Mutex Encoding Random Proc Method UnboundMethod Binding Data Pathname Date DateTime BigDecimal")
    .split(" ").associateWith { Declaration("class", 0) } + coreGeneric.mapValues { Declaration("class", it.value) }
  private val coreModules = "Kernel Comparable Math Process JSON ObjectSpace GC Marshal Signal Warning FileTest Errno"
    .split(" ").associateWith { Declaration("module", 0) } + ("Enumerable" to Declaration("module", 1))
  private val coreInterfaces = "_ToS _ToStr _ToInt _ToI _ToF _ToProc _Reader _Writer _Inspect".split(" ").associateWith { Declaration("interface", 0) } +
                               mapOf("_Each" to 1, "_ToA" to 1, "_ToAry" to 1, "_ToHash" to 2, "_ToH" to 2).mapValues { Declaration("interface", it.value) }

  /** The declaration that a type name (`A::B`, `::A`) means, or null when none is known. */
  fun resolve(element: PsiElement, name: String): Declaration? {
    val path = name.removePrefix("::")
    val declared = declarations(element)
    return declared[path] ?: declared[path.substringAfterLast("::")] ?: coreClasses[path] ?: coreModules[path] ?: coreInterfaces[path]
  }

  /** Whether [name] is a type parameter of a declaration, alias or method type around [element]. */
  fun isTypeParameter(element: PsiElement, name: String): Boolean =
    generateSequence(element) { it.parent }.any { scope ->
      scope.children.filterIsInstance<RbsModuleTypeParams>().any { params -> params.moduleTypeParamList.any { it.name == name } }
    }

  /** The declarations seen from a file, made once for each version of its text. */
  private val cache = java.util.Collections.synchronizedMap(java.util.WeakHashMap<PsiElement, Pair<String, Map<String, Declaration>>>())

  private fun declarations(element: PsiElement): Map<String, Declaration> {
    val file = element.containingFile ?: return emptyMap()
    val text = file.text
    cache[file]?.takeIf { it.first == text }?.let { return it.second }
    return collectDeclarations(file).also { cache[file] = text to it }
  }

  private fun collectDeclarations(file: com.intellij.psi.PsiFile): Map<String, Declaration> {
    val result = mutableMapOf<String, Declaration>()
    fun collect(e: PsiElement, prefix: String) {
      for (child in e.children) {
        val name = (child as? RbsElement)?.name ?: continue
        val declaration = when (child) {
          is RbsClassModuleDeclaration -> Declaration(child.keyword, child.typeParams?.moduleTypeParamList?.size ?: 0, child.aliased)
          is RbsMember -> if (child.kind == "type") Declaration("type", child.children.filterIsInstance<RbsModuleTypeParams>().firstOrNull()?.moduleTypeParamList?.size ?: 0) else null
          else -> null
        } ?: continue
        result.putIfAbsent(prefix + name, declaration)
        result.putIfAbsent(name.substringAfterLast("::"), declaration)
        collect(child, "$prefix$name::")
      }
    }
    collect(file, "")
    val ownPath = file.originalFile.virtualFile?.path
    file.project.basePath?.let { base ->
      File(base).walkTopDown().onEnter { !it.name.startsWith(".") }.filter { it.isFile && it.extension == "rbs" && it.path != ownPath }.forEach {
        collect(RbsPsiFile(file.project, it.name, DocumentImpl(it.readText()), null), "")
      }
    }
    return result
  }
}
