/*
 * Drives the full multi-row list control on top of the shared multi-row list base mediator. It
 * adds list-specific actions (order mode, data source, filter map, sort criteria) and extra
 * attributes for action buttons, styles, scanning and print mode. It also handles two control
 * events. A tap on an image column passes the selected row's image collection to the application's
 * showImage, and the control's save button forwards a Save event to the component. The data
 * source, filters and sort criteria are read from fields of the ListProperties entity in the
 * action's entity data. Settings from the injected control properties are applied before the base
 * initialization runs.
 */
package neon.core.component.componentmediator;

import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.IMultimediaVisibilityContextElementIdProvider;
import zallatia.common.SortCriteria;
import zallatia.common.component.Action;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IBinaryFile;
import zallatia.common.layout.LayoutData;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.columns.ImageColumn;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.List;
import java.util.Map;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityType;

public class ComponentMultiRowListMediator extends ComponentMultiRowListBaseMediator {
    /**
     * Optional; when null, image collections are requested with a null multimedia visibility
     * context element id.
     */
    private final IMultimediaVisibilityContextElementIdProvider _multimediaVisibilityContextElementIdProvider;
    /**
     * App-wide control settings; week-number display and the quick-search item threshold are read
     * from it during initialize.
     */
    private final IControlProperties _controlProperties;

    public ComponentMultiRowListMediator(IMultimediaVisibilityContextElementIdProvider multimediaVisibilityContextElementIdProvider, IControlProperties controlProperties) {
        _multimediaVisibilityContextElementIdProvider = multimediaVisibilityContextElementIdProvider;
        _controlProperties = controlProperties;
    }

