/*
 * Builds one filter control per attribute for a multi-row list filter. The attribute rows come
 * from AttributeRepository, and only attributes whose visibility rule set passes are kept.
 * getFilerControls starts the build lazily and runs it once. Row data is read by position and
 * handed to RowBuilder, and the results are kept in a map keyed by attribute id. Most IControl
 * members store the flag or value they are given or do nothing, and the size getters return null.
 */
package mobile.touch.controls;

import android.content.Context;

import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.controls.multirowlist.filter.IMultiFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mobile.touch.controls.attributebag.RowBuilder;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.attribute.AttributeRepository;

import neon.core.rules.RulesChecker;

/**
 * This is only a control presentation of the attribute bag. It build a list of controls.
 */
public class AttributeFilterListBag
        implements IControl, IMultiFilter
{
    /**
     * Restricts which attributes are fetched; the list object is created once and only its
     * contents are replaced.
     */
    private List<Integer> _attributesIdentifiersList;
    private Integer _attributeAssignmentEntityId;
    private Integer _attributeAssignmentEntityElementId;

    private Context _context;
    private String _controlId;

    /**
     * Keyed by attribute id, so a repeated attribute yields a single control.
     */
    private Map<Integer, IControl> _controlsList;
    /**
     * Set after the first build runs, even when it builds nothing, so changing the ids or entity
     * afterwards does not rebuild the controls.
     */
    private boolean _didInitialized;

    private boolean _isEnabled;
    private boolean _isVisible;

    /**
     * Stored and returned as given; the control build never reads it.
     */
    private Object _value;

    /**
     * Creates a new instance of mobile.touch.controls.AttributeFilterListBag
     */    
    public AttributeFilterListBag(Context context)
    {
        _attributesIdentifiersList = new ArrayList<Integer>();
        _controlsList = new HashMap<Integer, IControl>();
        _isEnabled = true;
        _isVisible = true;
        _context = context;
    }

    public Integer getAttributeAssignmentEntityElementId()
    {
        return _attributeAssignmentEntityElementId;
    }

    public void setAttributeAssignmentEntityElementId(Integer attributeAssignmentEntityElementId)
    {
        _attributeAssignmentEntityElementId = attributeAssignmentEntityElementId;
    }

    public Integer getAttributeAssignmentEntityId()
    {
        return _attributeAssignmentEntityId;
    }

    public void setAttributeAssignmentEntityId(Integer attributeAssignmentEntityId)
    {
        _attributeAssignmentEntityId = attributeAssignmentEntityId;
    }

    public List<Integer> getAttributesIdentifiersList()
    {
        return _attributesIdentifiersList;
    }

    /**
     * Copies into the owned list instead of keeping the caller's list; null leaves it empty.
     */
    public void setAttributesIdentifiersList(List<Integer> attributesIdentifiersList)
    {
        _attributesIdentifiersList.clear();
        if (attributesIdentifiersList != null)
        {
            _attributesIdentifiersList.addAll(attributesIdentifiersList);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) 
    {

    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) 
    {

    }

    @Override
    public Context getContext() {
        return _context;
    }

    @Override
    public Unit getControlHeight() 
    {
        return null;
    }

    @Override
    public String getControlIdentifier() 
    {
        return _controlId;
    }

    @Override
    public void setControlIdentifier(String id) 
    {
        _controlId = id;
    }

    @Override
    public IControl getControlParent() 
    {
        return null;
    }

    @Override
    public Unit getControlWidth() 
    {
        return null;
    }


    public Map<Integer, IControl> getControls() 
    {
        return _controlsList;
    }

    @Override
    public Collection<IControl> getFilerControls() throws Exception
    {
        // The first call builds the controls; later calls return the cached map's values.
        if (!_didInitialized)
        {
            initialize();
        }
        return _controlsList.values();
    }

    @Override
    public Unit getMinHeightAsUnit() 
    {
        return null;
    }

    @Override
    public Unit getMinWidthAsUnit() 
    {
        return null;
    }

    @Override
    public UUID getObjectId() 
    {
        return null;
    }

    @Override
    public Object getValue() throws LibraryException
    {
        return _value;
    }

    @Override
    public void setValue(Object value) 
    {
        _value = value;
    }

    public void initialize() throws Exception 
    {
        // Without a context nothing is built and the flag stays false, so the next call tries
        // again.
        if (_context != null && !_didInitialized)
        {
            _controlsList.clear();

            // With no entity id and an empty id list the query is skipped, leaving an empty map
            // that still counts as built.
            if (_attributeAssignmentEntityId != null || !_attributesIdentifiersList.isEmpty())
            {
                AttributeRepository repository = new AttributeRepository(null);
                List<Object[]> attributesList =
                        repository.findAttributesInfoList(_attributeAssignmentEntityId, _attributeAssignmentEntityElementId, _attributesIdentifiersList);

                Iterator<Object[]> attributesListIterator = attributesList.iterator();

                RowBuilder rowBuilder = new RowBuilder(_context, false, null);
                RulesChecker rulesChecker = new RulesChecker(null);

                while (attributesListIterator.hasNext())
                {
                    Object[] attribute = attributesListIterator.next();

                    // Each row is read as id, value type id, name and visible rule set id, by
                    // position; a different column type fails at these casts.
                    Integer attributeId = (Integer) attribute[0];
                    Integer attributeValueTypeId = (Integer) attribute[1];
                    String name = (String) attribute[2];
                    Integer visibleRuleSetId = (Integer) attribute[3];

                    // For a repeated attribute id the first row is used and later rows are skipped
                    // before their rules are checked.
                    if (!_controlsList.containsKey(attributeId))
                    {

                        // A false rule result leaves the attribute out of the map, so it gets no
                        // filter control.
                        boolean isValid = rulesChecker.getRulesResult(visibleRuleSetId);

                        if (isValid)
                        {
                            processAttribute(rowBuilder, attributeId, name, attributeValueTypeId);
                        }
                    }
                }
            }
            _didInitialized = true;
        }
    }

    @Override
    public boolean isEnabled() 
    {
        return _isEnabled;
    }

    @Override
    public void setEnabled(boolean isEnabled) 
    {
        _isEnabled = isEnabled;
    }

    /**
     * The Boolean is unboxed, so a null value throws NullPointerException; setHardVisible behaves
     * the same way.
     */
    @Override
    public void setHardEnabled(Boolean value) 
    {
        setEnabled(value);
    }

    @Override
    public boolean isVisible() 
    {
        return _isVisible;
    }

    @Override
    public void setVisible(boolean isVisible) 
    {
        _isVisible = isVisible;
    }

    @Override
    public void setHardVisible(Boolean value) 
    {
        setVisible(value);
    }

    @Override
    public void setMinHeight(Unit height) 
    {

    }

    @Override
    public void setMinWidth(Unit width) 
    {

    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged delegate)
    {

    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck eventDelegate) 
    {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged delegate) 
    {

    }

    /**
     * Converts the type id to an AttributeValueType and builds the control; when the builder
     * returns null the attribute gets no map entry.
     */
    private void processAttribute(RowBuilder rowBuilder, Integer attributeId, String name, Integer attributeValueTypeId) 
            throws Exception 
    {
        AttributeValueType valueType = AttributeValueType.getType(attributeValueTypeId);
        // Control is enabled by default just in builder.
        IControl control = rowBuilder.buildControlOnly(attributeId, name, valueType, true);
        
        if (control !=  null)
        {
            _controlsList.put(attributeId, control);
        }
    }
    
}
