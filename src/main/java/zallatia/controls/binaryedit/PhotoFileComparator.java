/*
 * Orders binary files by ascending sequence number, so sorting with it puts the lowest sequence
 * first.
 */
package zallatia.controls.binaryedit;

import zallatia.common.files.IBinaryFile;

import java.util.Comparator;

/**
 * Obietk służący do porównania kolejności zdjęć.
 */
public class PhotoFileComparator implements Comparator<IBinaryFile> {

    @Override
    public int compare(IBinaryFile o1, IBinaryFile o2) {
        int firstSequence = o1.getSequence();
        int secondSequence = o2.getSequence();
        int result;
        // Comparing directly instead of subtracting cannot overflow; for example, 3 against 7
        // gives -1.
        if (firstSequence > secondSequence)
            result = 1;
        else if (firstSequence < secondSequence)
            result = -1;
        else
            result = 0;
        return result;
    }
}
