/*
 * Extends an offer presentation button in several ways. After initialization it fires a Click by
 * itself unless the definition's content type id is 6 or its result mode is Manual. On each Click
 * it adds to the component data the definition, its HTML presentation element, the content type
 * id, the visit's communication execution and the party role type id. Before a Click is carried
 * out, it drops the Click and shows an information dialog when the presentation is a survey aspect
 * with no connected survey. These hooks share the container component's static data, which
 * beforeOnActionsDone also writes the client party role id into.
 */
package mobile.touch.component.extension;

import android.util.Pair;
import android.view.View;

import zallatia.common.IActivity;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.Survey;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

public class OfferPresentationReviewButtonDialogExtension extends BaseComponentCustomExtension
{
	/**
	 * Title, message and button text of the dialog built in showInformationDialog, resolved once
	 * when the class loads.
	 */
	static final String Title = Dictionary.getInstance().translate("c25b7a28-2d71-4d92-86e5-01fd05351fe4",
			"Informacja", ContextType.UserMessage);
	static final String Message = Dictionary.getInstance().translate("c0b06b28-aa40-4c2e-9479-252933bfacf9",
			"Brak poprzedniego wykonania ankiety.", ContextType.UserMessage);
	static final String OkText = Dictionary.getInstance().translate("9aa68b85-a13c-41d4-b756-fbcf109cbe7b", "OK",
			ContextType.UserMessage);
	
	/**
	 * Entity descriptors used as keys for EntityData lookups, fetched once per class rather than
	 * per call.
	 */
	private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	private static final Entity OfferPresentationDefinitionEntity = EntityType.OfferPresentationDefinition.getEntity();
	private static final Entity OfferPresentationEntity = EntityType.OfferPresentation.getEntity();
	/**
	 * This field has the same name as the imported OfferPresentationType class. Java reads the
	 * name as the class where a type is expected, as in afterInitialization, and as this field in
	 * expressions, as in afterProcessComponentData.
	 */
	private static final Entity OfferPresentationType = EntityType.OfferPresentationType.getEntity();
	private static final Entity PartyRoleEntity = EntityType.PartyRole.getEntity();
	
	public OfferPresentationReviewButtonDialogExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData componentData, int actionInvoked) throws Exception
	{
		// do nothing
	}

	/**
	 * Reads the definition from the container component's static data, not from this component's
	 * own data, and stops quietly when either is absent.
	 */
	@Override
	public void afterInitialization() throws Exception
	{
		if (_component != null)
		{
			EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();
			
			if (staticData != null)
			{
				OfferPresentationDefinition defintionEntity = 
						(OfferPresentationDefinition)staticData.getFirstElement(OfferPresentationDefinitionEntity);
				
				if (defintionEntity != null)
				{
					OfferPresentationType type = defintionEntity.getOfferPresentationType();
					
					// equals(6) boxes the literal to Integer and compares by value. For example,
					// id 6 gives index 0 and returns with no auto click, while id 3 with a
					// non-Manual result mode gives index 1 and goes on to the click.
					int contentTypeIndex = type.getOfferPresentationContentTypeId().equals(6) ? 0 : 1;
					boolean isManual = type.getOfferPresentationResultMode().equals(OfferPresentationResultMode.Manual);
					
					if (contentTypeIndex == 0 || isManual)
					{
						return;
					}
					
					// A one-element list holding only the Click value is handed to onActionsDone,
					// so the button acts as though clicked as soon as it is initialized.
					List<Integer> actions = new ArrayList<Integer>(1);
					actions.add(ActionType.Click.getValue());
					_component.onActionsDone(actions);
				}
			}
		}
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{

	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
		
	}

	/**
	 * Acts only on Click actions with non-null data. All changes are made to componentData in
	 * place, and the method always returns null.
	 */
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		boolean isClickAction = action.getActionTypeId() == ActionType.Click.getValue();
		
		if (isClickAction && componentData != null)
		{
			OfferPresentationDefinition definitionEntity = 
					(OfferPresentationDefinition) componentData.getFirstElement(OfferPresentationDefinitionEntity);
			
			// A definition already in the click's data takes priority. Only when it is missing is
			// the container's static copy used, and that copy is added to componentData so the
			// following steps and the click's consumer see it.
			if (definitionEntity == null && _component != null)
			{
				EntityData staticComponentData = _component.getContainer().getContainerComponent()
						.getStaticComponentData();
				
				if (staticComponentData != null)
				{
					definitionEntity = (OfferPresentationDefinition) staticComponentData
							.getFirstElement(OfferPresentationDefinitionEntity);
					
					if (definitionEntity != null)
					{
						componentData.addEntityElement(OfferPresentationDefinitionEntity, definitionEntity);
					}
				}
			}
			
			if (definitionEntity != null)
			{
				Pair<EntityElement, AttributeHTMLValue> htmlPresentationInfo = definitionEntity.getHTMLPresentationInfo();
				
				if (htmlPresentationInfo != null)
				{
					EntityElement htmlPresentationEntity = htmlPresentationInfo.first;
					AttributeHTMLValue htmlPresentation = htmlPresentationInfo.second;
					
					// The HTML element is added only when its attribute carries at least one valid
					// value, so an empty HTML presentation is left out.
					if (htmlPresentation != null && !htmlPresentation.getAllValidValues().isEmpty())
					{
						componentData.addEntityElement(htmlPresentationEntity);
					}
				}
			}
			
			Object offerPresentationContentTypeId = componentData
					.getValue(OfferPresentationType, "OfferPresentationContentTypeId");
			
			// An existing content type id in the data is kept. The definition's value fills it
			// only when the data has none.
			if (offerPresentationContentTypeId == null && definitionEntity != null)
			{
				componentData.setValue(OfferPresentationType, "OfferPresentationContentTypeId",
						definitionEntity.getOfferPresentationType().getOfferPresentationContentTypeId());
			}
			
			EntityData containerData = _component.getContainerComponentStaticData();
			
			CommunicationExecution communicationExecution = (CommunicationExecution)containerData
					.getFirstElement(CommunicationExecutionEntity);
			// Added only when the presentation is given during a visit (addEntityElement takes no
			// null). The party role step below checks for that before dereferencing.
			if (communicationExecution != null)
			{
				componentData.addEntityElement(CommunicationExecutionEntity, communicationExecution);
			}
			
			// Filled only when the data has no party role type id and the visit's communication
			// has a party role. Outside a visit, role stays null and nothing is written.
			Object partyRoleTypeId = componentData.getValue(PartyRoleEntity, "PartyRoleTypeId");
			PartyRole role = communicationExecution == null ? null 
					: communicationExecution.getCommunication().getPartyRole();
			
			if(partyRoleTypeId == null && role != null)
			{
				componentData.setValue(PartyRoleEntity, "PartyRoleTypeId", role.getPartyRoleTypeId());
			}
		}
		
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action) throws Exception
	{
		// do nothing
	}

	/**
	 * Acts only when the list contains ObservableActionType.Click. The removal below searches for
	 * ActionType.Click, so it removes something only when that value is in the list.
	 */
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypes) throws Exception
	{
		if (actionTypes.contains(ObservableActionType.Click.getValue()))
		{
			IContainer container = _component.getContainer();
			EntityData containerData = container.getContainerComponent().getStaticComponentData();
			OfferPresentation presentationEntity = (OfferPresentation)containerData
					.getFirstElement(EntityType.OfferPresentation.getEntity());
			
			if (presentationEntity != null)
			{
				Survey survey = presentationEntity.getConnectedSurvey();
				
				// A survey-aspect presentation without a connected survey cannot be reviewed. The
				// Click is taken out of the caller's list in place, and the information dialog is
				// shown instead.
				if (survey == null && presentationEntity.getIsSurveyAspect())
				{
					// The index is looked up first so that remove(int) removes by position.
					// Passing the int value itself would be read as an index rather than as the
					// element. Only the first matching entry is removed.
					int removeIndex = actionTypes.indexOf(ActionType.Click.getValue());
					
					if (removeIndex >= 0)
					{
						actionTypes.remove(removeIndex);
					}
					
					showInformationDialog();
				}
			}
			
			// Runs whether or not the survey check fired. It fills the presentation's
			// ClientPartyRoleId in the container static data from the communication's customer
			// only when that id is still null.
			CommunicationExecution communicationExecution = (CommunicationExecution)containerData
					.getFirstElement(CommunicationExecutionEntity);
			
			Object clientPartyRoleId = containerData.getValue(OfferPresentationEntity, "ClientPartyRoleId");
			
			if (clientPartyRoleId == null && communicationExecution != null)
			{
				containerData.setValue(OfferPresentationEntity, "ClientPartyRoleId",
						communicationExecution.getCommunication().getCustomerPartyRoleId());
			}
		}
	}

	@Override
	public boolean isReplaceAction(int actionToReplace)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionToReplace)
	{
		// do nothing
	}
	
	/**
	 * OK handler of the information dialog. It finishes the activity hosting the component and
	 * always returns true.
	 */
	private OnClickListener _closeClickListener = new OnClickListener()
	{
		@Override
		public boolean onClick(View v) throws Exception
		{
			if (_component != null)
			{
				IActivity activity = (IActivity)_component.getContext();
				activity.finish();
			}
			
			return true;
		}
	};

	/**
	 * The cancel button is hidden, so OK, which finishes the activity, is the only button the
	 * dialog offers.
	 */
	private void showInformationDialog() throws Exception
	{
		MessageDialog dialog = new MessageDialog();

		dialog.createDialog(_component.getContext(), Title, Message);
		dialog.setActionButtonText(OkText);
		dialog.setActionButtonStyle(ButtonStyle.Blue);
		dialog.setCancelButtonVisible(false);
		dialog.setActionButtonListener(_closeClickListener);
		dialog.showDialog();
	}
}
