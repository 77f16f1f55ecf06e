/*
 * Builds a vertical list of attribute editor rows from a list of attribute values, and rebuilds it
 * on each setDataSource call. Attributes that belong to no classification come first, in input
 * order. Then each classification definition gets a bold section label followed by the rows of its
 * attributes. Setting a classification definition identifier limits the list to that one section.
 * Rows are made by a RowBuilder and recorded in _viewCollection, and also per section in
 * _groupViewCollection. Every row reports visibility changes through one shared listener, which
 * recomputes the visibility of the parent and of the section labels.
 */
package mobile.touch.controls.attributebag;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IAttributeBagListView;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.multiplicator.ControlMultiplicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeClassificationCache;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeClassificationDefinition;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.partyrole.PartyRole;

public class AttributeBagListView extends Panel implements IAttributeBagListView
{
    /**
     * Scaled pixel sizes for section label padding: the top padding is BottomPadding for the first
     * label and twice that once index is above 0, with Padding on the left and right.
     */
    private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final float CLASSIFICATION_SECTION_TEXT_SIZE = DisplayMeasure.getInstance().scaleDbFontSize(11);
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(7);
    
    /**
     * Base for each row's identifier; rows copy a value derived from it while being built, so set
     * it before setDataSource.
     */
    private String _controlIdentifier;
    private boolean _defaultSortEnabled;
    private File _directory;  
    private EntityElement _rulesContext; 
    /**
     * Maps each section label to the rows built for its classification; the LinkedHashMap keeps
     * labels in the order they were added, and setDataSource clears and refills it.
     */
    private HashMap<IControl, List<IControl>> _groupViewCollection = new LinkedHashMap<>();
    /**
     * Every row built by the last setDataSource call, grouped or not, in insertion order; section
     * labels are not in this list.
     */
    private List<IControl> _viewCollection = new ArrayList<>();
    /**
     * When null, ungrouped attributes and every classification section are shown; when set, only
     * the section whose definition id equals it is built.
     */
    private Integer _classificationDefinitionIdentifier;
    
    /**
     * Shared by every row, so any row turning visible or hidden triggers a recount of the parent's
     * and the labels' visibility.
     */
    private IControl.OnVisibleChanged _childVisibleChanged = new IControl.OnVisibleChanged()
    {
        @Override
        public void visibleChanged(boolean value) throws Exception
        {
            checkVisibility();
        }
    };   
    
    public AttributeBagListView(Context context, AttributeSet attrs) throws LibraryException
    {
        super(context, attrs);       
        this.initialize();
    }

    public AttributeBagListView(Context context) throws LibraryException
    {
        this(context, null);              
    }
    
    /**
     * Clears this panel's own bindings, then those of each row that supports binding.
     */
    @Override
    public void clearBindings()
    {
        super.clearBindings();
        for (IControl control : _viewCollection)
        {
            if (control instanceof IBindingSupport)
            {
                ((IBindingSupport)control).clearBindings();
            }
        }
    }
    
    public String getControlIdentifier()
    {
        return _controlIdentifier;
    }
    
    public void setControlIdentifier(String controlIdentifier)
    {
        this._controlIdentifier = controlIdentifier;
    }  
    
    /**
     * Scans visible rows and stops at the first enabled one, ignoring hidden rows; returns true
     * when no visible row is enabled, including when there are no rows or all are hidden.
     */
    public boolean isAllControlDisable()
    {
        boolean enable = false;
        Iterator<IControl> iterator = _viewCollection.iterator();
        while (!enable && iterator.hasNext())
        {
            IControl control = iterator.next();
            if (control.isVisible())
            {
                enable = control.isEnabled();
            }
        }
        return !enable;
    }
    
    public boolean isDefaultSortEnabled()
    {
        return this._defaultSortEnabled;
    }
    
    public void setDefaultSortEnabled(boolean defaultSortEnabled)
    {
        this._defaultSortEnabled = defaultSortEnabled;
    }   
    
    public void setClassificationDefinitionIdentifier(Integer classificationDefinitionIdentifier)
    {
        this._classificationDefinitionIdentifier = classificationDefinitionIdentifier;
    }
    
