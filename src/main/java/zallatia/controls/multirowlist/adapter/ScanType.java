/*
 * Three int constants, Contains, IsEqual and IsEqualInList, numbered 1 to 3.
 */
package zallatia.controls.multirowlist.adapter;

public class ScanType
{
    public final static int Contains = 1;
    public final static int IsEqual = 2;
    public final static int IsEqualInList = 3;
}
