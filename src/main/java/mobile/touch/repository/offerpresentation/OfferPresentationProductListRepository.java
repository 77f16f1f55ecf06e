/*
 * Builds the product list shown for an offer presentation from the OfferPresentationProductsList
 * repository query. For a dynamic query whose request carries a column layout id, getData fills
 * the #where#, #columns# and #joins# placeholders. The where part limits rows to product ids from
 * the party role's product scope. The columns gain a ContentType CASE that labels products actual
 * or planned, and the joins come from the query hook for that layout id. It then binds the
 * business parameters, runs the query and narrows the rows through CheckAddressationManager.
 * getProductsIdsList splits scope lines into planned and actual id lists, using findContextDate to
 * pick the date at which the scope is read.
 */
package mobile.touch.repository.offerpresentation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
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
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.CheckAddressationManager;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class OfferPresentationProductListRepository extends GenericDataDbRepository
{
    /**
     * Holds product id lists joined into strings by CSVUtil: every distinct product, the planned
     * ones, the actual ones, and productIds, which is the list chosen by content type for the
     * where clause.
     */
    public static class ProductIdsInfo {
        public String allProductsIds;
        public String plannedProductsIds;
        public String actualProductsIds;
        public String productIds;
    }
    
    /**
     * Translated labels written into the ContentType column. The planned label is translated once
     * when the class loads; the actual label is translated on each construction.
     */
    private static final String PlannedFilterValueName = Dictionary.getInstance().translate("de1babf0-063e-467c-ab58-91bcd5b4d3e1", "Planowane", ContextType.UserMessage );
    private final String ActualFilterValueName = Dictionary.getInstance().translate("1a7bffb8-141c-4146-ad09-ea3273272bbc", "Aktualne", ContextType.UserMessage );

    public OfferPresentationProductListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.OfferPresentationProductsList.getValue());
        if (query == null)
            throw new LibraryException(Dictionary.getInstance().translate("2208f2b5-fb5a-4ad4-a76a-3256750c2146", "Nie odnaleziono zapytania dla podanego repozytorium.",ContextType.Error ));

        // Built without entity data; the business parameters are attached later by
        // QueryParametersCreator.
        DbExecuteSingleQuery dbQuery = query.asSingleQuery();

        String queryStr = dbQuery.getQueryTemplate();

        Entity partyRoleEntity = EntityType.PartyRole.getEntity();
        Integer partyRoleId = (Integer)entityData.getEntityValueFromDataCollection("Id", partyRoleEntity);

        // For a query that is not dynamic, the template runs unchanged and its placeholders are
        // never replaced.
        if (query.isDynamic())
        {
            // The column layout definition id acts both as the switch for placeholder filling and
            // as the key of the query hook.
            Integer sourceId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();

            if(sourceId != null)
            {
                Entity offerPresentationDefinitionEntity = EntityType.OfferPresentationDefinition.getEntity();
                OfferPresentationDefinition offerPresentationDefinition =
                        (OfferPresentationDefinition)entityData.getFirstElement(offerPresentationDefinitionEntity);

                Entity elementSelectionEntity = EntityType.ElementSelection.getEntity();
                // The selected content type decides which id list restricts the query: null
                // selects all products, 1 selects actual ones, and any other value selects planned
                // ones.
                Integer contentTypeId = (Integer)entityData.getEntityValueFromDataCollection("SelectedValue", elementSelectionEntity);

                String plannedProductsIds = null;
                String actualProductsIds = null;

                // Without a party role or a definition, or when the type has no product scope
                // type, #where# is removed and no product restriction applies. The planned and
                // actual lists then stay null, so ContentType becomes null.
                if(partyRoleId != null && offerPresentationDefinition != null)
                {
                    Integer productScopeTypeId = offerPresentationDefinition.getOfferPresentationType().getProductScopeTypeId();

                    if (productScopeTypeId != null)
                    {
                        EntityType communicationExecutionType = EntityType.CommunicationExecution;
                        Entity communicationExecutionEntity = communicationExecutionType.getEntity();
                        CommunicationExecution communicationExecution = (CommunicationExecution) entityData.getFirstElement(communicationExecutionEntity);

                        ProductIdsInfo productIdsInfo = getProductsIdsList(
                                communicationExecution,
                                contentTypeId,
                                partyRoleId,
                                productScopeTypeId,
                                offerPresentationDefinition);

                        String productIds = productIdsInfo.productIds;
                        plannedProductsIds = productIdsInfo.plannedProductsIds;
                        actualProductsIds = productIdsInfo.actualProductsIds;

                        // Example: productIds "4,9" produces " and prdce.ProductId in (4,9)", so
                        // the query template must alias the product table as prdce.
                        StringBuilder whereBuilder = new StringBuilder(" and prdce.ProductId in (");
                        whereBuilder.append(productIds);
                        whereBuilder.append(")");
                        queryStr = queryStr.replace("#where#", whereBuilder.toString());
                    }
                    else
                    {
                        queryStr = queryStr.replace("#where#", "");
                    }
                }
                else
                {
                    queryStr = queryStr.replace("#where#", "");
                }

                // The hook supplies the base column list and join clause for this layout; the
                // ContentType column is appended after its columns.
                QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);

                StringBuilder columnsBuilder = new StringBuilder();
                columnsBuilder.append(queryHook.getColumns());
                String contentTypeColumn = createContentTypeColumn(actualProductsIds, plannedProductsIds);
                columnsBuilder.append(contentTypeColumn);

                StringBuilder joinsBuilder = new StringBuilder();
                joinsBuilder.append(queryHook.getJoinClause());

                queryStr = queryStr.replace("#columns#", columnsBuilder);
                queryStr = queryStr.replace("#joins#", joinsBuilder);
            }
        }

        dbQuery.setQueryTemplate(queryStr);

        // Parameters are created from the query definition and the request's entity data, and are
        // added whether or not the template was rewritten.
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
        dbQuery.addParameterListWithValue(businessParameters);

        DataTable dataTable = DataBaseManager.getInstance().getDbManager().getDbConnector().executeDataTable(dbQuery);
        IData data = new Data(dataTable);

        // Addressation narrowing runs on every result, including results from queries that are not
        // dynamic.
        CheckAddressationManager.narrowDataTableToProductInAddressation(partyRoleId, data.getData(), this.getIdentity());

        return data;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
        return getData(clientInformation, entityData, null, null);
    }

    public ProductIdsInfo getProductsIdsList(
            CommunicationExecution communicationExecution,
            @Nullable Integer contentTypeId,
            @Nullable Integer partyRoleId,
            @NonNull Integer productScopeTypeId,
            @NonNull OfferPresentationDefinition offerPresentationDefinition)
            throws Exception
    {
        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);

        // The scope is read as of this context date, which is either the default Date or the
        // communication's initiation date.
        Date createDate = this.findContextDate(communicationExecution, partyRoleId);
        List<ProductScopeLineElement> elementList = productScopeRepository.getProductScopeObjectElementList(
                partyRoleId,
                productScopeTypeId,
                createDate,
                offerPresentationDefinition);

        // Skompononowanie listy produktów
        List<Integer> allProducts = new ArrayList<Integer>();
        List<Integer> plannedProducts = new ArrayList<Integer>();
        List<Integer> actualProducts = new ArrayList<Integer>();
        Iterator<ProductScopeLineElement> elementListIterator = elementList.iterator();
        Integer productId;
        ProductScopeLineElement element;

        while(elementListIterator.hasNext()){
            element = elementListIterator.next();

            productId = element.getProductId();

            // Duplicates are skipped with a linear contains check, so each product is classified
            // by its first scope line. Example: lines (5, planned), (5, not planned), (8, null)
            // give all "5,8", planned 5 and actual 8.
            if(!allProducts.contains(productId)){
                allProducts.add(productId);

                // A null isPlanned flag counts the product as actual.
                if (element.getIsPlanned() != null && element.getIsPlanned())
                {
                    plannedProducts.add(productId);
                }
                else
                {
                    actualProducts.add(productId);
                }
            }
        }

        ProductIdsInfo result = new ProductIdsInfo();
        result.allProductsIds = CSVUtil.arrayListToString(allProducts);
        result.plannedProductsIds = CSVUtil.arrayListToString(plannedProducts);
        result.actualProductsIds = CSVUtil.arrayListToString(actualProducts);

        String productIds;
        // Only 1 maps to actual; every other non-null value, not just one particular code, maps to
        // planned.
        if (contentTypeId == null)
        {
            productIds = result.allProductsIds;
        }
        else if(contentTypeId.equals(1))
        {
            productIds = result.actualProductsIds;
        }
        else
        {
            productIds = result.plannedProductsIds;
        }

        result.productIds = productIds;

        return result;
    }

    private void appendProductIdsCondition(StringBuilder builder, String productIds, String contentType)
    {
        // A null or empty list adds no WHEN branch, so products in it get no label from this
        // method.
        if (productIds != null && !productIds.isEmpty())
        {
            builder.append(" when prdce.ProductId in (");
                builder.append(productIds);
            builder.append(") then '");
                builder.append(contentType);
            builder.append("' ");
        }
    }

    private String createContentTypeColumn(String actualProductsIds, String plannedProductsIds)
    {
        // Starts with a comma so the column follows the hook's columns directly. Example: actual
        // "1,2" and planned "3" yield ", case when prdce.ProductId in (1,2) then '<actual label>'
        // when prdce.ProductId in (3) then '<planned label>' end as ContentType".
        StringBuilder resultBuilder = new StringBuilder(",");
        if ((actualProductsIds != null && !actualProductsIds.isEmpty())
                || (plannedProductsIds != null && !plannedProductsIds.isEmpty()))
        {
            resultBuilder.append(" case ");
            appendProductIdsCondition(resultBuilder, actualProductsIds, this.ActualFilterValueName);
            appendProductIdsCondition(resultBuilder, plannedProductsIds, OfferPresentationProductListRepository.PlannedFilterValueName);
            resultBuilder.append(" end ");
        }
        else
        {
            // When both lists are empty, the ContentType column is still emitted as null, so the
            // result keeps the same columns.
            resultBuilder.append(" null ");
        }
        resultBuilder.append(" as ContentType ");

        return resultBuilder.toString();
    }

    private Date findContextDate(CommunicationExecution communicationExecution, Integer clientPartyRoleId) throws Exception
    {
        // A default-constructed Date is used unless the communication rules below apply; without a
        // communication execution the parameter is never consulted.
        Date result = new Date();

        if(communicationExecution != null)
        {
            // Parametr aplikacji 21 określa, czy datą kontekstu jest data zainicjowania komunikacji
            Integer parameterId = 21;
            // The parameter is looked up with a null second argument and the client party role.
            IAppParameterValue paramValue = AppParameterValueManager.getInstance().getAppParameterValue(parameterId, null, clientPartyRoleId);

            boolean commuicationDateInitiated = false;

            String value = paramValue.getValue();

            if(value != null)
            {
                // A non-numeric parameter value makes parseInt throw NumberFormatException, which
                // propagates to the caller.
                Integer contextId = Integer.parseInt(value);
                // Only the value -2910 switches the context date to the communication's initiation
                // date; any other value keeps the default Date.
                commuicationDateInitiated = contextId == -2910 ;
            }

            if(commuicationDateInitiated)
            {
                result = communicationExecution.getCommunication().getDateInitiated();
            }
        }

        return result;
    }
}
