/*
 * Adjusts a list component's surroundings when it refreshes and reports a broken KPI input form
 * once. The constructor hides the last row divider of the component's MultiRowList. After each
 * Refresh action it hides the list's parent Panel when the data source has no rows and shows it
 * again once rows come back, using _panelHiddenWhenEmpty to remember that the hiding was its own.
 * While shown, the nearest enclosing TabPage gets a scaled top padding. On the same refresh, a
 * flag in the shared DocumentSaveActionDialogProvider makes it show a single-button error dialog
 * and then clear that flag.
 */
package mobile.touch.component.extension;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import zallatia.common.IControl;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Panel;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.tab.TabPage;

import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.providers.DocumentSaveActionDialogProvider;

public class FirstKPIListExtension extends BaseComponentCustomExtension
{
    /**
     * These texts are translated once in the static block, when the class loads, from dictionary
     * keys with built-in fallback texts. Every instance shares them.
     */
    private static final String ErrorTitle;
    private static final String LoopErrorMessage;
    private static final String OkText;

    /**
     * The component's control, cast to MultiRowList. The constructor sets it, and each refresh
     * that finds a control sets it again.
     */
    private MultiRowList _list;
    /**
     * True only while this extension keeps the parent panel hidden because the list was empty. It
     * lets a later refresh show that panel even though isVisible() is false, without touching
     * panels hidden for other reasons.
     */
    private boolean _panelHiddenWhenEmpty;

    /**
     * Listener for the error dialog's action button; it does no work besides returning true.
     */
    private OnClickListener _closeClickListener = new OnClickListener()
    {
        public boolean onClick(View view)
                throws Exception
        {
            return true;
        }
    };

    public FirstKPIListExtension(IComponent component)
    {
        super(component);
        // Runs inside the constructor, so it relies on the base constructor having set _component.
        // If the component or its control is null, nothing is changed.
        hideLastDivider();
    }

    public void afterInitialization()
            throws Exception
    {

    }

    public void afterObjectPropertiesSet()
            throws Exception
    {

    }

    public void afterInitializeChildren()
            throws Exception
    {

    }

    public void beforeOnActionsDone(List<Integer> actionTypes)
            throws Exception
    {

    }

    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        return null;
    }

    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {
        // Only refresh actions are handled here. Any other action type leaves the panel, the
        // padding and the dialog flag alone.
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            if (_component != null)
            {
                ComponentObjectMediator objectMediator = this._component.getComponentObjectMediator();
                IControl control = (IControl) objectMediator.getObject();
                if (control != null)
                {
                    _list = (MultiRowList)control;
                    // Read after the refresh, so the count reflects the newly loaded rows that
                    // decide whether the panel is hidden.
                    int entries = _list.getDataSource().getCount();
                    ViewParent viewParent = _list.getParent();
                    // Acts only while the parent is a visible Panel, or one this extension hid. An
                    // empty list hides the panel, and a later refresh with rows shows it again.
                    if (viewParent instanceof Panel && (((Panel) viewParent).isVisible() || _panelHiddenWhenEmpty))
                    {
                        Panel parentPanel = (Panel) viewParent;
                        if (entries == 0)
                        {
                            parentPanel.setVisible(false);
                            _panelHiddenWhenEmpty = true;
                        }
                        else
                        {
                            parentPanel.setVisible(true);
                            _panelHiddenWhenEmpty = false;
                            // The search starts at the panel itself and climbs its parents. The
                            // result is null when no TabPage encloses it, so the padding is then
                            // skipped.
                            ViewParent analysisTabPage = getTabPage(parentPanel);
                            // top padding on the enclosing tab page
                            if (analysisTabPage instanceof TabPage)
                            {
                                ((TabPage)analysisTabPage).setPadding(0, DisplayMeasure.getInstance().scalePixelLength(20), 0, 0);
                            }
                        }
                    }
                }
            }

            // This check runs on every refresh, even when the control or panel was not found. The
            // flag lives in a shared singleton, so code outside this class can raise it.
            if (DocumentSaveActionDialogProvider.getInstance().isShowKPIDialog())
            {
                // show dialog with information that kpi input form is broken
                MessageDialog messageDialog = createLoopErrorDialog(this._component.getContext());
                messageDialog.setActionButtonListener(_closeClickListener);
                messageDialog.showDialog();
                // Clearing the flag after showing keeps later refreshes from opening the dialog
                // again until the flag is set once more.
                DocumentSaveActionDialogProvider.getInstance().setShowKPIDialog(false);
            }
        }
    }

    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }

    static
    {
        ErrorTitle = Dictionary.getInstance().translate("8a64f2a3-42a9-4b63-bc2a-b8a7218190b2", "Błąd", ContextType.UserMessage);
        LoopErrorMessage = Dictionary.getInstance().translate("c81f7d3e-4762-47ef-a36f-36c57d1202ae", "Błędna definicja dynamicznego formularza.\nSkontaktuj się z administratorem.", ContextType.UserMessage);
        OkText = Dictionary.getInstance().translate("9cf741d7-4dda-4bef-91bc-cc1e279e01d3", "OK", ContextType.UserMessage);
    }

    /**
     * Builds the dialog but does not show it, and returns it so the caller can attach a listener
     * and call showDialog. The cancel button is hidden, leaving the OK button as the only choice.
     */
    public MessageDialog createLoopErrorDialog(Context context)
            throws Exception
    {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.createDialog(context, ErrorTitle, LoopErrorMessage);
        messageDialog.setActionButtonText(OkText);
        messageDialog.setActionButtonStyle(ButtonStyle.Blue);
        messageDialog.setCancelButtonVisible(false);
        return  messageDialog;
    }

    // walks up the view parents until a TabPage is found
    private ViewParent getTabPage(ViewParent view)
    {
        ViewParent tabPage = view;
        // The recursion stops at the first TabPage, or at a null parent at the top of the
        // hierarchy, which yields null.
        if (!(tabPage instanceof TabPage))
        {
            tabPage = tabPage != null ? getTabPage(tabPage.getParent()) : null;
        }
        return tabPage;
    }

    private void hideLastDivider()
    {
        if (_component != null)
        {
            ComponentObjectMediator objectMediator = this._component.getComponentObjectMediator();
            IControl control = (IControl) objectMediator.getObject();
            if (control != null)
            {
                _list = (MultiRowList) control;
                // Passing true hides the divider under the last row.
                _list.hideLastRowDivider(true);
            }
        }
    }
}
