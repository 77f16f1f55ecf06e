/*
 * Looks up the next communication period for a customer and returns its start or end date.
 * evaluate reads the customer's party-role id from the evaluated element through a getter found by
 * reflection and named by a configured property. It also reads the element's CommunicationId. It
 * passes both to CommunicationRepository, together with the current user id, the optional
 * communication type and the current time. loadParameters supplies the property name, date type
 * and communication type, though the two ForTest setters can set the first two instead; null is
 * returned when the input is not an entity element, no mapping is set, the getter result is not an
 * Integer, or no period is found.
 */
package mobile.touch.domain.entity.algorithm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;

import java.lang.reflect.Method;

import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.communication.CommunicationRepository;

public class NextCommunicationDateAlgorithm  extends Algorithm
{
    private static final int PartyRoleMappingAttribute = -408;
    private static final int CommunicationTypeAttribute = -409;
    private static final int DateTypeAttribute = -410;
    private static final String GetterPrefix = "get";
    private static final String CommunicationId = "CommunicationId";
    /**
     * Entry id of the date type that selects the period start; any other date type selects the
     * end.
     */
    private static final int _startDateValueType = -3370;

    private Integer _dateTypeId;
    private String _customerPartyRoleIdMapping;

    /**
     * Passed to the repository as is, so it stays null when no communication type was configured.
     */
    @Nullable
    private Integer _communicationTypeId;

    public NextCommunicationDateAlgorithm(int algorithmId, AlgorithmDefinition definition, String data, AttributeValueType returnValueType)
    {
        super(algorithmId, definition, data, returnValueType);
    }

    /**
     * Builds a getter name by prefixing "get" unless the property already starts with "is", e.g.
     * "PartyRoleId" gives getPartyRoleId while "isActive" stays isActive. It then looks up a
     * public no-argument method on the runtime class; a missing one throws NoSuchMethodException.
     */
    public static Method findGetMethod(Object entityElem, String propertyName) throws SecurityException, NoSuchMethodException
    {
        StringBuilder builder = new StringBuilder();
        if (!propertyName.startsWith("is"))
        {
            builder.append(GetterPrefix);
        }
        builder.append(propertyName);
        return entityElem.getClass().getMethod(builder.toString());
    }

    @Override
    public Object evaluate(Object evaluatedValue) throws Exception
    {
        if (evaluatedValue instanceof EntityElement)
        {
            EntityElement entityElement = (EntityElement) evaluatedValue;
            if((_customerPartyRoleIdMapping != null) && !_customerPartyRoleIdMapping.isEmpty())
            {
                Object getterResult = invokeGetMethod(entityElement, _customerPartyRoleIdMapping);
                // Read from the application context on every call.
                Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

                // The element must expose a public getCommunicationId, or the lookup throws; its
                // result is cast to Integer.
                Integer communicationId = (Integer) invokeGetMethod(entityElement, CommunicationId);

                if (getterResult instanceof Integer)
                {
                    Integer customerPartyRoleId = (Integer) getterResult;
                    if (customerPartyRoleId != null)
                    {
                        // A new repository is built for each evaluation.
                        CommunicationRepository communicationRepository = new CommunicationRepository(null);
                        Date currentDateTime = new Date();
                        Pair<Date, Date> nextTimePeriodForCommunication = communicationRepository.findNextCommunicationStartAndEndDate(
                                _communicationTypeId,
                                userId, customerPartyRoleId,
                                currentDateTime,
                                communicationId);

                        if (nextTimePeriodForCommunication != null)
                        {

                            // _dateTypeId is unboxed here, so it must have been loaded or set; a
                            // null value throws NullPointerException.
                            switch (_dateTypeId)
                            {
                                case _startDateValueType:
                                {
                                    return nextTimePeriodForCommunication.first;
                                }
                                default:
                                    return nextTimePeriodForCommunication.second;

                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Calls the getter found by findGetMethod; an exception thrown by the getter arrives wrapped
     * in InvocationTargetException.
     */
    public Object invokeGetMethod(Object entityElement, String propertyName) throws Exception
    {
        Method getMethod = findGetMethod(entityElement, propertyName);
        return getMethod.invoke(entityElement);
    }

    /**
     * Sets the property name directly, without loadParameters.
     */
    public void setCustomerPartyRoleIdMappingForTest(String mapping)
    {
        _customerPartyRoleIdMapping = mapping;
    }

    public void setDateTypeIdForTest(@NonNull Integer dateTypeId)
    {
        _dateTypeId = dateTypeId;
    }

    @Override
    protected void loadParameters() throws LibraryException
    {
        // The casts assume these parameters hold text and one-of-many values; any other
        // AttributeValue subtype throws ClassCastException.
        AttributeTextValue partyMappingAttribute = (AttributeTextValue)getParameter(PartyRoleMappingAttribute);
        AttributeOneOfManyValue dateTypeAttribute = (AttributeOneOfManyValue) getParameter(DateTypeAttribute);
        AttributeOneOfManyValue communicationType = (AttributeOneOfManyValue) getParameter(CommunicationTypeAttribute, false);

        // The mapping and date type are taken only when both parameters exist; a date type
        // attribute without an entry id leaves _dateTypeId unchanged.
        if ((partyMappingAttribute != null) && (dateTypeAttribute != null))
        {
            _customerPartyRoleIdMapping = partyMappingAttribute.getValue();
            if (dateTypeAttribute.getAttributeEntryId() != null)
            {
                _dateTypeId = dateTypeAttribute.getAttributeEntryId();
            }
        }
        // The communication type is optional and loaded on its own.
        if (communicationType != null)
        {
            if(communicationType.getAttributeEntryId() != null)
            {
                _communicationTypeId = communicationType.getAttributeEntryId();
            }
        }
    }
}
