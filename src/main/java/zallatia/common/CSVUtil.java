/*
 * Joins lists and collections into delimited strings and splits delimited strings back into
 * integer lists. Every join either delegates to, or is, a static synchronized method that clears
 * and refills one shared StringBuilder, so all joins serialize on the class lock and each result
 * is copied out with toString before the lock is released. Splitting and arrayListToObjectList use
 * no shared state.
 */
package zallatia.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CSVUtil {

    /**
     * Buffer reused by all joins; it is touched only inside static synchronized methods, since
     * concurrent use would interleave text from different calls.
     */
    private static final StringBuilder monitor = new StringBuilder();

    public static String arrayListToString(List<?> arrayList, boolean appendZeroIfEmpty) {
        return arrayListToString(arrayList, ",", appendZeroIfEmpty);
    }

    public static synchronized String arrayListToString(List<?> arrayList, String divSign,
                                           boolean appendZeroIfEmpty) {
        // Clearing first drops the text left by the previous call.
        monitor.setLength(0);

        // Null and empty lists are treated alike: the result is "0" when appendZeroIfEmpty is set,
        // else an empty string.
        if (arrayList == null || arrayList.isEmpty()) {
            if (appendZeroIfEmpty) {
                monitor.append(0);
            }
        }
        else {
            // The first element goes in without a separator, so [4, 7, 9] with "," becomes
            // "4,7,9"; elements pass through append(Object), so a null element prints as "null".
            monitor.append(arrayList.get(0));

            for (int i = 1; i < arrayList.size(); i++) {
                monitor.append(divSign);
                monitor.append(arrayList.get(i));
            }
        }

        String result = monitor.toString();

        return result;
    }

    public static String arrayListToString(List<?> arrayList) {
        return arrayListToString(arrayList, false);
    }

    public static List<Integer> stringToArrayList(String inputString) {
        return stringToArrayList(inputString, ",");
    }

    /**
     * The separator is a regular expression for String.split, so characters such as "|" or "."
     * need escaping. Null or empty input returns null, not an empty list.
     */
    public static List<Integer> stringToArrayList(String inputString, String elementSeparator) {

        List<Integer> resultList = null;

        if ((inputString != null) && (!inputString.isEmpty())) {

            String[] elements = inputString.split(elementSeparator);

            if (elements.length > 0) {
                final int count = elements.length;
                resultList = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    String elementString = elements[i];
                    // Empty pieces are skipped, so "1,,3" gives [1, 3]; a piece that is not a
                    // plain integer, such as " 2" with a space, throws NumberFormatException.
                    if (elementString != null && !elementString.isEmpty()) {
                        Integer element = Integer.parseInt(elementString);
                        resultList.add(element);
                    }
                }
            }
        }

        return resultList;
    }

    public static String collectionToString(Collection<?> collection, boolean appendMinusOneIfEmpty) {
        // A null or empty collection gives "-1" when the flag is set.
        return collectionToString(collection, appendMinusOneIfEmpty, "-1");
    }

    public static synchronized String collectionToString(Collection<?> collection, boolean appendDefaultValueIfEmpty , String defaultValue) {
        monitor.setLength(0);

        if (collection == null || collection.isEmpty()){

            if (appendDefaultValueIfEmpty) {
                monitor.append(defaultValue);
            }

        } else {
            Iterator<?> it = collection.iterator();

            // The empty case was handled above, so next() has an element here; order is the
            // collection's own iteration order.
            monitor.append(it.next());

            while (it.hasNext()) {
                monitor.append(',');
                monitor.append(it.next());
            }
        }

        String result = monitor.toString();
        return result;

    }

    /**
     * Maps each element through creator, dropping null results and duplicates by equals while
     * keeping first-seen order; contains scans the result, so cost grows with the square of the
     * size. A null list throws NullPointerException.
     */
    public static <T, O> List<O> arrayListToObjectList(List<T> list, CSVUtilElementCreator<T, O> creator) {
        List<O> result;

        result = new ArrayList<>();

        if (!list.isEmpty()) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                T column = list.get(i);
                O value = creator.getValue(column);
                if (value != null && !result.contains(value)) {
                    result.add(value);
                }
            }
        }

        return result;

    }

    /**
     * The separator goes only before the second and later non-null values, so values [a, null, b]
     * give "a,b" and an all-null list gives an empty string.
     */
    public static synchronized <T, O> String arrayListToString(List<T> list, CSVUtilElementCreator<T, O> creator) {
        monitor.setLength(0);
        if (!list.isEmpty()) {
            boolean isDivNeeded = false;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                T element = list.get(i);
                O value = creator.getValue(element);
                if (value != null) {
                    if (isDivNeeded){
                        monitor.append(",");
                    }
                    else{
                        isDivNeeded = true;
                    }
                    monitor.append(value);
                }
            }
        }
        String result = monitor.toString();

        return result;
    }
}
