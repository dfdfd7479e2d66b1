/*
 * Tests JupyterCellTypeAwareLexer, whose state after each token is the ordinal of the type of the
 * cell the token lies in. lex() runs the lexer from a start offset and state to the end of the
 * text, and pairs each token's text with that type. The tests cover types set by cell markers and
 * cell magics, a restart partway through the text, and the extraction of header text.
 */
package org.jetbrains.plugins.notebooks.psi.jupyter.lexer

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JupyterCellTypeAwareLexerTest {
  /** Each token's text with the type of the cell it lies in. */
  private fun lex(text: String, startOffset: Int = 0, state: Int = 0): List<Pair<String, JupyterCellType>> {
    val lexer = JupyterCellTypeAwareLexer()
    lexer.start(text, startOffset, text.length, state)
    return buildList {
      while (lexer.tokenType != null) {
        // Indexing JupyterCellType.entries by the state only works because the state is a cell
        // type's ordinal; the restart test passes one in the same form.
        add(lexer.tokenText to JupyterCellType.entries[lexer.state])
        lexer.advance()
      }
    }
  }

  @Test
  fun `cell types follow markers and cell magics`() {
    val text = "#%% md\n# Title\n#%%\n%%bash\nls\n#%%\n%%time\nx = 1\n#%% sql\nselect 1\n#%%\nx = 1\n%%bash\n#%% raw\nraw\n#%% unknown\n"
    // distinct() keeps the order in which types first appear, so the expected list also checks
    // that order through the text.
    val cellTypes = lex(text).map { it.second }.distinct()
    assertEquals(listOf(JupyterCellType.MARKDOWN, JupyterCellType.CODE_OR_MAGIC, JupyterCellType.MAGIC, JupyterCellType.CODE,
                        JupyterCellType.SQL, JupyterCellType.RAW), cellTypes)
    val tokens = lex(text)
    // A "%%bash" after code keeps the cell code; an unknown header leaves the cell undecided.
    assertEquals(JupyterCellType.CODE, tokens.first { it.first == "%%bash" && tokens.indexOf(it) > 10 }.second)
    assertEquals("#%% unknown\n" to JupyterCellType.CODE_OR_MAGIC, tokens.last())
    assertEquals("%%time" to JupyterCellType.CODE, tokens[tokens.indexOfFirst { it.first == "%%time" }])
  }

  @Test
  fun `restart in the middle continues the cell type of the state`() {
    val text = "#%% html\n<b>x</b>\n"
    // Offset 9 is just past "#%% html\n", and the HTML state carries the cell type on from the
    // skipped header.
    assertEquals(listOf("<b>x</b>\n" to JupyterCellType.HTML), lex(text, 9, JupyterCellType.HTML.ordinal))
  }

  @Test
  fun `header text needs the marker and a space`() {
    assertEquals("data_input", JupyterCellTypeAwareLexer.extractHeaderText("#%% data_input\n"))
    // A marker followed by a space gives an empty header, while the bare marker on the next line
    // gives null.
    assertEquals("", JupyterCellTypeAwareLexer.extractHeaderText("#%% "))
    assertNull(JupyterCellTypeAwareLexer.extractHeaderText("#%%"))
  }
}
