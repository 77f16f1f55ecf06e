/*
 * Configures a MultiRowList that shows a target ranking. When the extension is built, it reads the
 * ranking definition and the target template from the container's static data. From these it
 * decides which column mappings to exclude, based on three things: whether the target kind is a
 * KPI, which ranking measures are visible, and which measure orders the ranking. After a Refresh
 * action, if the incentive's UIMaxResultNumber equals 1, it sets the list header to the translated
 * title followed by the structure name from the first data row. The control is resolved in
 * setupControl and reused by createHeaderTitle, so setupControl must run first.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.target.TargetRankingDefinition;
import mobile.touch.domain.entity.target.TargetRankingMeasure;
import mobile.touch.domain.entity.target.TargetStereotype;
import mobile.touch.domain.entity.target.TargetTemplate;
import mobile.touch.repository.target.TargetRankingMeasureVisibilityDefinitionRepository;

import neon.core.component.ActionType;

public class TargetRankingListViewExtension 
		extends BaseComponentCustomExtension
{
	/**
	 * Translated once when the class loads and used as the start of every header text.
	 */
	private static final String Title = 
			Dictionary.getInstance().translate("48615e7e-7433-411d-8b10-eb9193bbfc50","Pełny ranking", ContextType.UserMessage);
	
	/**
	 * Stays null until setupControl assigns it from the component's object mediator.
	 */
	private MultiRowList _control;
	
	private final Entity _target = EntityType.Target.getEntity();
	private final Entity _targetRankingDefinitionEntity = EntityType.TargetRankingDefinition.getEntity();
	
	/**
	 * Konstruktor.
	 * @param component Komponent
	 */
	public TargetRankingListViewExtension(IComponent component)
	{
		super(component);

		// Any failure while configuring is passed to ExceptionHandler, so constructing the
		// extension does not throw; in that case this class excludes no mappings.
		try
		{
			setupControl();
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	
	@Override
	public void afterAction(EntityData componentData, int actionTypeId)
			throws Exception
	{
		// Only Refresh is handled; other action types leave the header unchanged.
		if (actionTypeId == ActionType.Refresh.getValue())
		{
			Entity incentive = EntityType.Incentive.getEntity();
			Integer uiMaxResultNumber =  (Integer)componentData.getValue(incentive, "UIMaxResultNumber");
			
			// A null value, or any number other than 1, leaves the header as it is.
			if(uiMaxResultNumber != null && uiMaxResultNumber.intValue() == 1)
			{
				createHeaderTitle();
			}
		}
	}

	@Override
	public void afterInitialization() throws Exception
	{
		
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
		
	}
	
	@Override
	public void afterObjectPropertiesSet() throws Exception
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action) throws Exception
	{
		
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
	public void replacedDoAction(EntityData componentData, int actionTypeId)
	{

	}
	
    protected void setupControl()
            throws Exception
    {
        // This guard makes the setup run at most once per instance.
        if (_control == null)
        {
	        ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
	        
	        _control = (MultiRowList)componentObjectMediator.getObject();
	        
	        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();
	        
	        // Without static data or a ranking definition id, no mappings are excluded here and
	        // vertical centering is not set.
	        if (staticComponentData != null)
	        {
	        	Integer targetRankingDefinitionId = (Integer)staticComponentData.getValue(_targetRankingDefinitionEntity, "TargetRankingDefinitionId");
	        	
	        	if(targetRankingDefinitionId != null)
	        	{	
		        	Integer targetTemplateId = (Integer)staticComponentData.getValue(_target, "TargetTemplateId");
		        	
		        	boolean isKPI = false;
		        	
		        	// isKPI stays false when there is no template id or the template has no target
		        	// kind id; otherwise it is true only when the kind's stereotype equals KPI.
		        	if(targetTemplateId != null)
		        	{	        		
		        		TargetTemplate targetTemplate = TargetTemplate.find(targetTemplateId);
		        		
		        		if(targetTemplate.getTargetKindId() != null)
		        		{
		        			if(targetTemplate.getTargetKind().getTargetStereotypeId().intValue() == TargetStereotype.KPI.getValue())
		        			{
		        				isKPI = true;
		        			}
		        			else
		        			{
		        				isKPI = false;
		        			}
		        		}		        		
		        	}	        	
		        	
		        	TargetRankingMeasureVisibilityDefinitionRepository targetRankingMeasureVisibilityDefinitionRepository = new TargetRankingMeasureVisibilityDefinitionRepository(null);
					List<TargetRankingMeasure> targetRankingMeasures = targetRankingMeasureVisibilityDefinitionRepository.findMeasureVisibility(targetRankingDefinitionId);
					TargetRankingDefinition targetRankingDefinition = TargetRankingDefinition.find(targetRankingDefinitionId);
					
					boolean sortByValue = false;
					
					// The null check must come first because the Integer is unboxed for the ==
					// comparison with the measure's int value.
					if ((targetRankingDefinition.getMeasureForSequenceId() != null) && targetRankingDefinition.getMeasureForSequenceId() == TargetRankingMeasure.Value.getValue())
					{
						sortByValue = true;
					}		
					
					// Percent counts as visible only if the ranking definition lists it and the
					// ranking is not sorted by Value; for example, measures {Percent, Value}
					// sorted by Value give percentVisible false.
					boolean percentVisible = targetRankingMeasures.contains(TargetRankingMeasure.Percent) ? !sortByValue : false;
					boolean showValue = targetRankingMeasures.contains(TargetRankingMeasure.Value);
					
					
					// Builds a semicolon-terminated list of mapping names to hide. Continuing the
					// example: percentVisible false excludes AccomplishedProgress, and a visible
					// Value adds nothing more, giving "AccomplishedProgress;". With neither
					// measure visible, all six names are excluded.
					StringBuilder stringBuilder = new StringBuilder();
					
					// The progress column is hidden for every KPI template, even when Percent is
					// visible.
					if(!percentVisible || isKPI)
					{
						stringBuilder.append("AccomplishedProgress;");
					}
					
					if(!showValue)
					{
						stringBuilder.append("AccomplishedText;Value;TargetValue;ValueToNext;ValueToBest;");
					}					
					
					_control.setExcludedMappings(stringBuilder.toString());
					_control.setCenterVerticalContent(true);
	        	}
	        }
        }
    }
	
	/**
	 * Tworzy tytuł widoku
	 */
	private void createHeaderTitle()
	{
		// The header always starts with Title; " - " and the structure name are appended only when
		// the data source, its first row and the UIStructureName value are all non-null.
		StringBuilder stringBuilder = new StringBuilder(Title);
		
		DataSource dataSource = (DataSource)_control.getDataSource();
		
		if(dataSource != null)
		{
			DataRow dataRow = dataSource.getRow(0);
			
			if(dataRow != null)
			{
				int structureNameOrdinal = dataRow.getColumnId("UIStructureName");
				String structureName = dataRow.getValueAsString(structureNameOrdinal);
				
				if(structureName != null)
				{
					stringBuilder.append(" - ");
					stringBuilder.append(structureName);
				}
			}
		}
		
		// The header is set even when nothing was appended, so it then reads just Title.
		_control.setHeaderText(stringBuilder.toString());
	}
}
