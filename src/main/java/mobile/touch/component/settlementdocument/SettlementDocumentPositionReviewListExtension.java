/*
 * Drives a multi-row list that reviews the lines of a settlement document. The constructor finds
 * the document in the container component's static data and reads its detail level, which later
 * picks the list header text and the action button icon. A row click copies the matching document
 * line into this component's static data. An action button click adds to the passed data either
 * the settled document, with its definition id, or the product catalog entry, so a detail card can
 * show it. Rows are matched to lines through their EntityId and EntityElementId columns.
 */
package mobile.touch.component.settlementdocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.domain.entity.product.ProductCatalogEntry;

import neon.core.component.ObservableActionType;

public class SettlementDocumentPositionReviewListExtension extends BaseComponentCustomExtension
{
  /***************************************************************************************************
   *                                           Fields
   **************************************************************************************************/
  private static final int DocumentCardIconId = 1632;  
  /**
   * Column with the settled element's id; paired with EntityId to find a document line.
   */
  private static final String EntityElementIdColumnMapping = "EntityElementId";
  /**
   * Column with the settled entity type id; the Document type's value selects a document lookup on
   * action button click.
   */
  private static final String EntityIdColumnMapping = "EntityId";
  /**
   * Icon for the action button unless the detail level is Document.
   */
  private static final int ProductCardIconId = 76;
  
  /**
   * Action type that sends afterProcessComponentData into the detail card setup.
   */
  private static final int ActionButtonClickActionId = 
    ObservableActionType.ActionButtonClick.getValue();
  /**
   * Action type whose presence in beforeOnActionsDone copies the selected line to static data.
   */
  private static final int ClickActionId = ObservableActionType.Click.getValue();
  
  /**
   * Holds the SettlementDocument entity; findDocumentEntity tries it only when the Document entity
   * has no first element.
   */
  private static final Entity DocumentDocumentEntity = EntityType.SettlementDocument.getEntity();  
  /**
   * Header text for the Document detail level, translated through the dictionary once, when the
   * class loads.
   */
  private static final String SettledDocuments = 
    Dictionary.getInstance().translate
      ( "fe77fd4d-d8ee-4ee6-ae3e-3ff8708c6b0b", 
        "Rozliczone dokumenty", 
        ContextType.UserMessage);
  /**
   * Header text for the DocumentAndProduct detail level, translated the same way.
   */
  private static final String SettledProducts = 
    Dictionary.getInstance().translate
      ( "e1bc5b3a-96b6-4532-a5db-1b508389f248", 
        "Rozliczone produkty", 
        ContextType.UserMessage);

  /**
   * Holds the Document entity; findDocumentEntity tries it first.
   */
  private static final Entity SettlementDocumentDocumentEntity = EntityType.Document.getEntity();
  
  /**
   * Filled lazily by setupControl, which afterInitialization and afterObjectPropertiesSet both
   * call, so either may run first.
   */
  private MultiRowList _control;
  /**
   * Found once in the constructor; every line lookup walks its lines.
   */
  private SettlementDocument _document;
  /**
   * Read in the constructor from the document's definition; chooses the header text and the button
   * icon.
   */
  private DocumentDetailLevel _documentDetailLevel;  
  
  /***************************************************************************************************
   *                                          Methods
   **************************************************************************************************/
  public SettlementDocumentPositionReviewListExtension(IComponent component) 
    throws LibraryException
  {
    super(component);
    
    // Order matters: the detail level is read from the document that findDocumentEntity sets. The
    // container component's static data must already hold that document at construction.
    findDocumentEntity();
    setupDocumentDetailLevel();
  }

  @Override
  public void afterAction( EntityData data, 
                           int actionId) 
    throws Exception
  {
  }

  @Override
  public void afterInitialization() 
    throws Exception
  {
    setupControl();
    // Needs _control and _documentDetailLevel, both set by this point.
    setupListHeaderText();
  }

