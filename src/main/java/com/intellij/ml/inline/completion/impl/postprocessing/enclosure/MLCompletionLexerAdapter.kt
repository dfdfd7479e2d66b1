/*
 * Splits a range of text into enclosure lexemes: brackets, string markers, string templates and
 * special tokens. A platform lexer is run over the range, and subclasses map each token onto calls
 * to a collector. The public accept inserts the context text at startOffset and lexes through it.
 * The collector therefore sees the context, but lexemes that start inside it are dropped. The
 * collector keeps a stack of locations, so the same marker opens or closes depending on nesting.
 * Kept lexemes go through a consumer callback into a list, which getLexingResult turns into the
 * result.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.lexer.Lexer
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer.LexingResult
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.tree.IElementType
import org.jetbrains.annotations.ApiStatus

abstract class MLCompletionLexerAdapter(protected val enclosures: MLCompletionEnclosuresDefinition) : MLCompletionLexer {
    protected abstract fun createBaseLexer(): Lexer
    /**
     * Implementations call the collector for each token they care about; offset is already shifted
     * back into the caller's coordinate space.
     */
    protected abstract fun onToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector)

    /**
     * Default ignores the lexer and builds the result from the lexemes and the enclosures
     * definition alone.
     */
    protected open fun getLexingResult(lexemes: List<MLCompletionLexeme>, lexer: Lexer): MLCompletionLexer.LexingResult {
        return LexingResult.fromLexemes(lexemes, enclosures)
    }

    /**
     * True when no character is a letter, digit, whitespace or enclosure, so "->" qualifies and
     * "a+" does not; an empty string also returns true.
     */
    protected fun String.seemsLikeSpecialToken(): Boolean {
        return this.none { char -> char.isLetterOrDigit() || char.isWhitespace() || enclosures.isEnclosure(char) }
    }

    @ApiStatus.Internal
    protected fun extractBracketsWithIndicesFromTextBlock(input: String): List<Pair<Char, Int>> {
        val bracketsWithIndices = mutableListOf<Pair<Char, Int>>()

        for ((index, c) in input.withIndex()) {
            when (c) {
                '(', '[', '{', ')', ']', '}' -> bracketsWithIndices.add(Pair(c, index))
            }
        }

        return bracketsWithIndices
    }

    private fun accept(lexer: Lexer, actualStartOffset: Int, initialOffset: Int): List<MLCompletionLexeme> {
        val result = mutableListOf<MLCompletionLexeme>()
        // Every token still reaches the collector, so its location stack reflects the context;
        // only the consumer filters. relativeOffset works out to the token's start in the lexed
        // text, so context tokens fall below actualStartOffset.
        val lexemesCollector: LexemesCollector = LexemesCollectorImpl(enclosures) {
            val relativeOffset = it.offset - initialOffset
            if (relativeOffset >= actualStartOffset) {
                result.add(it)
            }
        }
        while (true) {
            // A null token type means the lexer has passed the end of the range given to start.
            val tokenType = lexer.tokenType ?: break
            val text = lexer.tokenText
            val offset = lexer.tokenStart + initialOffset
            onToken(tokenType, text, offset, lexemesCollector)
            lexer.advance()
        }
        return result
    }

    override fun accept(
        sequence: CharSequence,
        contextBefore: MLCompletionLexer.LexingContext,
        initialOffset: Int,
        startOffset: Int,
        endOffset: Int,
    ): MLCompletionLexer.LexingResult {
        val contextValue = contextBefore.value
        // With context "ab", startOffset 5 and initialOffset 100, the context occupies positions
        // 5–6. The first real character sits at 7 and is reported at 7 + 98 = 105, which is
        // initialOffset + startOffset as in the unmodified sequence.
        val sequenceWithContext = sequence.replaceRange(startOffset, startOffset, contextValue)
        val offsetDiff = contextValue.length
        val lexer = createBaseLexer()
        // The end is pushed by the context length so the original end of the range is still
        // covered after the insertion.
        lexer.start(sequenceWithContext, startOffset, endOffset + offsetDiff)
        return getLexingResult(accept(lexer, startOffset + offsetDiff, initialOffset - offsetDiff), lexer)
    }

    interface LexemesCollector {
        fun bracket(sym: Char, offset: Int)
        fun stringMarker(sym: Char, offset: Int, fullMarker: String = sym.toString())
        fun multicharStringMarker(text: String, offset: Int, fullMarker: String = text)
        fun stringTemplate(sym: Char, offset: Int, fullTemplate: String = sym.toString())
        fun special(text: String, offset: Int)
        val currentLocation: Location
    }

    sealed class Location {
        /**
         * Per-location storage, so state such as unmatched same-symbol brackets is tracked
         * separately inside each literal or template.
         */
        val data: UserDataHolder = UserDataHolderBase()
        class Global : Location()
        class StringLiteral : Location()
        class StringTemplate : Location()
    }

    private class LexemesCollectorImpl(
        private val enclosuresDefinition: MLCompletionEnclosuresDefinition,
        private val consumer: (MLCompletionLexeme) -> Unit,
    ) : LexemesCollector {
        companion object {
            private val SAME_OPEN_CLOSE_BRACKET_BEFORE: Key<MutableSet<Char>> = Key.create("full.line.lexer.same.bracket.before")
        }

        /**
         * Global is never popped, since each pop happens only when the top is a literal or
         * template, so last() always has an element.
         */
        private val locationsStack = mutableListOf<Location>(Location.Global())

        override val currentLocation: Location
            get() = locationsStack.last()

        override fun bracket(sym: Char, offset: Int) {
            // A symbol that both opens and closes alternates between the two within the current location
            if (enclosuresDefinition.isOpenBracket(sym) && enclosuresDefinition.isCloseBracket(sym)) {
                // Stored back immediately so the freshly created set persists for the next
                // occurrence in this location.
                val bracketsNow = currentLocation.data.getUserData(SAME_OPEN_CLOSE_BRACKET_BEFORE) ?: mutableSetOf()
                currentLocation.data.putUserData(SAME_OPEN_CLOSE_BRACKET_BEFORE, bracketsNow)

                if (bracketsNow.contains(sym)) {
                    bracketsNow.remove(sym)
                    consumer(EnclosureLexeme.Bracket.Close(sym, offset))
                }
                else {
                    bracketsNow.add(sym)
                    consumer(EnclosureLexeme.Bracket.Open(sym, offset))
                }
            }
            else if (enclosuresDefinition.isOpenBracket(sym)) {
                consumer(EnclosureLexeme.Bracket.Open(sym, offset))
            }
            else if (enclosuresDefinition.isCloseBracket(sym)) {
                consumer(EnclosureLexeme.Bracket.Close(sym, offset))
            }
        }

        override fun stringMarker(sym: Char, offset: Int, fullMarker: String) {
            if (!enclosuresDefinition.isStringMarker(sym)) return

            // Outside a literal, a marker opens one and pushes it. Inside a literal, any accepted
            // marker closes the innermost literal.
            when (currentLocation) {
                is Location.Global, is Location.StringTemplate -> {
                    consumer(EnclosureLexeme.StringMarker.SingleChar.Open(sym, offset, fullMarker))
                    locationsStack.add(Location.StringLiteral())
                }
                is Location.StringLiteral -> {
                    consumer(EnclosureLexeme.StringMarker.SingleChar.Close(sym, offset))
                    locationsStack.removeLast()
                }
            }
        }

        override fun multicharStringMarker(text: String, offset: Int, fullMarker: String) {
            if (!enclosuresDefinition.isStringMarker(text)) return

            when (currentLocation) {
                is Location.Global, is Location.StringTemplate -> {
                    consumer(EnclosureLexeme.StringMarker.MultiChar.Open(text, offset, fullMarker))
                    locationsStack.add(Location.StringLiteral())
                }
                is Location.StringLiteral -> {
                    consumer(EnclosureLexeme.StringMarker.MultiChar.Close(text, offset))
                    locationsStack.removeLast()
                }
            }
        }

        /**
         * Inside a literal, an opening symbol such as '{' starts a template. Inside a template, a
         * non-opening symbol ends it. At global level, template symbols are ignored.
         */
        override fun stringTemplate(sym: Char, offset: Int, fullTemplate: String) {
            val isOpenBracket = enclosuresDefinition.isOpenBracket(sym)
            when (currentLocation) {
                is Location.Global -> Unit
                is Location.StringLiteral -> {
                    if (isOpenBracket) {
                        consumer(EnclosureLexeme.StringTemplate.Open(sym, offset, fullTemplate))
                        locationsStack.add(Location.StringTemplate())
                    }
                }
                is Location.StringTemplate -> {
                    if (!isOpenBracket) {
                        consumer(EnclosureLexeme.StringTemplate.Close(sym, offset))
                        locationsStack.removeLast()
                    }
                }
            }
        }

        override fun special(text: String, offset: Int) {
            // Passed through without checking the enclosures definition or the current location.
            consumer(MLCompletionLexeme.Special(text, offset))
        }
    }
}
