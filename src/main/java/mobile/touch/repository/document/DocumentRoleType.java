/*
 * Maps integer codes to document role types and back; getType looks codes up in a table filled
 * once when the enum loads.
 */
package mobile.touch.repository.document;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DocumentRoleType
{
    Unknown(0),
    User(1),
    Customer(2),
    Supplier(3),
    Creator(4),
    RelatedUser(5);


    /**
     * Filled in the static block from every constant, so getType finds a new constant without
     * other changes.
     */
    private static final Map<Integer, DocumentRoleType> _lookup = new HashMap<Integer, DocumentRoleType>();

    static
    {
         for (DocumentRoleType attr : EnumSet.allOf(DocumentRoleType.class))
         {
              _lookup.put(attr.getValue(), attr);
         }
    }

    private int _value;

    DocumentRoleType(int value)
    {
        this._value = value;
    }

    /**
     * Codes with no constant, for example 9, return Unknown instead of null.
     */
    public static DocumentRoleType getType(int value)
    {
        DocumentRoleType documentRoleType = _lookup.get(value);

        if(documentRoleType == null)
        {
            documentRoleType = DocumentRoleType.Unknown;
        }

        return documentRoleType;
    }

    public int getValue()
    {
        return _value;
    }
}
