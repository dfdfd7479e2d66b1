// Stand-in for the IDE's popup factory: the action group popup lists the group's actions in a Swing list; shown, it
// prints them with their state (nothing to pick from here).
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.PresentationFactory;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.openapi.ui.popup.PopupStep;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public final class PopupFactoryImpl {
  /** One action of the popup with the text and state its update gave. */
  public static final class ActionItem {
    private final AnAction action;
    private final String text;
    private final boolean enabled;

    ActionItem(AnAction action, String text, boolean enabled) {
      this.action = action;
      this.text = text;
      this.enabled = enabled;
    }

    public AnAction getAction() { return action; }

    public String getText() { return text; }

    public boolean isEnabled() { return enabled; }

    @Override
    public String toString() { return text; }
  }

  public static final class SpeedSearch {
    private boolean enabled = true;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
  }

  public static class ActionGroupPopup extends WizardPopup {
    private final List<ActionItem> items = new ArrayList<>();
    private final SpeedSearch speedSearch = new SpeedSearch();
    private final JList<ActionItem> list;
    private boolean showSubmenuOnHover;

    public ActionGroupPopup(WizardPopup parentPopup, String title, ActionGroup actionGroup, DataContext dataContext, String place,
                            PresentationFactory presentationFactory, ActionPopupOptions options, Runnable disposeCallback) {
      // Only the group's direct children are listed, each updated once here; nested groups are not
      // expanded as the IDE's popup does, and the parent popup, presentation factory and dispose
      // callback are ignored.
      super(title, Arrays.asList(actionGroup.getChildren(null)));
      for (AnAction action : actionGroup.getChildren(null)) {
        Presentation presentation = new Presentation();
        presentation.setText(action.getTemplatePresentation().getText());
        AnActionEvent event = new AnActionEvent(dataContext, place, presentation, null);
        action.update(event);
        if (presentation.isVisible() && (presentation.isEnabled() || options.showDisabledActions())) {
          String text = presentation.getText() != null ? presentation.getText() : ActionManager.getInstance().getId(action);
          items.add(new ActionItem(action, text, presentation.isEnabled()));
        }
      }
      list = new JList<>(items.toArray(new ActionItem[0]));
    }

    public SpeedSearch getSpeedSearch() { return speedSearch; }

    public void setShowSubmenuOnHover(boolean value) { showSubmenuOnHover = value; }

    public JList<ActionItem> getList() { return list; }

    public List<ActionItem> getActionItems() { return items; }

    protected ListCellRenderer<?> getListElementRenderer() { return null; }

    protected JComponent createPopupComponent(JComponent content) { return new JScrollPane(content); }

    protected void afterShowSync() {}

    /**
     * Returns an empty step popup here rather than a submenu for the step.
     */
    protected WizardPopup createPopup(WizardPopup parent, PopupStep<?> step, Object parentValue) {
      return new WizardPopup(null, new ArrayList<>());
    }

    /**
     * Prints the title and items to standard output instead of opening a popup on screen as the
     * IDE does.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void show(PopupShowOptionsBuilder options) {
      ListCellRenderer renderer = getListElementRenderer();
      if (renderer != null) list.setCellRenderer(renderer);
      createPopupComponent(list);
      afterShowSync();
      StringBuilder text = new StringBuilder("[popup] " + (getTitle() != null ? getTitle() : ""));
      for (ActionItem item : items) text.append("\n  ").append(item.getText()).append(item.isEnabled() ? "" : " (disabled)");
      System.out.println(text);
    }
  }
}