    @Override
    public void doAction(Action action, EntityData entityData) throws Exception {
        MultiRowList control = getControl();

        // Four list actions are handled here, and every other action type falls through to the
        // base mediator's doAction.
        switch (ActionType.getType(action.getActionTypeId())) {
            case OpenOrderMode: control.openOrderMode(); break;
            case SetDataSource: setDataSource(entityData); break;
            case SetFiltersMap: setFiltersMap(entityData); break;
            case SetSortCriteria: setSortCriteria(entityData); break;
            default:
                super.doAction(action, entityData);
        }
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {

        final MultiRowList control = getControl();

        // These two settings are applied before super.initialize, so they are already in place
        // when the base setup runs.
        control.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());
        control.setMinItemCount(_controlProperties.getMinItemCountForQuickSearchDisplay());
        super.initialize(controlContainer, layoutData);

        // Opening images requires, in order: a business binary provider on the control, an
        // ImageColumn stored as the tag of the tapped view's parent, an object mapping on that
        // column, and at least one selected row. If any of these is missing, the tap does nothing.
        control.setOnImageColumnClicked(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                try {
                    IBinaryService businessBinaryProvider = control.getBusinessBinaryDataProvider();
                    if (businessBinaryProvider != null) {
                        View parentView = (View) view.getParent();
                        ImageColumn columnInfo = (ImageColumn) parentView.getTag();
                        if (columnInfo != null) {
                            String valueEntityElementMapping = columnInfo.getBusinessElementObjectMapping();
                            if (valueEntityElementMapping != null) {
                                IDataSource dataSource = control.getDataSource();
                                // Only the first selected row is used; its value under the
                                // column's object mapping gives the value element id for the image
                                // lookup.
                                List<DataRow> selectedItems = dataSource.getSelectedItems();
                                if (selectedItems != null && !selectedItems.isEmpty()) {
                                    DataRow dataRow = selectedItems.get(0);
                                    Integer valueEntityElementId = dataRow.getValueAsInt(valueEntityElementMapping);

                                    Integer entityId = columnInfo.getBusinessElementType();
                                    Integer entityElementId = columnInfo.getBusinessElementId();
                                    Integer valueEntityId = columnInfo.getBusinessElementObject();
                                    Integer multimediaVisibilityContextElementId;

                                    // The visibility context id is derived from the container
                                    // component's current data when a provider was injected, and
                                    // is null otherwise.
                                    if (_multimediaVisibilityContextElementIdProvider != null) {
                                        // get current selected container data
                                        EntityData entityData = getComponent().getContainerComponentStaticData();

                                        multimediaVisibilityContextElementId =
                                                _multimediaVisibilityContextElementIdProvider.getMultimediaVisibilityContextElementId(entityData);
                                    } else {
                                        multimediaVisibilityContextElementId = null;
                                    }

                                    // The column's business element type, id and object, together
                                    // with the row value and the context id, select the image
                                    // collection; a null or empty collection leaves the screen
                                    // unchanged.
                                    BinaryFileCollection collection = businessBinaryProvider.getCollection(entityId, entityElementId, valueEntityId, valueEntityElementId, multimediaVisibilityContextElementId);
                                    if (collection != null && collection.hasElements()) {
                                        IApplication application =  (IApplication) _activity.getApplicationContext();

                                        // showImage receives the whole collection and starts at
                                        // its first file, titled with that file's name.
                                        IBinaryFile file = collection.getFirstFile();
                                        application.showImage(_activity, collection.getCollection(), file, file.getName(), null);
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure in the chain, including a tag that is not an ImageColumn, is
                    // reported through ExceptionHandler instead of leaving the click listener.
                    ExceptionHandler.handleException(e);
                }
            }
        });

        control.setOnSaveClicked(new OnSaveClicked() {
            @Override
            public void saveClicked() throws Exception {
                passActionToComponent(ObservableActionType.Save);
            }
        });
    }

    @Override
    public void setObjectProperty(int propertyId, String value) throws Exception {
        Attribute attributeType = Attribute.getType(propertyId);
        // Unlike the simpler mediators, attributes are not first offered to setControlProperty
        // here; unmatched ones go to the base list mediator's setObjectProperty.
        MultiRowList control = (MultiRowList) _control;

        switch (attributeType) {
            case ActionButtonActivitytyMapping:
                control.setActionButtonActivityMapping(value);
                break;
            case ListStyle:
                // ListStyle must be an integer string; "2.0" would throw NumberFormatException.
                Integer listStyle = Integer.parseInt(value);
                control.setListStyle(listStyle);
                break;
            case BarCodeScannerPattern:
                control.setBarCodeScannerPattern(value);
                break;
            case GreyedOutColumnMapping:
                control.setGreyedOutMapping(value);
                break;
            case IgnoreDataSourceExtension:
                boolean ignoreDataSourceExtension = BooleanTools.getBooleanValue(value);
                control.setDatasourceExtensionIgnored(ignoreDataSourceExtension);
                break;
            case SelectFirstIfOnlyOne:
                boolean selectIfOnlyOne = BooleanTools.getBooleanValue(value);
                control.setSelectFirstItemIfOnlyOne(selectIfOnlyOne);
                break;
            case AttributeFastScrollerInList:
                boolean showFastScroller = BooleanTools.getBooleanValue(value);
                // Fast scrolling can only be switched on here: a false value leaves the control's
                // current setting untouched.
                if (showFastScroller)
                    control.setShowFastScroller(true);
                break;
            case ActionButtonIconIdMapping:
                control.setActionButtonIconMapping(value);
                break;
            case ActionButtonWidth:
                // The width is rounded to the nearest whole number before display scaling, so
                // "12.6" becomes 13 and "12.4" becomes 12.
                control.setActionButtonWidth(DisplayMeasure.getInstance().scalePixelLength(Math.round(Float.parseFloat(value))));
                break;
            case RightSideRowDrawableMapping:
                control.setRightSideRowDrawableMapping(value);
                break;
            case RowStyleMapping:
                control.setRowStyleMapping(value);
                break;
            case ShowListButtonsOnTheSectionTop:
                boolean showListButtonsOnTheSectionTop = BooleanTools.getBooleanValue(value);
                control.setShowListButtonsOnTheSectionTop(showListButtonsOnTheSectionTop);
                break;
            case ShowReorderButton:
                boolean showReoderButton = BooleanTools.getBooleanValue(value);
                control.setShowReorderButton(showReoderButton);
                break;
            case DisableLoadDataSourceInBackgound:
                // accepted, but has no effect on this control
                break;
            case HideHeaderInPrintMode:
                boolean hideHeaderInPrintMode = BooleanTools.getBooleanValue(value);
                control.setHideHeaderInPrintMode(hideHeaderInPrintMode);
                break;
            default:
                super.setObjectProperty(propertyId, value);
        }
    }

    // ** - Component SetDataSource action.
    private void setDataSource(EntityData entityData) throws Exception {
        // The data source is read from the DataSource field of the ListProperties entity; when it
        // is null, the action does nothing and the current source stays.
        Entity entity = EntityType.ListProperties.getEntity();
        EntityField entityField = new EntityField(entity, "DataSource");
        IDataSource dataSource = (IDataSource) entityData.getValue(entityField);

        if (dataSource != null) {
            MultiRowList multiRowList = getControl();
            multiRowList.setDataSource(dataSource);

            // The filter view is given the same source and the image collection data source is
            // reset with null; only after that is the list refreshed with the action's entity
            // data.
            multiRowList.getFilterView().setDataSource(dataSource);

            multiRowList.refreshImageCollectionDataSource(null);
            refresh(entityData);
        }
    }

    // ** - Component SetFiltersMap action.
    private void setFiltersMap(EntityData entityData) throws Exception {
        Entity entity = EntityType.ListProperties.getEntity();
        EntityField entityField = new EntityField(entity, "CurrentFilters");
        // The value is cast unchecked to a map of per-operation filter values, and a null value is
        // handed to the control unchanged.
        Map<String, Map<FilterOperation,FilterValue>> filterMap = (Map) entityData.getValue(entityField);

        MultiRowList multiRowList = (MultiRowList) _control;
        multiRowList.setFilterMap(filterMap);
    }

    // ** - Component SetSortCriteria action.
    private void setSortCriteria(EntityData entityData) throws Exception {
        Entity entity = EntityType.ListProperties.getEntity();
        EntityField entityField = new EntityField(entity, "SortCriteria");
        // Read from the SortCriteria field of ListProperties and handed to the control without a
        // null check.
        SortCriteria sortCriteria = (SortCriteria) entityData.getValue(entityField);

        MultiRowList multiRowList = (MultiRowList) _control;
        multiRowList.setSortCriteria(sortCriteria);
    }
}
