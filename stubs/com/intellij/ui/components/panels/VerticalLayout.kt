// Stand-in for the IDE's vertical layout: components one below the other, [gap] pixels apart.
package com.intellij.ui.components.panels

/**
 * Grid rows all take one height here, unlike the IDE's layout.
 */
class VerticalLayout(gap: Int) : java.awt.GridLayout(0, 1, 0, gap)
