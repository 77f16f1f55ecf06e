/*
 * Pairs one CommunicationGoal, set at construction, with the description label and tri-state value
 * control shown for it; both controls are set later through setters and stay null until then.
 */
package mobile.touch.controls.communicationgoal;

import zallatia.controls.Label;
import zallatia.controls.radiobuttons.GoalTriStateButton;

import mobile.touch.domain.entity.communication.CommunicationGoal;

public class GoalItem
{
    private final CommunicationGoal _item;

    private Label _descriptionLabel;
    private GoalTriStateButton _valueControl;

    public GoalItem(CommunicationGoal item)
    {
        this._item = item;
    }

    public Label getDescriptionLabel()
    {
        return _descriptionLabel;
    }

    public void setDescriptionLabel(Label descriptionLabel)
    {
        this._descriptionLabel = descriptionLabel;
    }

    public CommunicationGoal getItem()
    {
        return _item;
    }

    public GoalTriStateButton getValueControl()
    {
        return _valueControl;
    }

    public void setValueControl(GoalTriStateButton valueControl)
    {
        this._valueControl = valueControl;
    }
}
