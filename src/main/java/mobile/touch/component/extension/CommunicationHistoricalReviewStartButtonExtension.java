/*
 * Intercepts the click of a start button so that a communication which still needs a location is
 * geolocated before the button's own action runs. After initialization the button's existing
 * listener is stored and replaced by a wrapper. A click either passes straight through to the
 * stored listener or, when geolocation starts, holds it back until the GPS job completes. The
 * communication comes from the container's static data, read once in the constructor, and the
 * stored listener is shared between the click path and the GPS completion callback.
 */
package mobile.touch.component.extension;

import android.app.Activity;
import android.view.View;

import zallatia.common.GpsJobComplete;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.buttons.Button;
import zallatia.controls.events.OnSingleClickListener;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;

/**
 * Rozszerzenie dla przycisku uruchamiajacego geolokalizacje w module hostoryczny przegląd komunikacji.
 */
public class CommunicationHistoricalReviewStartButtonExtension extends BaseComponentCustomExtension
{
    private static final Entity CommunicationEntity = EntityType.Communication.getEntity();

    /**
     * Wrapper installed on the button. Errors from the click handling go to the global exception
     * handler instead of escaping the click.
     */
    private View.OnClickListener _onClickListener;
    /**
     * The button's listener from before the wrapper was installed. It is null when the button had
     * none, and then clicks do nothing further.
     */
    private View.OnClickListener _originalOnClickListener;
    private GpsJobComplete _gpsJobComplete;

    private Communication _communication;

    private boolean _extensionInitialized;

    public CommunicationHistoricalReviewStartButtonExtension(IComponent component)
            throws LibraryException
    {
        super(component);

        _onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    handleButtonClick(view);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        };

        // Only complete resumes the held-back click. continueInBackground and terminate are empty,
        // so in those cases the original action does not run.
        _gpsJobComplete = new GpsJobComplete()
        {
            @Override
            public void complete()
                    throws Exception
            {
                // The original listener is run on the activity's UI thread, which requires the
                // component's context to be an Activity. No view is available here, so null is
                // passed.
                Runnable runOnUiThread = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (_originalOnClickListener != null)
                        {
                            if (_originalOnClickListener instanceof OnSingleClickListener)
                            {
                                ((OnSingleClickListener) _originalOnClickListener).onSingleClick(null);
                            }
                            else
                            {
                                _originalOnClickListener.onClick(null);
                            }
                        }
                    }
                };

                ((Activity)_component.getContext()).runOnUiThread(runOnUiThread);
            }

            @Override
            public void continueInBackground() throws Exception { }

            @Override
            public void terminate() throws Exception { }
        };

        this.findCommunicationEntity();
    }

    @Override
    public void beforeAction(EntityData componentDynamicData, Action action) throws Exception
    {

    }

    @Override
    public void afterAction(EntityData componentDynamicData, int actionTypeId) throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentDynamicData) throws Exception
    {
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public void afterInitialization() throws Exception
    {
        // The flag stops a second run from storing the wrapper itself as the original listener,
        // which would make each click call itself.
        if (_component != null && !_extensionInitialized)
        {
            _extensionInitialized = true;

            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

            if (componentObjectMediator != null)
            {
                Button button = (Button) componentObjectMediator.getObject();

                if (button != null)
                {
                    View.OnClickListener existingOnClickListener = button.getOnClickListener();

                    _originalOnClickListener = existingOnClickListener;

                    button.setOnClickListener(_onClickListener);
                }
            }
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentDynamicData, int actionTypeId)
    {

    }

    private void findCommunicationEntity()
            throws LibraryException
    {
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        // Null when the static data holds no communication, and then every click passes straight
        // through.
        _communication = (Communication) staticComponentData.getFirstElement(CommunicationEntity);
    }

    private void handleButtonClick(View view)
            throws Exception
    {
        boolean stopAction = false;

        // Review communications skip geolocation and go straight to the original listener.
        if (_communication != null && !_communication.isReview())
        {
            Integer communicationContentDefinitionId = _communication.getCommunicationContentDefinitionId();
            Integer communicationStatusId = _communication.getCommunicationStatusId();
            Integer communicationDefinitionId = _communication.getCommunicationDefinitionId();
            List<StatusMarkerDefinition> statusMarkerDefinitionList = Communication.getCommunicationStatusMarkerList(
                    communicationStatusId,
                    communicationDefinitionId);

            // The conditions are checked in order and executeGeolocalize comes last. Geolocation
            // is therefore only started when the communication has no content definition, is
            // neither InProgress nor Executed, and allows a content definition. A true result
            // means the click resumes later from the GPS callback.
            if (communicationContentDefinitionId == null && !statusMarkerDefinitionList.contains(StatusMarkerDefinition.InProgress)
                    && !statusMarkerDefinitionList.contains(StatusMarkerDefinition.Executed)
                    && _communication.isPossibleContentDefinition()
                    && _communication.executeGeolocalize(_component.getContext(), _gpsJobComplete))
            {
                stopAction = true;
            }
        }

        // On any other path, including a false result from executeGeolocalize, the original
        // listener runs at once with the real view.
        if (!stopAction)
        {
            if (_originalOnClickListener != null)
            {
                _originalOnClickListener.onClick(view);
            }
        }
    }
}
