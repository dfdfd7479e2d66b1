/*
 * Exposes one icon constant, created at class initialization by asking the IDE icon manager to
 * load an SVG resource via this class's own loader.
 */
package com.intellij.ml.inline.completion;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class MLInlineCompletionIcons {
  public static final @NotNull Icon FullLine = load("icons/full-line.svg", -268814134, 2);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, MLInlineCompletionIcons.class.getClassLoader(), cacheKey, flags);
  }
}
