// Stand-in for the IDE's action popup options.
package com.intellij.ui.popup;

public final class ActionPopupOptions {
  private final boolean showDisabled;

  private ActionPopupOptions(boolean showDisabled) {
    this.showDisabled = showDisabled;
  }

  public boolean showDisabledActions() {
    return showDisabled;
  }

  public static ActionPopupOptions showDisabled() {
    return new ActionPopupOptions(true);
  }
}
