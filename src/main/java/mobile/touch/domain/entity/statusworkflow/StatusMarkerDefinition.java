/*
 * Maps numeric status marker codes to enum constants and answers membership questions over lists
 * of markers. A static lookup table, filled once from every constant, backs getType, which turns a
 * stored code into a constant. The contains helpers walk a list with an iterator and stop at the
 * first decisive element. isOnlyInMarker combines the single-marker checks to test that a list
 * holds nothing but one given marker.
 */
package mobile.touch.domain.entity.statusworkflow;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum StatusMarkerDefinition
{
    Unknown(0),
    New(1),
    Accepted(2),
    Rejected(3),
    Executed(4),
    Realized(5),
    Replicated(6),
    InProgress(7),
    NotRelized(8),
    ToSend(9),
    /**
     * Codes are not contiguous: 10 to 16, 18, 21, 25, 27 and 28 have no constant, so getType maps
     * them to Unknown.
     */
    Deleted(17),
    CanDelete(19),
    NoVariance(20),
    ToSettle(22),
    Default(23),
    DefaultWhileCopy(24),
    CommunicationWorkflow(26),
    Reminder(29),
    InGracePeriod(30),
    CalculationError(31),
    Calculated (32);



    // <editor-fold desc="Private fields and properties">

    private int _value;

    // </editor-fold>

    // <editor-fold desc="Constructors">

    StatusMarkerDefinition(int value)
    {
        _value = value;
    }

    // </editor-fold>

    // <editor-fold desc="Static initialization">

    private static final Map<Integer, StatusMarkerDefinition> _lookup = new LinkedHashMap<Integer, StatusMarkerDefinition>();

    /**
     * Runs after all constants are constructed and keys each one by getValue in declaration order;
     * since every code is distinct, no entry overwrites another.
     */
    static
    {
        for (StatusMarkerDefinition attr : EnumSet.allOf(StatusMarkerDefinition.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Public methods">

    public static boolean containsMarkerDefinition(List<StatusMarkerDefinition> markers, StatusMarkerDefinition marker)
    {
        // Returns true on the first element equal to marker; a null list or marker, or an empty
        // list, gives false.
        boolean contains = false;

        if (markers != null && marker != null)
        {
            Iterator<StatusMarkerDefinition> iterator = markers.iterator();

            while (iterator.hasNext() && contains == false)
            {
                contains = iterator.next().equals(marker);
            }
        }

        return contains;
    }

    /**
     * True as soon as one element differs from marker, so [New, New] with New gives false while
     * [New, Accepted] gives true at the second element; null or empty input gives false.
     */
    public static boolean containsOtherMarkerDefinition(List<StatusMarkerDefinition> markers, StatusMarkerDefinition marker)
    {
        boolean contains = false;

        if (markers != null && marker != null)
        {
            Iterator<StatusMarkerDefinition> iterator = markers.iterator();

            while (iterator.hasNext() && contains == false)
            {
                StatusMarkerDefinition currentMarker = iterator.next();

                if (currentMarker.equals(marker))
                {
                    contains = false;
                }
                else
                {
                    contains = true;
                }
            }
        }

        return contains;
    }

    /**
     * An element counts as other only when it matches none of the given markers; for [New,
     * Deleted] with (New, Accepted), Deleted ends the scan with true. Passing no varargs gives an
     * empty array, so any element makes the result true.
     */
    public static boolean containsOtherMarkerDefinition(List<StatusMarkerDefinition> markers, StatusMarkerDefinition... markersDefinition)
    {
        boolean contains = false;

        if (markers != null && markersDefinition != null)
        {
            Iterator<StatusMarkerDefinition> iterator = markers.iterator();

            while (iterator.hasNext() && contains == false)
            {
                StatusMarkerDefinition currentMarker = iterator.next();

                boolean found = false;

                for (int i = 0; i < markersDefinition.length && found == false; i++)
                {
                    found = currentMarker.equals(markersDefinition[i]);
                }

                if (found)
                {
                    contains = false;
                }
                else
                {
                    contains = true;
                }
            }
        }

        return contains;
    }

    /**
     * List form of the varargs overload: each element is checked against markersDefinition with a
     * fresh iterator, and the first element absent from it returns true.
     */
    public static boolean containsOtherMarkerDefinition(List<StatusMarkerDefinition> markers, List<StatusMarkerDefinition> markersDefinition)
    {
        boolean contains = false;

        if (markers != null && markersDefinition != null)
        {
            Iterator<StatusMarkerDefinition> iterator = markers.iterator();

            while (iterator.hasNext() && contains == false)
            {
                StatusMarkerDefinition currentMarker = iterator.next();

                Iterator<StatusMarkerDefinition> markersDefinitionIterator = markersDefinition.iterator();

                boolean found = false;

                while (markersDefinitionIterator.hasNext() && found == false)
                {
                    found = currentMarker.equals(markersDefinitionIterator.next());
                }

                if (found)
                {
                    contains = false;
                }
                else
                {
                    contains = true;
                }
            }
        }

        return contains;
    }

    /**
     * Lookup by stored code, for example 17 gives Deleted and 10 gives Unknown instead of null.
     */
    public static StatusMarkerDefinition getType(int value)
    {
        StatusMarkerDefinition statusMarker = _lookup.get(value);

        if (statusMarker == null)
        {
            statusMarker = Unknown;
        }

        return statusMarker;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * True only when marker occurs in markers and no element differs from it, so [Accepted,
     * Accepted] gives true for Accepted and an empty list gives false.
     */
    public static Boolean isOnlyInMarker(List<StatusMarkerDefinition> markers, StatusMarkerDefinition marker)
    {
        Boolean isOnly = false;

        if (markers != null && marker != null)
        {
            boolean containAccepted = StatusMarkerDefinition.containsMarkerDefinition(markers, marker);
            boolean containOtherMarkers = StatusMarkerDefinition.containsOtherMarkerDefinition(markers, marker);

            isOnly = containAccepted && !containOtherMarkers;
        }

        return isOnly;
    }

    /**
     * True when every element of markers also appears in excludedMarkers; a null or empty
     * excludedMarkers gives false, while an empty markers list with a non-empty excludedMarkers
     * gives true because the loop never runs.
     */
    public static Boolean isOnlyInMarkers(List<StatusMarkerDefinition> markers, List<StatusMarkerDefinition> excludedMarkers)
    {
        Boolean isOnly = false;

        if (markers != null && excludedMarkers != null && excludedMarkers.isEmpty() == false)
        {
            isOnly = true;

            Iterator<StatusMarkerDefinition> iterator = markers.iterator();

            while (iterator.hasNext() && isOnly)
            {
                StatusMarkerDefinition currentMarker = iterator.next();

                isOnly = StatusMarkerDefinition.containsMarkerDefinition(excludedMarkers, currentMarker);
            }
        }

        return isOnly;
    }

    // </editor-fold>
}