    /**
     * Replaces all content: bindings, views and both collections are cleared before rows are
     * built, so a second call doesn't duplicate rows. For an entityElement of any other type, or
     * null, both lookups are skipped: every attribute counts as ungrouped and no sections are
     * built, so nothing is added if an identifier is set.
     */
    public void setDataSource(List<AttributeValue> collection, EntityElement entityElement) throws Exception
    {
        // A disabled panel builds its rows with isDone set; the rules context must be set
        // beforehand to reach the builder.
        boolean isDone = !this.isEnabled();
        RowBuilder rowBuilder = new RowBuilder(this.getContext(), isDone, _rulesContext);
        boolean anyRowVisible = false;
               
        int index = 0; 
        
        this.clearBindings();
        this.removeAllViews();
        this._viewCollection.clear();
        this._groupViewCollection.clear();
        List<Integer> attributeListContainedInClassification = new ArrayList<>();
        HashMap<AttributeClassificationDefinition, List<Integer>> classificationDefinitionListHashMap = null;
        // Both lookups take an entity id and an element id: an attribute-support element supplies
        // its own, while a party role uses the party role entity type and its role type id. The
        // last argument passes whether a definition identifier is set.
        if (entityElement instanceof AttributeSupportBaseEntityElement)
        {
            attributeListContainedInClassification = AttributeClassificationCache.getInstance().getAttributeListContainedInClassification(((AttributeSupportBaseEntityElement) entityElement).getAttributeEntityId(), 
                    ((AttributeSupportBaseEntityElement)entityElement).getAttributeEntityElementId(), null);

            classificationDefinitionListHashMap = AttributeClassificationCache.getInstance().getAttributeClassificationList(((AttributeSupportBaseEntityElement) entityElement).getAttributeEntityId(),
                    ((AttributeSupportBaseEntityElement) entityElement).getAttributeEntityElementId(), null != (_classificationDefinitionIdentifier));
        }
        else if (entityElement instanceof PartyRole)
        {
            attributeListContainedInClassification = AttributeClassificationCache.getInstance().getAttributeListContainedInClassification
                    (EntityType.PartyRoleType.getValue(), ((PartyRole) entityElement).getPartyRoleTypeId(), null);

            classificationDefinitionListHashMap = AttributeClassificationCache.getInstance().getAttributeClassificationList(EntityType.PartyRoleType.getValue(),
                    ((PartyRole) entityElement).getPartyRoleTypeId(), null != (_classificationDefinitionIdentifier));
        }
         
        int size = collection.size(); 
        
        // Ungrouped pass, skipped when a single classification is requested; an attribute is added
        // when no classification lists it, and an empty classification list lets every attribute
        // through.
        if(_classificationDefinitionIdentifier == null)
        {    
            for (int i = 0; i < size; i++)
            {
                AttributeValue attribute = collection.get(i);
                if (attributeListContainedInClassification.isEmpty() || !attributeListContainedInClassification.contains(attribute.getAttributeId()))
                {
                    Integer sortMode = attribute.getSortModeId();
                    // Default sorting applies only to attributes without their own sort mode, and
                    // only when it is enabled on this view.
                    boolean defaultSort = sortMode == null && this._defaultSortEnabled;
                    IControl view = rowBuilder.build(attribute, sortMode, defaultSort, null, null, this._directory);               
                    if (view != null)
                    {
                        // The layout position is the count of visible rows so far, so a hidden row
                        // gets the same position as the row after it.
                        ControlLayoutInfo layoutInfo = new ControlLayoutInfo(index, null);
                        this.addControl(view, layoutInfo); 
                        view.setOnVisibleChanged(this._childVisibleChanged);
                        // index advances only for visible rows. anyRowVisible records whether
                        // anything was shown, which decides the parent's visibility below.
                        if (view.isVisible())
                        {
                            anyRowVisible = true;
                            index++;                            
                        }
                        this._viewCollection.add(view);
                        
                        // Each row's identifier is built from this view's identifier and the
                        // attribute id.
                        String supportControlId = ControlMultiplicator.buildControlIdentifier(this._controlIdentifier, attribute.getAttributeId());
                        view.setControlIdentifier(supportControlId);
          
                    }
                }
            }
        }
        
        // Grouped pass: one section per classification definition, in the map's iteration order;
        // with an identifier set, every other definition is skipped.
        if(classificationDefinitionListHashMap != null)
        {
            for(Map.Entry<AttributeClassificationDefinition, List<Integer>> classificationDef : classificationDefinitionListHashMap.entrySet())
            {
                AttributeClassificationDefinition classifDefinition = classificationDef.getKey();
                if(_classificationDefinitionIdentifier != null && !_classificationDefinitionIdentifier.equals(classifDefinition.getAttributeClassificationDefinitionId()))
                {
                    continue;
                }
                Label cs = new Label(this.getContext());
                cs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The top padding doubles when something was already placed above (index > 0),
                // which adds space between sections.
                cs.setPadding(Padding,index > 0 ? BottomPadding * 2 : BottomPadding,Padding,0);
                cs.setTextSize(CLASSIFICATION_SECTION_TEXT_SIZE);
                cs.setTypeface(Typeface.BOLD);
                cs.setText(classifDefinition.getName());
                // Adding a label always makes index greater than 0, so only anyRowVisible decides
                // the parent's visibility at the end of this method.
                ControlLayoutInfo layoutInfo = new ControlLayoutInfo(++index, null);
                addControl(cs, layoutInfo);
                // Labels start hidden and are shown below once a visible row joins their section;
                // later changes go through updateVisibilityGroupLabel.
                cs.setVisibility(GONE);

                List<IControl> tempControlGroupList = new ArrayList<>();
                // The whole input is walked for each section, so an attribute listed in several
                // classifications gets a row in each, and rows keep input order.
                for (int i = 0; i < size; i++)
                {
                    AttributeValue attrValue = collection.get(i);
                    List<Integer> attrListInGroup = classificationDef.getValue();
                    if (attrListInGroup.contains(attrValue.getAttributeId()))
                    {
                        Integer sortMode = attrValue.getSortModeId();
                        // Same rule as the ungrouped pass: default sort only when the attribute
                        // has no sort mode of its own.
                        boolean defaultSort = sortMode == null ? this._defaultSortEnabled : false;
                        IControl view = rowBuilder.build(attrValue, sortMode, defaultSort, null, null, this._directory);
                        if (view != null)
                        {
                            // Here index is pre-incremented for every row and once more for a
                            // visible row, so a visible row advances it by two and a hidden one by
                            // one; for example, a label at 1 is followed by a visible row at 2,
                            // and the next row gets 4.
                            ControlLayoutInfo layoutInfoChild = new ControlLayoutInfo(++index, null);
                            this.addControl(view, layoutInfoChild);
                            view.setOnVisibleChanged(this._childVisibleChanged);
                            if (view.isVisible())
                            {
                                cs.setVisibility(VISIBLE);
                                anyRowVisible = true;
                                index++;
                            }
                            tempControlGroupList.add(view);
                            this._viewCollection.add(view);

                            String supportControlId = ControlMultiplicator.buildControlIdentifier(this._controlIdentifier, attrValue.getAttributeId());
                            view.setControlIdentifier(supportControlId);
                        }
                    }
                }
                // The label is stored even when its section got no rows, and
                // updateVisibilityGroupLabel then keeps it hidden.
                this._groupViewCollection.put(cs, tempControlGroupList);         
            }
        }

        // Called once, after all grouped and ungrouped rows have been built with the same builder.
        rowBuilder.setOnSelChangedAtParentAttributesCombos();
        // The parent is hidden only when this view is its sole child and no row is visible;
        // section labels don't count as visible rows.
        ViewGroup parent = (ViewGroup)this.getParent();
        if (parent != null)
        {
            parent.setVisibility( !(parent.getChildCount() == 1 && !anyRowVisible) ? VISIBLE : GONE);
        }
    }