  @Override
  public void afterInitializeChildren() 
    throws Exception
  {
  }

  @Override
  public void afterObjectPropertiesSet() 
    throws Exception
  {
    setupControl();
    
    // Example: detail level Document gives icon 1632; DocumentAndProduct or any other level gives
    // 76.
    int binaryDataId = 
      this._documentDetailLevel == DocumentDetailLevel.Document
        ? DocumentCardIconId 
        : ProductCardIconId;

    this._control.setActionButtonBinaryDataId(binaryDataId);
  }

  @Override
  public EntityData afterProcessComponentData( Action action, 
                                               EntityData componentData) 
    throws Exception
  {
    // Only an action button click adds detail card data. The method returns null in all cases, and
    // componentData is changed in place.
    if (action.getActionTypeId() == ActionButtonClickActionId)
    {
      setupComponentDataForDetailCard(componentData);
    }
    
    return null;
  }

  @Override
  public void beforeAction( EntityData data, 
                            Action action) 
    throws Exception
  {
  }

  @Override
  public void beforeOnActionsDone(List<Integer> actionTypeIds) 
    throws Exception
  {
    // A Click among the finished action types copies the selected row's line into static data.
    if (actionTypeIds.contains(ClickActionId))
    {
      addSelectedLineToComponentStaticData();
    }
  }

  @Override
  public boolean isReplaceAction(int actionTypeId)
  {
    return false;
  }

  @Override
  public void replacedDoAction( EntityData data, 
                                int actionId)
  {        
  }
  
  /**
   * Add selected line to component static data to display it on the detail card.
   * @throws Exception
   *   Entity action exception.
   */
  private void addSelectedLineToComponentStaticData()
    throws Exception
  {
    // With no selection, or no line matching the row, static data is left as it is.
    DataRow selectedRow = getSelectedRow();
    
    if (selectedRow != null)
    {
      Integer entityId = selectedRow.getValueAsInt(EntityIdColumnMapping);
      Integer entityElementId = selectedRow.getValueAsInt(EntityElementIdColumnMapping);

      SettlementDocumentLine settlementDocumentLine = 
        findSelectedDocumentLineEntity(entityId, entityElementId);
      
      if (settlementDocumentLine != null)
      {
        EntityData entityData = this._component.getStaticComponentData();
      
        // Static data is created on first use and attached to the component, so later clicks add
        // to the same object.
        if (entityData == null)
        {
          entityData = new EntityData();
          this._component.setStaticComponentData(entityData);
        }
        
        entityData.addEntityElement(
          settlementDocumentLine.getEntity(), settlementDocumentLine);
      }
    }
  }
  
  /**
   * Find document entity.
   * @throws LibraryException Document entity element find exception.
   */
  private void findDocumentEntity()
    throws LibraryException
  {
    IComponent component = this._component;
    IContainer container = component.getContainer();
    IComponent documentReviewComponent = container.getContainerComponent();
    
    EntityData componentData = documentReviewComponent.getStaticComponentData();
    
    this._document = 
      (SettlementDocument) componentData.getFirstElement(SettlementDocumentDocumentEntity);
    
    // Falls back to the SettlementDocument entity when Document has no element; the cast assumes
    // either element is a SettlementDocument.
    if (this._document == null)
    {
      this._document = 
        (SettlementDocument) componentData.getFirstElement(DocumentDocumentEntity);
    }
  }
  
