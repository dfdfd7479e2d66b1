/*
 * Adapts the shared CSS-dialect full-line support to the indented Sass syntax by overriding the
 * base class's enclosure detection, formatter, suggestion enricher and multiline supporter. The
 * enclosure, enricher and multiline parts are built lazily on first access.
 */
package org.jetbrains.completion.full.line.sass

import com.intellij.ml.inline.completion.css.utils.CssEnclosuresSupporter
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.kit.MLCompletionEnclosuresSupporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultilineSupporter
import com.intellij.ml.inline.completion.sass.correctness.SassScssSuggestionEnricher
import com.intellij.ml.inline.completion.sass.utils.SassMultilineSupporter
import org.jetbrains.completion.full.line.css.BaseCssDialectFullLineSupporter
import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.TextFormatter
import org.jetbrains.plugins.sass.SASSLanguage
import org.jetbrains.plugins.sass.lexer.SASSLexer

internal class SassFullLineSupporter : BaseCssDialectFullLineSupporter(
) {
    /**
     * The lambda supplies a SASSLexer, so enclosures are found using Sass tokenization rather than
     * plain CSS.
     */
    override val enclosures: MLCompletionEnclosuresSupporter by lazy {
        CssEnclosuresSupporter { SASSLexer() }
    }

    /**
     * Constructor reference that wraps a given TextFormatter in the dialect formatter shared with
     * the SCSS supporter.
     */
    override val formatterFactory: (TextFormatter) -> CodeFormatter = ::SassScssDialectFormatter

    /**
     * Being lazy, this reads the inherited stringLiteralSupporter only when the enricher is first
     * used, and SASSLanguage selects the Sass variant.
     */
    override val suggestionEnricher: SuggestionEnricher by lazy {
        SassScssSuggestionEnricher(SASSLanguage.INSTANCE, stringLiteralSupporter)
    }

    /**
     * Only the Sass supporter overrides this.
     */
    override val multilineSupporter: MLCompletionMultilineSupporter by lazy {
        SassMultilineSupporter()
    }
}
