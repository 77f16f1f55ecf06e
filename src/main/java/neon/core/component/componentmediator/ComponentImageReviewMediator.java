/*
 * Drives an ImageReview control that pages through the image files of an Images entity. On each
 * static-data refresh the first Images element of the entity data is copied into a local list. The
 * file whose id matches the requested image id becomes current, or the first file if none matches,
 * and that file is shown. Horizontal swipes move the current index one step within the list's
 * bounds and show the new file. A finished download redraws the current file, and every display
 * rebuilds the container window title with a position prefix when there is more than one image.
 */
package neon.core.component.componentmediator;

import android.support.annotation.NonNull;
import android.widget.ImageView.ScaleType;

import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.controller.sweep.OnHorizontalMovement;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.IBinaryFile;
import zallatia.common.layout.LayoutData;
import zallatia.controls.binarydatadownload.OnFileDownloaded;
import zallatia.controls.imagereview.ImageReview;

import java.util.ArrayList;
import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.entity.EntityType;
import neon.core.entity.Images;

public class ComponentImageReviewMediator extends NeoNComponentObjectMediator
{
    /**
     * Translated connector word (fallback "z") placed between the current position and the total
     * count in the window title.
     */
    private static final String FromText = Dictionary.getInstance().translate("e577d60b-3f9d-413c-8746-d8ce28d768f3", "z", ContextType.UserMessage);

	/**
	 * Local copy of the loaded files, cleared and refilled on each refresh; swipes and showImage
	 * index into it.
	 */
	private final List<IBinaryFile> _imageCollection;

	/**
	 * Index into _imageCollection of the file being shown. It is -1 while no file is loaded.
	 * A load that finds no file matching the requested image id starts at the first file.
	 */
	private int _currentIndex;

	/**
	 * Collection name written after any position prefix in the window title; it is empty until a
	 * collection is loaded and keeps the last name when a refresh brings no collection.
	 */
	private String _titleText;

	public ComponentImageReviewMediator()
	{
		_imageCollection = new ArrayList<IBinaryFile>();
		_currentIndex = -1;
		_titleText = "";
	}

	/**
	 * Only the base class's common actions are handled; the switch has just a default branch, so
	 * any other action type throws.
	 */
	@Override
	public void doAction(Action action, EntityData data) throws Exception
	{
		if (!doCommonAction(action, data))
		{
			ActionType actionType = ActionType.getType(action.getActionTypeId());

			switch (actionType)
			{
				default:
					throw new Exception(Dictionary.getInstance().translate("01390bd8-34c4-4dd7-8790-0c5d0c7f1cb5", "Podana akcja nie jest obsługiwana.", ContextType.Error));
			}
		}
	}

	@Override
	public Object getObject()
	{
		return _control;
	}

	@Override
	public void setObject(Object value)
	{
		_control = (ImageReview) value;
	}

	/**
	 * getControl must already return the ImageReview, so setObject has to run before this; the
	 * swipe and download listeners are attached after layout.
	 */
	@Override
	public void initialize(IControlContainer controlContainer,LayoutData layoutData) throws Exception
    {
        initialize();
        setLayoutProperties(controlContainer, layoutData);

        ImageReview imageReview = getControl();

        imageReview.setOnHorizontalMovement(_horizontalMovement);
        imageReview.setOnFileDownloaded(_onFileDownloaded);
    }

    /**
     * The base setControlProperty is tried first, and only ScaleType is handled here. A null value
     * for any attribute the base did not take is accepted without change. A non-null value for any
     * other attribute throws a LibraryException.
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws LibraryException
    {
        Attribute attribute = Attribute.getType(attributeId);

        boolean isAttributeSet = setControlProperty(attribute, value);

        if (!isAttributeSet)
        {
            isAttributeSet = true;

            ImageReview imageReview = getControl();

            if (value != null)
            {
                switch (attribute)
                {
                    case ScaleType:
                        // A non-numeric value throws NumberFormatException.
                        int scalingValue = Integer.parseInt(value);

                        ScaleType scaleType = getScaleType(scalingValue);

                        imageReview.setScaleType(scaleType);
                        break;      
                    default:
                        isAttributeSet = false;
                }
            }

            if (!isAttributeSet)
            {
                throw new LibraryException(Dictionary.getInstance().translate("b67ab0ef-5346-4bd0-bb08-d5a408a19647", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    /**
     * A left swipe advances to the next file, and size holds the last valid index. With 3 files at
     * index 2 the check 2 < 2 fails, so nothing changes; with an empty list both values are -1 and
     * nothing is shown.
     */
    protected void handleLeftMovement() throws Exception
	{
		int size = _imageCollection.size() - 1;

		if (_currentIndex < size)
		{
			++_currentIndex;

			showImage();
		}
	}