  /**
   * Find document line entity.
   * @param entityId Id of the settled entity type.
   * @param entityElementId Id of the settled entity element.
   * @return Document line entity element.
   */
  private SettlementDocumentLine findSelectedDocumentLineEntity( Integer entityId, 
                                                                 Integer entityElementId)
  {
    // Returns the first line whose settled entity id and element id both equal the row's values;
    // with no match, null.
    SettlementDocumentLine result = null;
    
    List<SettlementDocumentLine> lines = this._document.getLines();
    Iterator<SettlementDocumentLine> linesIterator = lines.iterator();
    
    // The loop stops as soon as a match is found.
    while (linesIterator.hasNext() == true && result == null)
    {
      SettlementDocumentLine line = linesIterator.next();
      
      Integer settledEntityElementId = line.getSettledEntityElementId();
      Integer settledEntityId = line.getSettledEntityId();
      
      // equals is called on the line's values, so each line must carry non-null settled ids; a
      // null row id simply fails to match.
      if (settledEntityId.equals(entityId) == true && 
        settledEntityElementId.equals(entityElementId) == true)
      {
        result = line;
      }
    }
    
    return result;
  }
  
  /**
   * Get selected data row.
   * @return Data row.
   */
  private DataRow getSelectedRow()
  {
    DataRow result = null;
    
    List<DataRow> selectedItems = this._control.getSelectedItems();
    
    // Only the first selected row is used; an empty selection yields null.
    if (selectedItems.isEmpty() == false)
    {
      result = selectedItems.get(0);
    }
    
    return result;
  }
  
  /**
   * Setup data that will be needed for the detail card component.
   * @param componentData Component data.
   * @throws Exception
   *   Entity find exception.
   */
  private void setupComponentDataForDetailCard(EntityData componentData)
    throws Exception
  {
    DataRow selectedRow = getSelectedRow();
    
    if (selectedRow != null)
    {
      Integer entityId = selectedRow.getValueAsInt(EntityIdColumnMapping);
      Integer entityElementId = selectedRow.getValueAsInt(EntityElementIdColumnMapping);
      SettlementDocumentLine settlementDocumentLine = 
        findSelectedDocumentLineEntity(entityId, entityElementId);
      
      if (settlementDocumentLine != null)
      {
        EntityElement entityElement;
        
        // When the row's entity id is the Document type, that document is loaded and its
        // definition id put into componentData. Any other entity id loads the product catalog
        // entry of the matched line.
        if (entityId.intValue() == EntityType.Document.getValue())
        {
          entityElement = Document.find(entityElementId);
          
          if (entityElement != null)
          {
            Integer documentDefinitionId = 
              ((Document)entityElement).getDocumentDefinitionId();
            
            // The definition id goes into componentData under the DocumentDefinition entity's
            // DocumentDefinitionId field.
            EntityField documentDefinitionIdEntityField =
              new EntityField(
                EntityType.DocumentDefinition.getEntity(), "DocumentDefinitionId");
            
            componentData.setValue(documentDefinitionIdEntityField, documentDefinitionId);
          }
        }
        else 
        {
          entityElement = 
            ProductCatalogEntry.find_2(settlementDocumentLine.getProductCatalogEntryId());
        }
        
        // If the document or catalog entry is not found, nothing is added.
        if (entityElement != null)
        {
          componentData.addEntityElement(entityElement.getEntity(), entityElement);
        }
      }
    }
  }
  
  /**
   * Setup control.
   */
  private void setupControl()
  {
    // The control is looked up once and cached.
    if (this._control == null)
    {
      IComponent component = this._component;
      ComponentObjectMediator componentObjectMediator = component.getComponentObjectMediator();
      
      this._control = (MultiRowList)componentObjectMediator.getObject();
    }
  }
  
  /**
   * Setup document detail level.
   */
  private void setupDocumentDetailLevel()
  {
    // Requires _document to be set and to have a definition.
    DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
    
    this._documentDetailLevel = documentDefinition.getDocumentDetailLevel();
  }
  
  /**
   * Setup list header text.
   */
  private void setupListHeaderText()
  {
    String headerText;
    
    // Levels other than Document and DocumentAndProduct get an empty header.
    switch (this._documentDetailLevel)
    {
    case Document:
      headerText = SettledDocuments;
      break;
      
    case DocumentAndProduct:
      headerText = SettledProducts;
      break;
      
    default:
      headerText = "";
      break;
    }
    
    this._control.setHeaderText(headerText);
  }
}
