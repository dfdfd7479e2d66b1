// Stand-in for the Sass plug-in's SCSS lexer: the CSS lexer stand-in's tokens.
package org.jetbrains.plugins.scss.lexer

import com.intellij.psi.css.impl.lexing.CssLexer

class SCSSLexer : CssLexer()
