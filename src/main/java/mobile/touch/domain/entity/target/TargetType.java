/*
 * Enumerates target types, each carrying the numeric id used in stored data, and maps ids back to
 * constants through a map filled once when the enum class initializes. Lookups never return null:
 * ids without a constant, such as 5 to 8 or 14, become Unknown.
 */
package mobile.touch.domain.entity.target;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TargetType
{
	Unknown(0),
	QuantityInDocuments(1),
	ValueInDocuments(2),
	QuantityOfClients(3),
	QuantityOfCommunications(4),
	PercentOfClientsWithProductsDistribution(9),
	PercentOfVisitedClients(10),
	QuantityOfClientsWithProductsDistribution(11),
	QuantityOfVisitedClients(12),
	ConsumerPromotionQuantity(13),
	QuantityOfClientsWithSurvey(15),
	QuantityOfCommunicationWithSurvey(16),
	SurveyAnswerSum(17),
	AverageValueOfAnswersInSurvey(18),
	WeightedAverageOfResponsesInSurvey(19),
	QuantityOfClientsWithIndicatedSurveyAnswer(20),
	PercentOfClientsWithIndicatedSurveyAnswer(21),
	AverageNumberOfCommunicationsPerDay(22),
	PercentOfClientsWithDocument(23),
	SumOfKPIValueForPartyRole(24),
	AverageOfKPIValueForPartyRole(25),
	MinimumKPIValueForPartyRole(26),
	MaximumKPIValueForPartyRole(27),
	QuantityOfClientsWithSpecifiedKPIValue(28),
	PercentOfClientsWithSpecifiedKPIValue(29),
	QuantityOfClientsWithSalesPromotion(30),
	QuantityOfClientsWithDocument(31),
	AverageOfValueInDocuments(32),
	QuantityOfCommunicationWithSpecifiedKPIValue(33),
	PercentOfCommunicationWithSpecifiedKPIValue(34),
	DocumentLinesAttributeValueSum(35),
	QuantityOfPromotionBenefits(36),
	PercentageOfConsumerPromotionsSatysfingCondition(37);


	private static final Map<Integer, TargetType> _lookup = new HashMap<Integer, TargetType>();
	
    /**
     * This block must follow the _lookup declaration, which initializes the map first. Each
     * constant's id becomes a key, and the ids are distinct, so no entry overwrites another.
     */
    static 
    {
        for (TargetType attr : EnumSet.allOf(TargetType.class))
        {
        	_lookup.put(attr.getValue(), attr);
        }
    }

    private TargetType(int value)
    {
    	_value = value;
    }

    public static TargetType getType(int value)
    {
    	TargetType result = _lookup.get(value);

    	// A missing id falls back to Unknown, the same constant that id 0 maps to.
    	if (result == null)
        {
            result = TargetType.Unknown;
        }

        return result;
    }

    public int getValue()
    {
        return _value;
    }

    private int _value;
    
    @Override
   	public String toString()
   	{
   		// Prints one line ending in a newline, for example "TargetType typeId=0 name=[Unknown]".
   		StringBuilder stringBuilder = new StringBuilder(1024);

   		stringBuilder
   			.append("TargetType typeId=")
   			.append(_value)
   			.append(" name=[")
   			.append(this.name())
   			.append("]\n");

   		return stringBuilder.toString();
   	}
}