    /**
     * Has no effect on this view.
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {
    }

    public void setRulesContext(EntityElement entity)
    {
        this._rulesContext = entity;
    }
      
    /**
     * Runs after any row's visibility changes: the parent is shown if a row is visible or the
     * parent has other children, and its visibility is written only when it differs. Section
     * labels are then updated to match their rows.
     */
    private void checkVisibility()
    {
        boolean visible = false;
        Iterator<IControl> iterator = this._viewCollection.iterator();
        while (!visible && iterator.hasNext())
        {
            IControl control = iterator.next();
            visible = control.isVisible();
        }  
        ViewGroup parent = (ViewGroup)this.getParent();
        if (parent != null)
        {
            boolean hasMoreThanOneChild = parent.getChildCount() > 1; 
            int state = visible || hasMoreThanOneChild ? VISIBLE : GONE;
            if (parent.getVisibility() != state)
            {
                parent.setVisibility(state);
            }            
        }

        updateVisibilityGroupLabel();
    }
    
    /**
     * Called from the constructor: stacks rows vertically and resolves the temporary directory
     * that every row built later receives.
     */
    private void initialize() throws LibraryException
    {
        this.setOrientation(VERTICAL); 
             
        ExternalFileManager extFileManager = ExternalFileManager.getInstance();
        this._directory = extFileManager.getTempDirectory("dbo_AttributeValueBinary");        
    }
    /**
     * Shows each section label when at least one row of its section is visible and hides it
     * otherwise, so a section with no rows stays hidden; visibility is written only when it
     * changes.
     */
    private void updateVisibilityGroupLabel()
    {
        for(Map.Entry<IControl, List<IControl>> controlListEntry : _groupViewCollection.entrySet())
        {
            boolean isVisible = false;
            Iterator<IControl> iterator = controlListEntry.getValue().iterator();
            while (!isVisible && iterator.hasNext())
            {
                IControl control = iterator.next();
                isVisible = control.isVisible();
            }

            View typeSectionLabel = (View)controlListEntry.getKey();

            if(null != typeSectionLabel)
            {
                int visibility = isVisible ? VISIBLE : GONE;

                if (typeSectionLabel.getVisibility() != visibility)
                {
                    typeSectionLabel.setVisibility(visibility);
                }
            }
        }
    }
}
