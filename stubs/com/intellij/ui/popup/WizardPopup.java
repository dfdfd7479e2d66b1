// Stand-in for the IDE's step popup: a popup of items with an optional ad text; shown, it prints its items.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.ui.popup.JBPopup;
import java.util.List;

public class WizardPopup extends JBPopup implements com.intellij.openapi.Disposable {
  private String adText;

  public WizardPopup(String title, List<AnAction> items) {
    super(title, items, null);
  }

  public void setAdText(String text) {
    adText = text;
  }

  @Override
  public void dispose() {}

  public String getAdText() {
    return adText;
  }
}
