/*
 * Sorts photo values in ascending order of getSequence(), which is the binary sequence; a null
 * sequence on either item throws NullPointerException.
 */
package mobile.touch.domain.entity.attribute;

import java.util.Comparator;

public class AttributePhotoValueComparator implements Comparator<AttributePhotoValue> {
	
	@Override
	public int compare(AttributePhotoValue item1, AttributePhotoValue item2) {
		Integer thisItemSequenceId = item1.getSequence();
		Integer otherItemSequenceId = item2.getSequence();

		return thisItemSequenceId.compareTo(otherItemSequenceId);
	}
}
