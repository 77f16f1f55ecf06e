/*
 * Extends PhotoChoiceButton to work on an ImageCollectionCell. setSelectedImageCollectionCell
 * pulls the cell's photo collection and flags, picks a selection callback with or without the age
 * check, configures the review dialog and opens it. A selected photo must pass the age check and
 * the size limit. An accepted photo is named with a translated prefix, the next free number and
 * its file type, then added with a sequence after the live items. Deleted items are skipped in
 * every count, and each non-null selection ends by notifying _afterPhotoSelected with null and 0.
 */
package zallatia.controls.table;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import zallatia.common.Date;
import zallatia.common.controller.photo.OnSelectedPhoto;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.binaryedit.IBinaryFileCollection;
import zallatia.controls.photochoice.PhotoChoiceButton;
import zallatia.controls.photochoice.PhotoSourceChoiceDialogWithPhotoReview;
import zallatia.controls.table.cell.ImageCollectionCell;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FakePhotoChoiceButton extends PhotoChoiceButton {

    /**
     * Translated prefix used as the base name for new photos.
     */
    private static final String FilenamePattern = Dictionary.getInstance().translate("d51b52a6-770a-4b65-b85a-a254b2e871f4", "Zdjęcie", ContextType.Bussiness);
    private static final String CannotOpenFileError = Dictionary.getInstance().translate("c88c9322-1e20-4c3e-8708-267386ed5337", "Nie udało się otworzyć zdjęcia.", ContextType.UserMessage);
    private static final String MaximumFileErrorFront = Dictionary.getInstance().translate("66d15b10-e98f-4bc4-827a-5b098508ade0", "Nie można dodać pliku większego niż ", ContextType.UserMessage);
    private static final String MaximumFileErrorBack = Dictionary.getInstance().translate("654a78cb-e4a7-42e8-81c4-bc9b7fb9602b", "Rozmiar dodawanego pliku to ", ContextType.UserMessage);
    private static final String PhotoIsTooOld = Dictionary.getInstance().translate("70532b1a-dec8-4b20-a2b1-f62aff8b1614", "Nie możesz dodać wybranego zdjęcia, gdyż straciło ono swoją ważność! Operacja anulowana.", ContextType.UserMessage);
    private static final String KBTranslate = Dictionary.getInstance().translate("8deb295a-eed2-42de-a869-5b7e08c471c9", "kB.", ContextType.UserMessage);

    /**
     * A null limit date disables the age check, and a null maximum size disables the size check.
     */
    private final Date _photoLimitDate;
    private final Integer _maximumFileSize;

    private OnSelectedPhoto _afterPhotoSelected;
    private DialogInterface.OnDismissListener _onDismissListenerExternal;
    private IBinaryFileCollection _photoCollection;
    private ImageCollectionCell _imageCollectionCell;

    /**
     * The two callbacks differ only in whether the age check applies; binary columns get the one
     * without it.
     */
    private final OnSelectedPhoto _photoSelectedValueWithDateCheck = new OnSelectedPhoto() {
        @Override
        public void selectedPhoto(PhotoFile photoFile, int action) throws Exception {
            handlePhotoSelectedValue(photoFile, true);
        }
    };
    private final OnSelectedPhoto _photoSelectedValueWithoutDateCheck = new OnSelectedPhoto() {
        @Override
        public void selectedPhoto(PhotoFile photoFile, int action) throws Exception {
            handlePhotoSelectedValue(photoFile, false);
        }
    };

    /**
     * Stores the age and size limits consulted later by handlePhotoSelectedValue.
     */
    public FakePhotoChoiceButton(Context context, File directory, boolean dialogWithPhotoReview, boolean singlePhoto, Date photoLimitDate, Integer maximumFileSize, boolean showHistoryPhotoButton) {
        super(context, null, 0, directory, dialogWithPhotoReview, singlePhoto, true, showHistoryPhotoButton);
        _photoLimitDate = photoLimitDate;
        _maximumFileSize = maximumFileSize;
    }

    public void setAfterPhotoSelected(OnSelectedPhoto afterPhotoSelected) {
        _afterPhotoSelected = afterPhotoSelected;
    }

    /**
     * Only forwarded to the review dialog inside setSelectedImageCollectionCell, so it must be set
     * before that call.
     */
    public void setOnDismissListenerExternal(DialogInterface.OnDismissListener onDismissListenerExternal) {
        _onDismissListenerExternal = onDismissListenerExternal;
    }

    /**
     * A null cell only drops the collection. Otherwise the dialog opens when the cell is editable,
     * or when it is read-only but still holds at least one live photo, so an empty read-only cell
     * does not open it.
     */
    public void setSelectedImageCollectionCell(ImageCollectionCell imageCollectionCell) throws Exception {
        this._imageCollectionCell = imageCollectionCell;
        if (_imageCollectionCell != null) {
            _photoCollection = _imageCollectionCell.getPhotoCollection();
            canAddFile(_imageCollectionCell.isCanAddFile());
            if (_imageCollectionCell.isBinaryColumn()) {
                setOnSelectedPhoto(_photoSelectedValueWithoutDateCheck);
                setOnlyTakePhotoActionAvailable(false);
            } else {
                setOnSelectedPhoto(_photoSelectedValueWithDateCheck);
                setOnlyTakePhotoActionAvailable(_imageCollectionCell.isOnlyNewPhotoCanBeTaken());
            }

            PhotoSourceChoiceDialogWithPhotoReview dialog = (PhotoSourceChoiceDialogWithPhotoReview)_dialog;
            if (dialog != null) {
                boolean readOnly = _imageCollectionCell.isReadOnly();
                dialog.setReadOnly(readOnly);
                dialog.setPhotoCollection(_photoCollection);
                dialog.setOnDismissListenerExternal(_onDismissListenerExternal);
                if (!readOnly || getCollectionSize() > 0)
                    handleClick(_imageCollectionCell);
            }
        } else {
            _photoCollection = null;
        }
    }

    /**
     * Null files are ignored; the sequence and number are computed before the new file is created,
     * so both reflect only the existing live items.
     */
    private void addPhoto(PhotoFile photoFile) throws Exception {
        if (photoFile != null) {
            String fileType = photoFile.getFileType();
            Integer sequence = findNextSequence();
            Integer nextNumberOfPhoto = findNextPhotoNumber();
            String photoName = getFileName(nextNumberOfPhoto, fileType);
            String filePath = photoFile.getFileName();
            _photoCollection.createNewBinaryFile(photoFile, photoName, filePath, sequence);
        }
    }

    /**
     * For each live item only the last digit run in its name counts, and the result is the maximum
     * plus one. Example: names ending in 3 and 7 give 8. A null collection returns 0, an empty one
     * returns 1, and a digit run beyond int range makes Integer.valueOf throw.
     */
    private int findNextPhotoNumber() {
        int result = 0;
        if (_photoCollection != null) {
            Pattern numberPattern = Pattern.compile( "[0-9]{1,}" );
            List<? extends IBinaryFile> collection = _photoCollection.getCollection();
            for (IBinaryFile item : collection) {
                if (!item.isDeleted()) {
                    String name = item.getName();
                    String foundMaxNumber = null;
                    Matcher matcher = numberPattern.matcher(name);
                    while (matcher.find()) {
                        foundMaxNumber = matcher.group();
                    }
                    if (foundMaxNumber != null) {
                        Integer itemNumber = Integer.valueOf(foundMaxNumber);
                        result = Math.max(result, itemNumber);
                    }
                }
            }
            ++result;
        }
        return result;
    }

    /**
     * Counts the live items plus one. Example: two live items and one deleted item give 3; a null
     * collection gives 1.
     */
    private int findNextSequence() {
        int result = 1;
        if (_photoCollection != null) {
            List<? extends IBinaryFile> collection = _photoCollection.getCollection();
            for (IBinaryFile item : collection) {
                if (!item.isDeleted())
                    ++result;
            }
        }
        return result;
    }

    /**
     * Counts non-deleted items; returns 0 when no collection is set.
     */
    private int getCollectionSize() {
        int result = 0;
        if (_photoCollection != null) {
            List<? extends IBinaryFile> collection = _photoCollection.getCollection();
            for (IBinaryFile item : collection) {
                if (!item.isDeleted())
                    ++result;
            }
        }
        return result;
    }

    /**
     * Example: number 4 with file type .jpg gives the prefix, a space and 4.jpg. The type is
     * appended directly, so any dot must already be part of it.
     */
    private String getFileName(Integer nextNumberOfPhoto, String fileType) {
        StringBuilder stringBuilder = new StringBuilder(FilenamePattern);
        stringBuilder.append(' ');
        stringBuilder.append(nextNumberOfPhoto);
        stringBuilder.append(fileType);
        String result = stringBuilder.toString();
        return result;
    }

    /**
     * A null file only shows a toast and skips the after-callback. A photo is rejected as too old
     * when it has a thumbnail, the check is requested, a limit date is set and its modification
     * date is earlier than the limit.
     */
    private void handlePhotoSelectedValue(PhotoFile photoFile, boolean shouldControlDate) throws Exception {
        if (photoFile == null) {
            Toast.makeText(getContext().getApplicationContext(), CannotOpenFileError, Toast.LENGTH_SHORT).show();
        } else {
            Date photoCreationDate = photoFile.getLastModificationDate();
            if (!(photoFile.getThumbnail() != null && shouldControlDate && (_photoLimitDate == null || photoCreationDate.compareTo(_photoLimitDate) < 0) && _photoLimitDate != null)) {
                long photoFileSize = photoFile.getFileSize();
                // The size is floored to kilobytes. Example: 2048000 bytes gives 2000 kB, which a
                // limit of 2000 rejects because the comparison is inclusive.
                long inKB = photoFileSize / 1024;
                if (_maximumFileSize != null && inKB >= _maximumFileSize) {
                    String errorMsg = MaximumFileErrorFront + String.valueOf(_maximumFileSize) + KBTranslate + '\n' + MaximumFileErrorBack + inKB + KBTranslate;
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                } else {
                    addPhoto(photoFile);
                    PhotoSourceChoiceDialogWithPhotoReview dialog = (PhotoSourceChoiceDialogWithPhotoReview)_dialog;
                    if (dialog != null) {
                        dialog.refreshContent();
                    }
                }
            } else {
                Toast.makeText(getContext(), PhotoIsTooOld, Toast.LENGTH_LONG).show();
            }
            // Fires for every non-null file, whether it was accepted or rejected.
            if (_afterPhotoSelected != null)
                _afterPhotoSelected.selectedPhoto(null, 0);
        }
    }
}
