// Stand-in for what the CSS plug-in knows of CSS: property names, keyword values, HTML elements, pseudo classes and
// elements, media features, functions and length units (a common subset).
package com.intellij.psi.css

object CssData {
  private fun words(s: String) = s.trim().split(Regex("\\s+")).toSet()

  /**
   * writing-mode and scroll-behavior are not in this set, though the CSS plug-in knows both as
   * standard properties.
   */
  val properties = words("""
    align-content align-items align-self all animation animation-delay animation-direction animation-duration animation-name
    aspect-ratio background background-color background-image background-position background-repeat background-size border
    border-bottom border-collapse border-color border-left border-radius border-right border-spacing border-style border-top
    border-width bottom box-shadow box-sizing clear clip-path color column-gap columns content cursor direction display filter
    flex flex-basis flex-direction flex-flow flex-grow flex-shrink flex-wrap float font font-family font-size font-style
    font-variant font-weight gap grid grid-area grid-column grid-row grid-template-areas grid-template-columns
    grid-template-rows height inset justify-content justify-items justify-self left letter-spacing line-height list-style
    margin margin-bottom margin-left margin-right margin-top max-height max-width min-height min-width object-fit opacity order
    outline overflow overflow-x overflow-y padding padding-bottom padding-left padding-right padding-top place-items pointer-events
    position resize right row-gap text-align text-decoration text-indent text-overflow text-shadow text-transform top transform
    transition transition-delay transition-duration transition-property user-select vertical-align visibility white-space
    width word-break word-spacing word-wrap z-index""")

  /** Properties whose value is one keyword of a set (besides the CSS-wide keywords). */
  val keywordValues: Map<String, Set<String>> = mapOf(
    "display" to words("block inline inline-block flex inline-flex grid inline-grid none contents table table-row table-cell list-item flow-root"),
    "position" to words("static relative absolute fixed sticky"),
    "text-align" to words("left right center justify start end"),
    "visibility" to words("visible hidden collapse"),
    "float" to words("left right none inline-start inline-end"),
    "box-sizing" to words("content-box border-box"),
    "flex-direction" to words("row row-reverse column column-reverse"),
    "white-space" to words("normal nowrap pre pre-wrap pre-line break-spaces"),
  )

  val wideKeywords = words("inherit initial unset revert revert-layer")

  /** Values that still work but are deprecated, by property. */
  val deprecatedValues: Map<String, Set<String>> = mapOf("word-break" to words("break-word"), "display" to words("run-in"))

  val htmlElements = words("""
    a abbr address article aside audio b blockquote body br button canvas caption code col dd details dialog div dl dt em
    fieldset figcaption figure footer form h1 h2 h3 h4 h5 h6 header hr html i iframe img input label legend li main nav ol
    optgroup option p picture pre progress section select small source span strong sub summary sup svg table tbody td
    textarea tfoot th thead time tr u ul video""")

  /**
   * nth-last-of-type and lang are not in this set, though both are standard pseudo-classes that
   * the CSS plug-in knows.
   */
  val pseudoClasses = words("""
    active checked default disabled empty enabled first-child first-of-type focus focus-visible focus-within has hover
    in-range invalid is last-child last-of-type link not nth-child nth-last-child nth-of-type only-child optional
    placeholder-shown read-only required root target valid visited where""")

  val pseudoElements = words("after before first-letter first-line marker placeholder selection backdrop")

  val mediaFeatures = words("""
    width min-width max-width height min-height max-height aspect-ratio orientation resolution min-resolution
    max-resolution hover pointer prefers-color-scheme prefers-reduced-motion color""")

  val functions = words("""
    rgb rgba hsl hsla calc var url linear-gradient radial-gradient conic-gradient min max clamp translate translateX translateY
    rotate scale attr repeat minmax fit-content env cubic-bezier steps format local counter""")

  val lengthUnits = words("px em rem ex ch vw vh vmin vmax cm mm in pt pc")
}
