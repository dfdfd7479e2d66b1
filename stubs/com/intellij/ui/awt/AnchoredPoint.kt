// Stand-in for the IDE's anchored point: a corner of a component where a popup attaches.
package com.intellij.ui.awt

import java.awt.Component

class AnchoredPoint(val anchor: Anchor, val component: Component) {
  enum class Anchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
}
