/*
 * Extends a multi-row alert list so that opening an alert prepares the next screen and returning
 * from it recounts that alert. After initialization it registers a resume listener on the hosting
 * activity and runs alert determination once with a null argument. A row click stores the clicked
 * alert definition id and writes target-specific values (document, communication, party role, task
 * or message) into the component data in place. On the next resume, only that definition is
 * recounted, the list is refreshed, and the activity closes if no rows remain.
 */
package mobile.touch.component.extension;

import android.os.Bundle;

import zallatia.common.ApplicationContext;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.alert.AlertManager;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.partyrole.PartyRoleType;
import mobile.touch.repository.document.DocumentDefinitionRepository;

import neon.core.component.ActionType;

public class AlertListExtension extends BaseComponentCustomExtension
{
    public static final Entity EntityElementSelectionEntity = EntityType.EntityElementSelection.getEntity();
    public static final Entity PartyRelationDirectionEntity = EntityType.PartyRelationDirection.getEntity();
    public static final Entity PartyRelationshipTypeEntity = EntityType.PartyRelationshipType.getEntity();
    public static final Entity PartyRelationshipEntity = EntityType.PartyRelationship.getEntity();
    public static final Entity PartyRoleEntity = EntityType.PartyRole.getEntity();
    public static final Entity PartyRoleTypeEntity = EntityType.PartyRoleType.getEntity();
    public static final Entity TaskActivityEntity = EntityType.TaskActivity.getEntity();
    public static final Entity AlertManagerEntity = EntityType.AlertManager.getEntity();
    public static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();

    /**
     * Status restriction written only for the UnsupportedPartyRole target; kept as a string
     * because it is stored as a string value.
     */
    public static final String UnsupportedStatusIdAsString = Integer.valueOf(367).toString();

    private MultiRowList _list;
    private AlertManager _alertManager;
    /**
     * Set by a click and cleared by the next resume, so a resume without a preceding click does
     * nothing.
     */
    private Integer _currentAlertDefinitionId;
    private DocumentDefinitionRepository _documentDefinitionRepository;

    /**
     * Document definition id to stereotype cache. A lookup that returns null is stored, but it
     * still reads as a miss, so it is queried again on every call.
     */
    private final Map<Integer, DocumentStereotype> _documentStereotypeCollection = new HashMap<Integer, DocumentStereotype>();

    public AlertListExtension(IComponent component)
    {
	super(component);
    }

    @Override
    public void afterInitialization() throws Exception
    {
	// The list's context is the hosting TouchActivity; registering there is what makes onResume
	// below fire.
	_list = (MultiRowList) getComponent().getComponentObjectMediator().getObject();
	TouchActivity activity = (TouchActivity) _list.getContext();
	activity.addOnActivityStateChanged(_activityStateChanged);

	EntityData entityData = this._component.getContainer().getContainerComponent().getStaticComponentData();
	// The manager comes from the container's static data and may be absent, in which case nothing
	// is determined until a click supplies one.
	_alertManager = (AlertManager) entityData.getFirstElement(AlertManagerEntity);
	if (_alertManager != null)
    {
	    // Called with null here, unlike onResume, which passes the single clicked definition id.
	    _alertManager.deteremineAlerts(null);
    }
    }

