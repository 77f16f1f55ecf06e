/*
 * Integer codes for table item kinds numbered 0 to 6; Length equals the number of codes, so each
 * value can index an array of that size.
 */
package zallatia.controls.table.adapter;

public class TableDisplayItemType {
    public static final int Header = 0;
    public static final int FixedColumnWithDetails = 1;
    public static final int FixedColumnWithoutDetails = 2;
    public static final int FakeColumn = 3;
    public static final int Section = 4;
    public static final int Summary = 5;
    public static final int FirstColumnHeader = 6;
    public static final int Length = 7;

}
