/*
 * Shows binary attribute values grouped by attribute, one headed Section per attribute stacked
 * vertically. refresh collects the distinct attribute ids, gathers each id's files into a
 * BinaryFileCollection, attaches any photo-history context, and builds a gallery for photo files
 * or a file list for anything else. Each section's height is its content height plus
 * SectionSettings.MinimumHeight, and the panel is sized to the sum. setShowPhotoHistory must be
 * called before refresh, because createGalleryView reads the flag while building each gallery.
 * refreshView reloads the last gallery that was built.
 */
package mobile.touch.controls;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.IPresentationBinaryBagContent;
import zallatia.common.entity.EntityElement;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Panel;
import zallatia.controls.Section;
import zallatia.controls.binaryfile.BinaryFileView;
import zallatia.controls.gallery.GalleryView;
import zallatia.controls.settings.SectionSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.entity.attribute.AttributeBinaryValue;

import neon.core.entity.PhotoHistoryContext;

public class PresentationBinaryBag extends Panel
{
    //<editor-fold desc="Private fields">
    private static final int PHOTO_FILE_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    /**
     * The gallery is taller when photo history is shown, to leave room for it.
     */
    private static final int PHOTO_GALLERY_WITH_HISTORY_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(140);
    private static final int PHOTO_GALLERY_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(90);
    private PresentationBinaryBagType _bagType = PresentationBinaryBagType.HTML;
    private Context _context;
    private EntityElement _rulesContext;
    /**
     * This is a boxed Boolean. Setting it to null makes the unboxing in createGalleryView throw
     * NullPointerException.
     */
    private Boolean _showPhotoHistory = false;
    /**
     * When refresh builds several galleries, this holds only the last one created, and that is the
     * one refreshView refreshes.
     */
    private GalleryView _galleryView;
    //</editor-fold>

    public PresentationBinaryBag(Context context)
    {
        super(context);
        this._context = context;
        this.setOrientation(Panel.VERTICAL);
    }

    //<editor-fold desc="Public methods">
    public PresentationBinaryBagType getBagType()
    {
        return this._bagType;
    }

    public void setBagType(PresentationBinaryBagType bagType)
    {
        this._bagType = bagType;
    }

    public EntityElement getRulesContext()
    {
        return this._rulesContext;
    }

    public void setRulesContext(EntityElement rulesContext)
    {
        this._rulesContext = rulesContext;
    }

    public Boolean getShowPhotoHistory()
    {
        return this._showPhotoHistory;
    }

    public void setShowPhotoHistory(Boolean showPhotoHistory)
    {
        this._showPhotoHistory = showPhotoHistory;
    }

    /**
     * Every element of data must be an AttributeBinaryValue, or the casts throw
     * ClassCastException, and photoHistoryContext must be non-null. Existing sections are not
     * removed, so each call appends new sections.
     */
    public void refresh(@NonNull List<IBinaryFile> data, Map<Integer, PhotoHistoryContext> photoHistoryContext) throws Exception
    {
        // A HashSet removes duplicate ids. Sections therefore follow the set's iteration order,
        // not the order of the input list.
        Set<Integer> attributes = new HashSet<>();
        int totalControlHeight = 0;

        for (IBinaryFile file : data)
        {
            Integer attributeId = ((AttributeBinaryValue) file).getAttributeId();
            attributes.add(attributeId);
        }

        for (Integer attributeId : attributes)
        {
            BinaryFileType fileType = BinaryFileType.Unknown;
            String attributeName = "";
            BinaryFileCollection binaryFileCollection = new BinaryFileCollection();

            for (IBinaryFile file : data)
            {
                Integer dataAttributeId = ((AttributeBinaryValue) file).getAttributeId();

                // equals compares the Integer values. Using == could fail for ids outside the
                // small-integer cache.
                if (attributeId.equals(dataAttributeId))
                {
                    binaryFileCollection.add(file);
                    // The name and type come from the last matching file. If one attribute's files
                    // differ in type, the last file decides which view is built.
                    attributeName = ((AttributeBinaryValue) file).getAttributeName();
                    fileType = file.getBinaryFileType();
                }
            }

            // An attribute with no map entry gets a collection without photo context.
            PhotoHistoryContext context = photoHistoryContext.get(attributeId);

            if (context != null)
            {
                binaryFileCollection.setPhotoContext(context);
            }

            IPresentationBinaryBagContent contentView;

            // Only Photo gets a gallery. Every other type, including Unknown, is shown as a
            // BinaryFileView over the plain file list.
            switch (fileType)
            {
                case Photo:
                    contentView = this.createGalleryView(binaryFileCollection);
                    break;
                default:
                    contentView = this.createBinaryFileView(binaryFileCollection.getCollection());
            }

            // For example, a gallery with history gets a section height of
            // PHOTO_GALLERY_WITH_HISTORY_HEIGHT plus MinimumHeight, if getContentHeight reports
            // the height set in its layout params.
            int sectionHeight = contentView.getContentHeight() + SectionSettings.MinimumHeight;
            Section section = this.createSection(attributeName, (View)contentView, sectionHeight);

            this.addView(section);

            this.setBackgroundColor(Color.GRAY);

            totalControlHeight += sectionHeight;
        }

        // The panel height is fixed to the sum of the section heights plus 1. Two sections of 100
        // and 150 give 251. Empty data gives a height of 1.
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalControlHeight + 1));
    }

    public void refreshView()
    {
        if (this._galleryView != null)
        {
            this._galleryView.refresh();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Private methods">
    @NonNull
    private BinaryFileView createBinaryFileView(@NonNull List<IBinaryFile> binaryFiles)
    {
        BinaryFileView fileView = new BinaryFileView(this._context, false);
        fileView.setDataSource(binaryFiles);

        return fileView;
    }

    @NonNull
    private GalleryView createGalleryView(@NonNull BinaryFileCollection binaryFileCollection)
    {
        // This is PHOTO_GALLERY_HEIGHT, or PHOTO_GALLERY_WITH_HISTORY_HEIGHT when history is on.
        // The same flag then turns on history display and its click handling below.
        int height = PHOTO_GALLERY_HEIGHT;

        if (this._showPhotoHistory)
        {
            height = PHOTO_GALLERY_WITH_HISTORY_HEIGHT;
        }

        this._galleryView = new GalleryView(this._context);
        this._galleryView.setBackgroundColor(CustomColor.PRESENTATION_BINARY_BAG_BACKGROUND_COLOR);
        this._galleryView.setImageData(binaryFileCollection);
        this._galleryView.setPadding(PHOTO_FILE_PADDING, PHOTO_FILE_PADDING, PHOTO_FILE_PADDING, PHOTO_FILE_PADDING);
        this._galleryView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        if (this._showPhotoHistory)
        {
            this._galleryView.setPhotoHistoryVisibility(true);
            this._galleryView.setPhotoHistoryClickListener();
        }

        return this._galleryView;
    }

    @NonNull
    private Section createSection(@NonNull String attributeName, @NonNull View contentView, int sectionHeight)
    {
        Section section = new Section(this._context);
        section.setHeaderStyle(BackgroundStyle.HeaderBright);
        section.setHeaderText(attributeName);
        section.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sectionHeight));
        section.getContentLayout().addView(contentView);

        return section;
    }
    //</editor-fold>
}
