// Stand-in for the IDE's point relative to a component, where a popup shows.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val component: Component?, val point: Point)
