/*
 * Fills image cells of a calendar list and overlays a status marker on the main event icon. For
 * each row, the image id is read from the column, resolved to a bitmap through the binary data
 * provider, and passed to the cell's image view. When the column is the big-icon column, the row's
 * "Completed" value picks which of three bitmaps, decoded from resources at construction, is
 * merged into the icon's bottom-right corner.
 */
package zallatia.controls.calendar.views.displayviews.list;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import zallatia.common.IColumnInfo;
import zallatia.common.bitmap.BitmapMerge;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.ImageView;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.data.DataRow;

public class CalendarAdapter extends DataTableAdapter {

    public final static String HeaderColumnMapping = "Header";
    public final static String IconColumnMapping = "CalendarBigIconId";
    private static final String StatusMapping="Completed";
    private static final int StatusDone=1;
    private static final int StatusRejected=2;
    private static final int StatusInProgress=3;
    private Bitmap IconDone;
    private Bitmap IconRejected;
    private Bitmap IconInProgress;

    /**
     * Icons are decoded right after the base constructor, so any later row rendering can rely on
     * the three status bitmaps being set.
     */
    public CalendarAdapter(AdapterParameters parameters) throws Exception {
        super(parameters);
        initializeIcons();
    }

    @Override
    protected boolean fillImageColumnData(DataRow dataRow, View cellView, IColumnInfo dataColumnMapping, String valueKey) throws Exception {
        // Each image cell is expected to be a Panel whose first child is the ImageView; any other
        // layout fails with a ClassCastException.
        Panel panelView = (Panel) cellView;
        ImageView imageView = (ImageView) panelView.getChildAt(0);

        boolean imageVisible = false;
        Integer binaryDataId = dataRow.getValueAsInt(valueKey);
        if (binaryDataId != null) {
            Bitmap bitmap = _parameters.binaryDataProvider.getBitmap(binaryDataId);
            // Only the big-icon column gets a status overlay; other image columns show the
            // provider's bitmap unchanged.
            if (valueKey.equals(IconColumnMapping)){
                bitmap=getImageByStatus(bitmap, dataRow);
            }
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        else
            imageView.setImageBitmap(null);

        if (binaryDataId != null)
            imageVisible = true;

        // True only when the row has an image id, whether or not the provider returned a bitmap.
        return imageVisible;
    }

    private Bitmap getIconDone(Bitmap srcBitmap){
        Bitmap destBitmap=IconDone;
        Bitmap mergedBitmap= BitmapMerge.merge(srcBitmap, destBitmap, BitmapMerge.Align.BottomRight);
        return mergedBitmap;
    }
    private Bitmap getIconInProgress(Bitmap srcBitmap){
        Bitmap destBitmap=IconInProgress;
        Bitmap mergedBitmap= BitmapMerge.merge(srcBitmap, destBitmap, BitmapMerge.Align.BottomRight);
        return mergedBitmap;
    }
    private Bitmap getIconRejected(Bitmap srcBitmap){
        Bitmap destBitmap=IconRejected;
        Bitmap mergedBitmap= BitmapMerge.merge(srcBitmap, destBitmap, BitmapMerge.Align.BottomRight);
        return mergedBitmap;
    }

    // Overlays the status icon in the bottom-right corner of the event icon.
    private Bitmap getImageByStatus(Bitmap srcBitmap, DataRow dataRow){
        Bitmap mergedBitmap=srcBitmap;
        int valueData=getStatusId(dataRow);
        // Status 1, 2 and 3 pick done, rejected and in-progress; for example Completed=3 merges
        // the in-progress icon. Any other value, including the fallback 0, returns the source
        // bitmap unchanged.
        switch (valueData){
            case StatusDone:
                mergedBitmap=getIconDone(srcBitmap);
                break;
            case StatusInProgress:
                mergedBitmap=getIconInProgress(srcBitmap);
                break;
            case StatusRejected:
                mergedBitmap=getIconRejected(srcBitmap);
                break;
        }
        return mergedBitmap;
    }

    private int getStatusId(DataRow dataRow){
        int valueData=0;
        try{
            // A null value throws NullPointerException on unboxing to int, which is caught like
            // any other read error.
            valueData=dataRow.getValueAsInt(StatusMapping);
        }
        catch (Exception ex){
            ExceptionHandler.logException(ex, "Brak statusu dla zdarzenia kalendarza.");
        }
        // Returns 0 after a failed read, which matches no status case.
        return valueData;
    }

    private void initializeIcons(){
        Resources res = _parameters.context.getResources();
        if (IconDone==null)
            this.IconDone= BitmapFactory.decodeResource(res, R.drawable.check_green);
        if (IconRejected==null)
            this.IconRejected= BitmapFactory.decodeResource(res, R.drawable.rejected_red);
        if (IconInProgress==null)
            this.IconInProgress= BitmapFactory.decodeResource(res, R.drawable.in_progress);
    }

}
