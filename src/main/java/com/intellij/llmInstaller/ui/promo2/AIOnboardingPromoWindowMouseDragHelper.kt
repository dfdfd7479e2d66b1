/*
 * Moves an undecorated window when the user drags the top strip of a component. A press inside the
 * strip stores its screen point, and each drag event shifts the window by the pointer's movement
 * since the last event. start() registers one adapter as both mouse and motion listener, and
 * disposing the parent disposable removes it again.
 */
package com.intellij.llmInstaller.ui.promo2

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Point
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

/**
 * Lets the user move the undecorated promo window by dragging the top [dragAreaHeight] pixels of [component].
 */
internal class AIOnboardingPromoWindowMouseDragHelper(
  private val parentDisposable: Disposable,
  private val window: Window?,
  private val component: JComponent,
  private val dragAreaHeight: Int,
) {
  /**
   * Screen point of the last press or drag inside the strip; null when the press fell below it, so
   * that drag moves nothing.
   */
  private var start: Point? = null

  private val listener = object : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) {
      // e.y is in the component's coordinates, so only presses above dragAreaHeight begin a drag,
      // and any other press clears an earlier start point.
      start = if (e.y < dragAreaHeight) e.locationOnScreen else null
    }

    override fun mouseDragged(e: MouseEvent) {
      val from = start ?: return
      val target = window ?: return
      // The window moves by the change since the last event: a press at screen (100, 50) and a
      // drag to (110, 55) moves it 10 right and 5 down.
      target.setLocation(target.x + e.xOnScreen - from.x, target.y + e.yOnScreen - from.y)
      // Resetting the start point makes each step incremental; without this line each event would
      // add the whole distance from the press again.
      start = e.locationOnScreen
    }
  }

  fun start() {
    // A zero or negative height leaves the window fixed and attaches no listener.
    if (dragAreaHeight <= 0) return
    component.addMouseListener(listener)
    component.addMouseMotionListener(listener)
    // Call start() once per helper, because every call adds the same adapter again.
    Disposer.register(parentDisposable) {
      component.removeMouseListener(listener)
      component.removeMouseMotionListener(listener)
    }
  }
}
