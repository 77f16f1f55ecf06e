/*
 * Int codes for each kind of display item; DisplayItems leaves the two negative ones, Fake and
 * Summary, out of its row-id map.
 */
package zallatia.controls.multirowlist.adapter;

public class DisplayItemType
{
    public final static int Fake = -1;
    public final static int Summary = -2;
    public final static int Section = 0;
    public final static int Data = 1;
    public final static int Button = 2;
    public final static int TextInColumnPresentation = 3;
    public final static int ProgressBarInColumnPresentation = 4;
    public final static int SortSection = 5;
    public final static int DataHeader = 6;
    public final static int OverSection = 7;
    /**
     * Length is one more than OverSection, the highest of the codes from zero up.
     */
    public final static int Length = 8;
    public final static int HierarchicalItems = 1000;
}