    private OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged()
    {

	@Override
	public void onResume()
	{
	    if (_currentAlertDefinitionId != null && _alertManager != null)
	    {
		try
		{
		    _alertManager.deteremineAlerts(_currentAlertDefinitionId);
		    // Cleared only after a successful determination; if it throws, the id stays and the
		    // next resume tries again.
		    _currentAlertDefinitionId = null;

		    if (_list != null)
		    {
			_list.refreshWithOldContextData();

			TouchActivity activity = (TouchActivity) _list.getContext();
			// For example, if the opened alert was the last row and now yields nothing, the
			// refreshed list has zero items and the screen is closed.
			if (activity != null && _list.getItemCount() == 0)
			{
			    activity.finish();
			}
		    }
		}
		catch (Exception e)
		{
		    // Failures are reported through the shared handler rather than passed to the lifecycle
		    // callback.
		    ExceptionHandler.handleException(e);
		}
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onLowMemory()
	{
	}
    };

    @Override
    public void afterInitializeChildren() throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
    {
	// Always returns null; the extension's effect is the values written into componentData.
	final EntityData result = null;

	// Only click actions are handled; other actions leave the data untouched.
	if (action.getActionTypeId() == ActionType.Click.getValue())
	{
	    // Replaces the manager taken at initialization with the one from the clicked row; onResume
	    // uses whichever was set last.
	    _alertManager = (AlertManager) componentData.getFirstElement(AlertManagerEntity);
        if( _alertManager != null )
        {
            _alertManager.setShowFilter(true);
        }
	    _currentAlertDefinitionId = (Integer) componentData.getValue(EntityType.AlertDefinition.getEntity(), "AlertDefinitionId");

	    Integer entityId = (Integer) componentData.getValue(EntityElementSelectionEntity, "TargetEntityId");
	    Integer entityElementId = (Integer) componentData.getValue(EntityElementSelectionEntity, "EntityElementId");
	    // Without a target entity id, only the alert definition id is remembered and no target
	    // values are written.
	    if (entityId != null)
	    {
		EntityType type = EntityType.getType(entityId);

		switch (type)
		{
			case Document:
			{
			    // The stereotype id is written only when one is found, while the definition id is
			    // always written.
			    DocumentStereotype documentStereotype = this.getDocumentStereotype(entityElementId);

			    if (documentStereotype != null)
			    {
				componentData.setValue(DocumentDefinitionEntity, "DocumentStereotypeId", documentStereotype.getValue());
			    }
			    componentData.setValue(DocumentDefinitionEntity, "DocumentDefinitionId", entityElementId);

			    break;
			}
			case Communication:
			{
			    componentData.setValue(TaskActivityEntity, "ActivityDefinitionId", entityElementId);
			    componentData.setValue(TaskActivityEntity, "ActivityDefinitionEntityId", EntityType.CommunicationDefinition.getValue());
			    // The activity type is the definition entity value followed by the element id as
			    // text; for example, values 12 and 5 give "125".
			    componentData.setValue(TaskActivityEntity, "ActivityType", EntityType.CommunicationDefinition.getValue() + String.valueOf(entityElementId));
			    componentData.setValue(TaskActivityEntity, "FilterByStatus", 0);
			    componentData.setValue(TaskActivityEntity, "PartyRoleIsOwner", 1);

			    break;
			}

			// Both party role variants fill the same relationship and role values; only the
			// unsupported one adds a status restriction.
			case UnsupportedPartyRole:
			case PartyRole:
			{
			    PartyRoleType partyRoleType = PartyRoleType.find(entityElementId);

			    componentData.setValue(PartyRelationDirectionEntity, "Value", 1);
			    componentData.setValue(PartyRelationshipTypeEntity, "Id", 1);
			    componentData.setValue(PartyRelationshipEntity, "PartyRelationshipTypeId", 1);
			    // The current user's id is used as the party role id, so the list is scoped to
			    // that user.
			    componentData.setValue(PartyRoleEntity, "Id", ApplicationContext.getInstance().getApplicationInfo().getUserId());
			    componentData.setValue(PartyRoleEntity, "PartyRoleTypeId", entityElementId);
			    componentData.setValue(PartyRoleTypeEntity, "Id", entityElementId);
			    componentData.setValue(PartyRoleTypeEntity, "Name", partyRoleType.getName());
			    if (type == EntityType.UnsupportedPartyRole)
			    {
				componentData.setValue(PartyRoleTypeEntity, "StatusRestriction", UnsupportedStatusIdAsString);
			    }

			    break;
			}

			case Task:
			{
			    componentData.setValue(TaskActivityEntity, "ActivityDefinitionId", entityElementId);
			    componentData.setValue(TaskActivityEntity, "ActivityDefinitionEntityId", EntityType.TaskDefinition.getValue());
			    // Unlike the communication case, a task also enables showing and adding notes.
			    componentData.setValue(TaskActivityEntity, "ShowNotes", 1);
			    componentData.setValue(TaskActivityEntity, "CanAddNotes", 1);
			    componentData.setValue(TaskActivityEntity, "ActivityType", EntityType.TaskDefinition.getValue() + String.valueOf(entityElementId));
			    componentData.setValue(TaskActivityEntity, "FilterByStatus", 0);
			    componentData.setValue(TaskActivityEntity, "PartyRoleIsOwner", 1);
			    break;
			}
			case Message:
			{
			    // For messages only the current user's id is supplied.
			    componentData.setValue(PartyRoleEntity, "Id", ApplicationContext.getInstance().getApplicationInfo().getUserId());
			    break;
			}
			// Other target types add nothing, though the alert definition id is still remembered
			// for the resume recount.
			default:
		}
	    }
	}

	return result;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
	// Returns false for every action id, so the framework's own action always runs and
	// replacedDoAction is never needed.
	return false;
    }

    @Override
    public void replacedDoAction(EntityData data, int actionId)
    {
    }

    @Override
    public void beforeAction(EntityData data, Action action) throws Exception
    {
    }

    @Override
    public void afterAction(EntityData data, int actionId) throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
    }

    /**
     * Returns the stereotype for a document definition, checking the cache first and querying the
     * repository on a miss.
     */
    protected DocumentStereotype getDocumentStereotype(Integer documentDefinitionId) throws Exception
    {
	DocumentStereotype result = _documentStereotypeCollection.get(documentDefinitionId);

	if (result == null)
	{
	    if (_documentDefinitionRepository == null)
	    {
	        // The repository is created lazily on the first cache miss and reused for later
	        // lookups.
	        _documentDefinitionRepository = new DocumentDefinitionRepository(null);
	    }

	    result = _documentDefinitionRepository.getDocumentDefinitionStereotypeId(documentDefinitionId);
	    _documentStereotypeCollection.put(documentDefinitionId, result);
	}

	return result;
    }
}
