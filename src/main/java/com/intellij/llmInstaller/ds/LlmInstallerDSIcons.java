/*
 * Holds a single icon constant, loaded once when the class initializes, through the IDE icon
 * manager with this class's loader resolving the SVG resource.
 */
package com.intellij.llmInstaller.ds;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class LlmInstallerDSIcons {
  public static final @NotNull Icon DataWrangler = load("icons/dataWrangler.svg", 706466497, 2);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, LlmInstallerDSIcons.class.getClassLoader(), cacheKey, flags);
  }
}
