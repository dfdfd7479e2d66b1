/*
 * Adapts the shared CSS-dialect full-line support to SCSS by overriding the base class's enclosure
 * detection, formatter and suggestion enricher. Multiline handling is left to the base class.
 */
package org.jetbrains.completion.full.line.sass

import com.intellij.ml.inline.completion.css.utils.CssEnclosuresSupporter
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.sass.correctness.SassScssSuggestionEnricher
import org.jetbrains.completion.full.line.css.BaseCssDialectFullLineSupporter
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.plugins.scss.SCSSLanguage
import org.jetbrains.plugins.scss.lexer.SCSSLexer

class ScssFullLineSupporter : BaseCssDialectFullLineSupporter(
) {
    /**
     * Created on first access, with a lambda that yields an SCSSLexer to drive enclosure
     * detection.
     */
    override val enclosures: MLCompletionEnclosuresSupporter by lazy {
        CssEnclosuresSupporter { SCSSLexer() }
    }

    /**
     * Same dialect formatter as the Sass supporter.
     */
    override val formatterFactory: (TextFormatter) -> CodeFormatter = ::SassScssDialectFormatter

    /**
     * SCSSLanguage chooses the SCSS behaviour of the enricher shared with Sass.
     */
    override val suggestionEnricher: SuggestionEnricher by lazy {
        SassScssSuggestionEnricher(SCSSLanguage.INSTANCE, stringLiteralSupporter)
    }
}
