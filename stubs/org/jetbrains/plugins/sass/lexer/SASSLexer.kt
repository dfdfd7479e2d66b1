// Stand-in for the Sass plug-in's lexer of the indented syntax: the CSS lexer stand-in's tokens.
package org.jetbrains.plugins.sass.lexer

import com.intellij.psi.css.impl.lexing.CssLexer

class SASSLexer : CssLexer()
