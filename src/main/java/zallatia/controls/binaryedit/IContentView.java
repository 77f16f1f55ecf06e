package zallatia.controls.binaryedit;

import android.content.Context;

import zallatia.common.files.IContentItem;

import java.util.List;

public interface IContentView {
    /**
     * Przebudowuje kontent dla wybranego widoku
     * @return Liczba elementów dodanych do widoku.
     */
    int rebuildContentPanel(Context context, List<? extends IContentItem> collection);

    void setReadOnly(boolean readOnly);

    /**
     * The signature matches View.setVisibility, so a View subclass satisfies this method.
     */
    void setVisibility(int visibility);
}
