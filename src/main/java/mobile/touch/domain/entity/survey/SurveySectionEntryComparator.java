/*
 * Orders survey section entries ascending by the sequence of each entry's definition, so an entry
 * whose definition has sequence 2 sorts before one with 5.
 */
package mobile.touch.domain.entity.survey;

import java.util.Comparator;

/**
 * Compares survey section entries basing on their definition sequence.
 */
public class SurveySectionEntryComparator
	implements Comparator<SurveySectionEntry>
{
	@Override
	public int compare(SurveySectionEntry firstSurveySectionEntry, SurveySectionEntry secondteSurveySectionEntry)
	{
		Integer firstEntrySequence = firstSurveySectionEntry.getSurveySectionEntryDefinition().getSequence();
		Integer secondEntrySequence = secondteSurveySectionEntry.getSurveySectionEntryDefinition().getSequence();
		
		// Both sequences must be non-null; equal sequences return 0, so a stable sort keeps such
		// entries in their original order.
		return firstEntrySequence.compareTo(secondEntrySequence);
	}
}
