/*
 * Adds a Close action to the activity's action bar and marks the activity on initialization. The
 * constructor builds a bottom-button panel with a single End button when the activity has an
 * action bar, and places it in the right section of the action bar's custom view with 0.7/0.3
 * panel weights. Clicking the button marks the TouchActivity as successful and finishes it.
 * afterInitialization calls setUnuseBackKey(true) on the activity, and the other hooks are empty.
 */
package mobile.touch.component.extension;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.BottomButtonsFactory;
import zallatia.controls.wizard.WizardButtons;

import java.util.List;

import mobile.touch.core.activity.TouchActivity;

public class CommunicationSummaryTabControlExtension
        extends BaseComponentCustomExtension
{
    /**
     * Translated label placed on the only action button.
     */
    public static final String EndTitle = Dictionary.getInstance().translate("8028cab4-7cc7-47f5-8b2e-1af67ff51cc7", "Zamknij", ContextType.UserMessage);

  /**
   * Created by setupBottomButtons and handed to the action bar in the constructor.
   */
  private BottomButtons _textButtons;


    public CommunicationSummaryTabControlExtension(IComponent component)
    {
        super(component);

        // With no action bar, no close button is added.
        Activity activity = _component.getActivity();
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
        {
          // The action bar's custom view must implement IActionBarCustomView for this cast to
          // succeed.
          IActionBarCustomView intlActionBar = (IActionBarCustomView)actionBar.getCustomView();
          // Must run before setRightSectionView, because it is what creates _textButtons.
          this.setupBottomButtons();
          intlActionBar.setRightSectionView(_textButtons);
        intlActionBar.setLeftAndRightPanelWeight(0.7f, 0.3f);

        }
    }

    public void afterAction(EntityData componentData, int actionId) throws Exception
    {

    }

    public void afterInitialization() throws Exception
    {
        // The hosting activity must be a TouchActivity.
        TouchActivity activity = (TouchActivity) _component.getActivity();
        activity.setUnuseBackKey(true);
    }

    public void afterInitializeChildren() throws Exception
    {

    }

    public void afterObjectPropertiesSet() throws Exception
    {

    }

    public EntityData afterProcessComponentData(Action action, EntityData entity) throws Exception
    {
        return null;
    }

    public void beforeAction(EntityData componentData, Action action) throws Exception
    {

    }

    public void beforeOnActionsDone(List<Integer> allActionsId) throws Exception
    {

    }

    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    public void replacedDoAction(EntityData componentData, int actionId)
    {

    }

    private void closeWindow()
    {
      TouchActivity activity = (TouchActivity)_component.getActivity();

        // Success is recorded on the activity before finish() is called.
        activity.setSuccess(true);
        _component.getActivity().finish();
    }

  private void setupBottomButtons()
  {
      String endTitle = EndTitle;

    _textButtons = BottomButtonsFactory.createBottomButtons(BottomButtonStyle.Normal, _component.getContext(), false);
    WizardButtons wizardButtons = new WizardButtons(this._textButtons, BottomButtonStyle.Normal);
    // EndOnly mode keeps just the end action; the style and text set after it override its
    // defaults.
    wizardButtons.setupButtons(WizardButtons.ButtonsMode.EndOnly);
    _textButtons.setActionButtonStyle(ButtonStyle.Blue);
    _textButtons.setActionButtonText(endTitle);
    _textButtons.setOnActionButtonClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        closeWindow();
      }
    });
  }
}
