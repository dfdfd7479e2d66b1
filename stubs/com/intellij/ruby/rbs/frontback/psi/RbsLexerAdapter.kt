// Stand-in for the RBS plug-in's lexer: white space, comments, strings (quote, content, quote), symbols, numbers, names, brackets and operators.
package com.intellij.ruby.rbs.frontback.psi

import com.intellij.ruby.rbs.frontback.psi.tree.RbsElementTypesGenerated as T
import host.TokenListLexer

class RbsLexerAdapter : TokenListLexer() {
  override fun tokenize(from: Int): List<Token> = buildList {
    var i = from
    fun isName(c: Char) = c.isLetterOrDigit() || c == '_'
    while (i < end) {
      val start = i
      val c = buffer[i]
      val type = when {
        c.isWhitespace() -> { while (i < end && buffer[i].isWhitespace()) i++; T.RBS_WHITE_SPACE }
        c == '#' -> { while (i < end && buffer[i] != '\n') i++; T.RBS_LINE_COMMENT }
        c == '"' || c == '\'' -> {
          add(Token(i, i + 1, T.RBS_STRING_BEG))
          i++
          val contentStart = i
          while (i < end && buffer[i] != c && buffer[i] != '\n') i += if (buffer[i] == '\\' && i + 1 < end) 2 else 1
          if (i > contentStart) add(Token(contentStart, i, T.RBS_STRING_CONTENT))
          if (i < end && buffer[i] == c) { add(Token(i, i + 1, T.RBS_STRING_END)); i++ }
          continue
        }
        c == ':' && i + 1 < end && buffer[i + 1] == ':' -> { i += 2; T.RBS_PUNCTUATION }
        // `:name` is a symbol where no name stands right before it (after a name it ends a keyword or a method name)
        c == ':' && i + 1 < end && (buffer[i + 1].isLetter() || buffer[i + 1] == '_') && (i == 0 || !isName(buffer[i - 1])) -> {
          i++
          while (i < end && isName(buffer[i])) i++
          if (i < end && buffer[i] in "?!=") i++
          T.RBS_SYMBOL
        }
        c.isDigit() || (c == '-' && i + 1 < end && buffer[i + 1].isDigit()) -> { i++; while (i < end && (buffer[i].isDigit() || buffer[i] == '_')) i++; T.RBS_INTEGER }
        isName(c) || ((c == '@' || c == '$') && i + 1 < end && (isName(buffer[i + 1]) || buffer.startsWith("@@", i))) -> {
          i++
          if (buffer[start] == '@' && i < end && buffer[i] == '@') i++
          while (i < end && isName(buffer[i])) i++
          // method names may end in ? ! or = (not in `name: T`, `x?` types are handled by the parser)
          if (i < end && buffer[i] == '!') i++
          T.RBS_IDENTIFIER
        }
        c == '(' -> { i++; T.RBS_KLPAREN }
        c == ')' -> { i++; T.RBS_KRPAREN }
        c == '[' -> { i++; T.RBS_KLBRACKET }
        c == ']' -> { i++; T.RBS_KRBRACKET }
        c == '{' -> { i++; T.RBS_KLBRACE }
        c == '}' -> { i++; T.RBS_KRBRACE }
        buffer.startsWith("->", i) || buffer.startsWith("**", i) -> { i += 2; T.RBS_PUNCTUATION }
        else -> { i++; T.RBS_PUNCTUATION }
      }
      add(Token(start, i, type))
    }
  }
}
