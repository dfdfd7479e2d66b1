// Stand-in for the .NET IDE backend's completion models over the protocol. The backend (its C# and C++ analysis) is not here:
// a plain backend answers each call from the request alone: no semantic errors, no imports added, no multiline places.
package com.jetbrains.rd.ide.model

import com.jetbrains.rider.model.RdDocumentId
import com.jetbrains.rider.model.RdTextRange
import com.jetbrains.rider.model.TextControlId
import com.jetbrains.rider.projectView.Solution
import java.util.concurrent.ConcurrentHashMap

/** A call to the backend; the backend answers with [handler]. */
class RdCall<Req, Res>(internal val handler: (Req) -> Res)

abstract class SemanticContext(val lineNumber: Int, val lineText: String)
class CSharpContext(lineNumber: Int, lineText: String) : SemanticContext(lineNumber, lineText)
class CppContext(lineNumber: Int, lineText: String) : SemanticContext(lineNumber, lineText)

class CheckSemanticArgs(val documentId: RdDocumentId, val text: String, val offset: Int, val context: SemanticContext, val documentText: String?)
enum class SemanticErrorSeverity { CRITICAL, ACCEPTABLE }
class SemanticRange(val startRange: Int, val endRange: Int)
class SemanticError(val range: SemanticRange, val severity: SemanticErrorSeverity, val debugName: String)
class CheckSemanticResult(val errors: List<SemanticError>, val suggestionRange: SemanticRange)

class AutoImportArgs(val documentId: RdDocumentId, val startOffset: Int, val endOffset: Int)
class FullLineAutoImportArgs(val textControlId: TextControlId, val startOffset: Int, val endOffset: Int)
class IsInlineMultilineSuitableArgs(val documentId: RdDocumentId, val range: RdTextRange, val offset: Int)
class IsMultilineSuitableArgs(val documentId: RdDocumentId, val range: RdTextRange, val offset: Int)
enum class IsMultilineSuitableResult { YES___END_OF_FUNCTIONAL_SCOPE, YES___BETWEEN_DECLARATIONS, NO___MIDDLE_OF_FUNCTIONAL_SCOPE, NO___OTHER }

/**
 * The suggestion range comes from the request alone, the offset plus the text's length: offset 10
 * with text "foo()" gives 10 to 15.
 */
private fun checkSemantic(args: CheckSemanticArgs) = CheckSemanticResult(emptyList(), SemanticRange(args.offset, args.offset + args.text.length))

class RiderFullLineCompletionModel internal constructor() {
  val checkSemantic: RdCall<CheckSemanticArgs, CheckSemanticResult> = RdCall(::checkSemantic)
  val applyAutoImports: RdCall<FullLineAutoImportArgs, Unit> = RdCall {}
  val isMultilineSuitable: RdCall<IsInlineMultilineSuitableArgs, Boolean> = RdCall { false }
}

class CppFullLineModel internal constructor() {
  val checkSemantic: RdCall<CheckSemanticArgs, CheckSemanticResult> = RdCall(::checkSemantic)
  val applyAutoImports: RdCall<AutoImportArgs, Unit> = RdCall {}
}

class CppAICompletionModel internal constructor() {
  val isMultilineSuitable: RdCall<IsMultilineSuitableArgs, IsMultilineSuitableResult> = RdCall { IsMultilineSuitableResult.NO___OTHER }
}

private val models = ConcurrentHashMap<Pair<Solution, Class<*>>, Any>()
private inline fun <reified T : Any> Solution.model(crossinline create: () -> T): T = models.getOrPut(this to T::class.java) { create() } as T

val Solution.riderFullLineCompletionModel: RiderFullLineCompletionModel get() = model { RiderFullLineCompletionModel() }
val Solution.cppFullLineModel: CppFullLineModel get() = model { CppFullLineModel() }
val Solution.cppAICompletionModel: CppAICompletionModel get() = model { CppAICompletionModel() }
