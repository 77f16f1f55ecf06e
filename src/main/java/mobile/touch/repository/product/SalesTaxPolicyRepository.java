/*
 * Read-only repository for sales tax policies. find by id wraps the id into an EntityIdentity on
 * SalesTaxPolicyId, and the inherited bindParameters combines it with the select text and a
 * parameter list before the query runs. The first returned record is mapped through ordinal
 * lookups into a SalesTaxPolicy marked Unchanged. modify passes back only unchanged entities and
 * throws for every other state, so policies cannot be created, edited or deleted here.
 */
package mobile.touch.repository.product;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.product.SalesTaxPolicy;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SalesTaxPolicyRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Unfiltered base query; find narrows it to one identity by passing it through bindParameters.
     */
    private static final String SelectQuery = "select SalesTaxPolicyId, Name, Description, TaxationRate from dbo_SalesTaxPolicy";
    
    public SalesTaxPolicyRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);
    }
    
    @Override
    public EntityElement find(Integer id, Integer additionalElementId)
        throws Exception
    {
        // additionalElementId is ignored; only the id selects the policy.
        EntityIdentity entityIdentity = new EntityIdentity("SalesTaxPolicyId", id);
        
        return this.find(entityIdentity);
    }
    
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        String preparedQuery = this.bindParameters(SalesTaxPolicyRepository.SelectQuery, entityIdentity, parameters);

        dbExecuteSingleQuery.setQueryTemplate(preparedQuery);
        dbExecuteSingleQuery.setParameterList(parameters);

        IDataReader dataReader = _connector.executeReader(dbExecuteSingleQuery);
        SalesTaxPolicy salesTaxPolicy = null;

        // Only one record is mapped. When nextResult returns false, the method returns null
        // instead of throwing.
        if (dataReader.nextResult() == true)
        {
            int[] indexTable = this.createIndexTable(dataReader);

            salesTaxPolicy = this.createEntity(dataReader, indexTable);

            salesTaxPolicy.setState(EntityState.Unchanged);
        }

        dataReader.close();

        return salesTaxPolicy;
    }
    
    @Override
    public EntityElement modify(EntityElement entityElement)
        throws Exception
    {
        EntityState entityElementState = entityElement.getState();
        
        // An Unchanged entity is returned as is because there is nothing to persist. New, Changed
        // and Deleted are rejected with one message, and any other state gets the
        // unsupported-state message.
        switch (entityElementState)
        {
            case Unchanged:
                return entityElement;
            
            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(Dictionary.getInstance().translate("e7d79ace-5aba-4036-a01c-a511d2b90979", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
                
            default:
                throw new LibraryException(Dictionary.getInstance().translate("9710d30e-362f-4375-8d70-ca3130652ca6", "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }
    
    private SalesTaxPolicy createEntity(IDataReader dataReader, int[] indexTable)
    {
        // The indexTable positions follow createIndexTable's order: id, name, description,
        // taxation rate.
        int salesTaxPolicyId = dataReader.getInt32(indexTable[0]);
        String name = dataReader.getNString(indexTable[1]);
        String description = dataReader.getNString(indexTable[2]);
        BigDecimal taxationRate = dataReader.getNReal(indexTable[3]);

        SalesTaxPolicy salesTaxPolicy = new SalesTaxPolicy(salesTaxPolicyId, name, description, taxationRate);

        salesTaxPolicy.setState(EntityState.Unchanged);
        
        return salesTaxPolicy;
    }

    /**
     * Resolves column positions by name once per query, so createEntity does not depend on the
     * select's column order.
     */
    private int[] createIndexTable(IDataReader dataReader)
    {
        int[] indexTable = new int[]
        {
                dataReader.getOrdinal("SalesTaxPolicyId"),
                dataReader.getOrdinal("Name"),
                dataReader.getOrdinal("Description"),
                dataReader.getOrdinal("TaxationRate")
        };

        return indexTable;
    }
}
