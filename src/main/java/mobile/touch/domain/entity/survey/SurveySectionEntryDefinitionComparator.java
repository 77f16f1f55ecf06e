/*
 * Orders survey section entry definitions ascending by their own sequence numbers, the same rule
 * the entry comparator applies through each entry's definition.
 */
package mobile.touch.domain.entity.survey;

import java.util.Comparator;

/**
 * Compares survey section entry definitions basing on their sequences.
 */
public class SurveySectionEntryDefinitionComparator
    implements Comparator<SurveySectionEntryDefinition>
{
    @Override
    public int compare(SurveySectionEntryDefinition firstSurveySectionEntryDefinition, SurveySectionEntryDefinition secondteSurveySectionEntryDefinition)
    {
        Integer firstEntrySequence = firstSurveySectionEntryDefinition.getSequence();
        Integer secondEntrySequence = secondteSurveySectionEntryDefinition.getSequence();

        // A null sequence on either side throws NullPointerException; equal sequences return 0.
        return firstEntrySequence.compareTo(secondEntrySequence);
    }
}
