/*
 * Lets the user pick the start and end times of a communication before its save action runs. The
 * constructor takes the communication from the component's static data. afterInitializeChildren
 * clears its actual dates, fills a date-time range control from the planned dates, and wraps the
 * action button of the bottom buttons. Each click builds the initiated and completed dates from
 * the planned dates and the picked times, writes them to the communication, and calls the original
 * button listener only when the communication's extra validation passes.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.datetime.DateTimeRange;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;

/***
 * Rozszerzenie ustawiajace godziny operacji wybranej komunikacji
 */

public class CommunicationHourChangePanelExtension extends BaseComponentCustomExtension
{
		
	private DateTimeRange _timeCompleteCommunication;
	private DateTimeRange _timeInitiatedCommunication;
    private TextBottomButtons _bottomButtons;
    /**
     * When a click saves, both flags choose between the built dates and the planned ones. Each
     * click recomputes them from the picker before they are read.
     */
    private boolean _canSetCompletedDate = true;
    private boolean _canSetInitiatedDate = true;
	private Communication _communication;
	private View.OnClickListener _originalListener;

    /**
     * Ids of the date-time range and bottom buttons components, looked up through the container.
     */
    private static final int _dateInitiatedId = 91349;
    private static final int _actionButtons = 91401;
	
	public CommunicationHourChangePanelExtension(IComponent component)
	{
		super(component);

        // afterInitializeChildren and the click handler use the communication directly, so the
        // static data must contain one.
        EntityData staticComponentData = _component.getStaticComponentData();
        _communication = (Communication) staticComponentData.getFirstElement(EntityType.Communication.getEntity());

        // Usuwamy encje wykonania komunikacji z danych statycznych
        staticComponentData.removeFromEntityCollection(EntityType.CommunicationExecution.getEntity());
	}

	@Override
	public void beforeAction(EntityData componentDynamicData, Action action) throws Exception { }

	@Override
	public void afterAction(EntityData componentDynamicData, int actionTypeId) throws Exception { }

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentDynamicData) throws Exception
    {
		return null;
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception { }

	@Override
	public void afterInitializeChildren() throws Exception
    {
        ComponentObjectMediator bottomButtonMediator = null;

        // Actual dates start empty, so only a click on the action button fills them in.
        _communication.setDateInitiated(null);
        _communication.setDateCompleted(null);

        IContainer iContainer = _component.getContainer();

        if (iContainer != null)
        {
            ComponentObjectMediator dateInitiatedMediator = iContainer.getOriginalComponent(_dateInitiatedId).getComponentObjectMediator();

            if(dateInitiatedMediator != null)
            {
                _timeInitiatedCommunication = (DateTimeRange) dateInitiatedMediator.getObject();

                // The picker begins at the planned start when there is one, and otherwise keeps
                // its own value.
                Date datePlannedStart = _communication.getDatePlannedStart();

                if (datePlannedStart != null)
                {
                    _timeInitiatedCommunication.setDateTimeBegin(datePlannedStart);
                }
            }
            else
            {
                _canSetInitiatedDate = false;
            }

            // Both range fields hold the object from the same mediator, so the begin and the end
            // are read from one range control.
            _timeCompleteCommunication = dateInitiatedMediator != null ? (DateTimeRange) dateInitiatedMediator.getObject() : null;

            Date datePlannedEnd = _communication.getDatePlannedEnd();

            // The planned end is set as the range's end only when both exist.
            if (datePlannedEnd != null && _timeCompleteCommunication != null)
            {
                _timeCompleteCommunication.setDateTimeEnd(datePlannedEnd);
            }

        }
        else
        {
            _canSetInitiatedDate = false;
        }

        if (iContainer != null)
        {
            bottomButtonMediator = iContainer.getOriginalComponent(_actionButtons).getComponentObjectMediator();
        }

        // Without the bottom buttons, both flags are cleared and no click handler is installed.
        if(bottomButtonMediator != null)
        {
            _bottomButtons = (TextBottomButtons) bottomButtonMediator.getObject();
        }
        else
        {
            _canSetInitiatedDate = false;
            _canSetCompletedDate = false;
        }

        // When there is no action button, the button keeps its own listener and no dates are ever
        // written here.
        Button actionButton = _bottomButtons != null ? _bottomButtons.getActionButton() : null;

        if (actionButton != null)
        {
            // The previous listener is kept so the wrapper can run the button's own action after
            // the dates are written.
            _originalListener = actionButton.getOnClickListener();

            actionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The initiated date is a copy of the planned start with its hours and minutes
                    // replaced by the picked ones. For example, a picked begin of 14:30 moves the
                    // planned start to 14:30 on the same day.
                    Date _dateInitiated = new Date();
                    // Without a planned start the current day is kept.
                    if (_communication.getDatePlannedStart() != null)
                    {
                        _dateInitiated.setTime(_communication.getDatePlannedStart().getTime());
                    }
                    Date timeInitiatedCommunication = _timeInitiatedCommunication != null ? _timeInitiatedCommunication.getDateTimeBegin() : null;

                    if(timeInitiatedCommunication !=null)
                    {
                     _canSetInitiatedDate = true;
                     _dateInitiated.setHours(timeInitiatedCommunication.getHours());
                     _dateInitiated.setMinutes(timeInitiatedCommunication.getMinutes());
                    }
                    else
                    {
                        // A missing picker value falls back to the planned start below for this
                        // click.
                        _canSetInitiatedDate = false;
                    }

                    Date _dateCompleted = new Date();
                    // Same rule for completion: the planned end's day with the picker's end hours
                    // and minutes. Without a planned end the current day is kept.
                    if (_communication.getDatePlannedEnd() != null)
                    {
                        _dateCompleted.setTime(_communication.getDatePlannedEnd().getTime());
                    }
                    Date timeCompletedCommunication = _timeCompleteCommunication != null ? _timeCompleteCommunication.getDateTimeEnd() : null;

                    if(timeCompletedCommunication !=null)
                    {
                        _canSetCompletedDate = true;
                        _dateCompleted.setHours(timeCompletedCommunication.getHours());
                        _dateCompleted.setMinutes(timeCompletedCommunication.getMinutes());
                    }
                    else
                    {
                        // A missing end time falls back to the planned end below for this
                        // click.
                        _canSetCompletedDate = false;
                    }

                    try
                    {
                        // With no picked begin, the planned start is stored as it is, and it can
                        // be null.
                        if(_canSetInitiatedDate)
                        {
                            _communication.setDateInitiated(_dateInitiated);
                        }
                        else
                        {
                            _communication.setDateInitiated(_communication.getDatePlannedStart());
                        }

                        if(_canSetCompletedDate)
                        {
                            _communication.setDateCompleted(_dateCompleted);
                        }
                        else
                        {
                            _communication.setDateCompleted(_communication.getDatePlannedEnd());
                        }

                        // The original listener runs only when validation returns true. On a false
                        // result the dates stay set on the communication but the action does not
                        // run, and an exception skips it too.
                        if (_communication.beforeSaveExtraValidation())
                        {
                            if (_originalListener != null)
                            {
                                _originalListener.onClick(v);
                            }
                        }
                    }

                    catch (Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                }
            });
        }

    }

	@Override
	public void afterInitialization() throws Exception { }
	
	@Override
	public void beforeOnActionsDone(List<Integer> actionList)  throws Exception { }

	@Override
	public boolean isReplaceAction(int actionType) {
		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentDynamicData,int actionTypeId){ }

}