	/**
	 * A right swipe steps back; at index 0, or -1 when nothing is loaded, it does nothing.
	 */
	protected void handleRightMovement() throws Exception
	{
		if (_currentIndex > 0)
		{
			--_currentIndex;

			showImage();
		}
	}

	@Override
	protected void refreshStaticData(EntityData data) throws Exception
	{
		// The base refresh runs first; rebuilding the collection then shows an image and rewrites
		// the title.
		super.refreshStaticData(data);

		Images images = getImageCollection(data);

		initializeImageCollection(images);
	}

    private ImageReview getControl()
    {
        return (ImageReview) _control;
    }

    /**
     * Returns the first Images element in the data, or null when the data is null or its Images
     * list is missing or empty.
     */
    private Images getImageCollection(EntityData componentData)
	{
		Images result = null;

        if (componentData != null)
        {
            Entity imagesEntity = EntityType.Images.getEntity();

            List<IEntityElement> imageCollection = componentData.getEntityElementList(imagesEntity);

            if (imageCollection != null && !imageCollection.isEmpty())
            {
                result = (Images) imageCollection.get(0);
            }
        }
		return result;
	}

    /**
     * 1 maps to CENTER_CROP and 2 to FIT_CENTER; every other value, including 0, falls back to
     * CENTER.
     */
    private ScaleType getScaleType(int value)
    {
        ScaleType scaleType = ScaleType.CENTER;

        switch (value)
        {
            case 1:
                scaleType = ScaleType.CENTER_CROP;
                break;
            case 2:
                scaleType = ScaleType.FIT_CENTER;
                break;
        }
        return scaleType;
    }

	private void initializeImageCollection(Images imageCollection) throws Exception
	{
		// The reset comes first so that a null collection leaves an empty list with no current
		// index and nothing shown.
		_imageCollection.clear();
		_currentIndex = -1;

		if (imageCollection != null)
		{
			String collectionName = imageCollection.getName();

			setWindowText(collectionName);

			int currentImageId = imageCollection.getImageId();

			List<IBinaryFile> collection = imageCollection.getImageCollection();
			int size = collection.size();

			// When several files share the requested id, the last one wins: ids [4, 7, 7] with id
			// 7 give index 2.
			for (int i = 0; i< size; ++i)
			{
				IBinaryFile item = collection.get(i);

				Integer id = item.getBinaryFileId();

				if (id.equals(currentImageId))
				{
					_currentIndex = i;
				}

				_imageCollection.add(item);
			}
		}

		if (_currentIndex < 0 && !_imageCollection.isEmpty())
		{
			_currentIndex = 0;
		}

		// showImage indexes the list directly, so it runs only when a current index exists.
		if (_currentIndex >= 0)
		{
			showImage();
		}
	}

	private void setWindowText(String titleText)
	{
		_titleText = titleText;
	}

	/**
	 * Needs a valid _currentIndex; it is called on load, after each swipe and after each download.
	 */
	private void showImage() throws Exception
	{
		IBinaryFile image = _imageCollection.get(_currentIndex);

		ImageReview imageReview = getControl();

		imageReview.showFile(image);

		updateWindowTitle();
	}

	/**
	 * With 5 files, index 1 and name "Trip" this builds "( 2 z 5 ) Trip"; with one file only
	 * "Trip" is shown.
	 */
	private void updateWindowTitle() throws Exception
	{
		StringBuilder builder = new StringBuilder();

		int size = _imageCollection.size();

		if (size > 1)
		{
			int currentNumber = _currentIndex + 1;

			builder.append("( ");
			builder.append(currentNumber);
			builder.append(' ');
			builder.append(FromText);
			builder.append(' ');
			builder.append(size);
			builder.append(" ) ");
		}

		builder.append(_titleText);

        String titleText = builder.toString();

        IContainerWindow containerWindow = getComponent().getContainer().getContainerWindow();

        containerWindow.setWindowTitle(titleText);
	}

    private OnHorizontalMovement _horizontalMovement = new OnHorizontalMovement()
    {
        @Override
        public void onMovementLeft() throws Exception
        {
            handleLeftMovement();
        }

        @Override
        public void onMovementRight() throws Exception
        {
            handleRightMovement();
        }
    };

    /**
     * Redraws the file at _currentIndex; the listener cannot throw, so exceptions go to
     * ExceptionHandler.
     */
    private final OnFileDownloaded _onFileDownloaded = new OnFileDownloaded()
    {
        @Override
        public void fileDownloaded(@NonNull IBinaryFile binaryFile)
        {
            try
            {
                showImage();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    };
}
