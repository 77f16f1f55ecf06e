/*
 * Builds an in-memory table of suggested promotions for the BasicDocument found in the supplied
 * entity data. The four-argument getData finds the document, creates a four-column table, and
 * fills it with row arrays. Depending on the constructor flag, these come from either the
 * document's close-to-be-realized promotions or its suggested promotion collection. The
 * two-argument getData returns null, so callers must use the four-argument form.
 */
package mobile.touch.repository.salespromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;

import neon.core.repository.GenericDataDbRepository;

public class SuggestedPromotionListRepository
        extends GenericDataDbRepository
{
    /**
     * Set once at construction; it picks which of the document's two promotion lists feeds the
     * table.
     */
    private final boolean _isAdditionalPromotionList;

    public SuggestedPromotionListRepository(RepositoryIdentity registryIdentity,
                                            boolean isAdditionalPromotionList)
    {
        super(registryIdentity);
        _isAdditionalPromotionList = isAdditionalPromotionList;
    }

    /**
     * Sorting and filtering arguments are ignored; rows appear in the order the document's list
     * holds them.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation,
                         EntityData tabletData,
                         SortManager orderCollection,
                         FilterManager filterCollection)
            throws Exception
    {
        BasicDocument entity = this.getBasicDocument(tabletData);
        // A request whose data has no BasicDocument fails with a translated LibraryException
        // instead of producing an empty table.
        if (entity == null)
            throw new LibraryException(Dictionary.getInstance()
                    .translate("246a0de3-e455-460f-8652-a50b4dca6610", "Nie odnaleziono encji dokumentu w dostarczonych danych",
                            ContextType.Error));

        DataTable dataTable = this.getDataTable();
        List<Object[]> dataList = this.getSuggestedPromotionCollection(entity);

        return this.findData(dataTable, dataList);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData tabletData)
            throws Exception
    {
        // Returns null rather than data, because this overload receives no way to reach the list
        // that the other overload reads.
        return null;
    }

    /********************************* PRIVATE METHODS *********************************/

    private DataColumnCollection createColumns()
    {
        DataColumnCollection dataColumnCollection = new DataColumnCollection();

        DataColumn salesPromotionDefinitionIdColumn = new DataColumn("SalesPromotionDefinitionId");
        dataColumnCollection.add(salesPromotionDefinitionIdColumn);

        DataColumn nameColumn = new DataColumn("Name");
        dataColumnCollection.add(nameColumn);

        DataColumn benefitsColumn = new DataColumn("Benefits");
        dataColumnCollection.add(benefitsColumn);

        DataColumn allProductsUsed = new DataColumn("AllProductsUsed");
        dataColumnCollection.add(allProductsUsed);

        return dataColumnCollection;
    }

    private IData findData(DataTable dataTable, List<Object[]> promocjeBasicDocumentList)
    {
        Data data = this.getData(dataTable, promocjeBasicDocumentList);

        // to co teraz jest zwrocone przez funkcje getData jest zwracane
        // jako IData
        return data;
    }

    private BasicDocument getBasicDocument(EntityData tabletData)
    {
        Entity entity = EntityType.BasicDocument.getEntity();
        // Takes the first BasicDocument element from the data. The cast relies on that element
        // being a BasicDocument, and the result is null when none exists.
        BasicDocument basicDocument = (BasicDocument) tabletData.getFirstElement(entity);

        return basicDocument;
    }

    /**
     * Every array in the list becomes one table row, in list order. An empty list yields a table
     * with columns but no rows.
     */
    private Data getData(DataTable dataTable, List<Object[]> dataList)
    {
        for (Object[] values : dataList)
        {
            dataTable.loadDataRow(values);
        }

        Data data = new Data(dataTable);

        return data;
    }

    private DataTable getDataTable()
    {
        DataTable dataTable = new DataTable();
        DataColumnCollection dataColumnCollection = this.createColumns();
        dataTable.loadColumns(dataColumnCollection);

        return dataTable;
    }

    private List<Object[]> getSuggestedPromotionCollection(BasicDocument basicDocument)
    {
        List<Object[]> dataSource;
        if (_isAdditionalPromotionList)
        {
            // When the flag is true the table lists promotions close to being realized; otherwise
            // it lists the document's suggested promotions.
            dataSource = basicDocument.getCloseToBeRealizedPromotion();
        }
        else
        {
            dataSource = basicDocument.getSuggestedPromotionCollection();
        }

        return dataSource;
    }
}
