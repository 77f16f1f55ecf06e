/*
 * Loads the validation rules of one rule set from the database and returns them sorted.
 * getValidationRules reads the set's element rows, and for each non-null rule id calls loadRules,
 * which runs a UNION query returning that rule's substitute rows and its own regex row;
 * createResult turns each row into a ValidationRule. All results collect in the shared rules
 * field, which getValidationRules resets at its start, so each call replaces what the previous
 * call built. A set with no loaded rows yields null, not an empty list.
 */
package mobile.touch.repository.validationrule;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.entity.validationrule.ValidationRule;

public class ValidationRuleRepository
{
  // Substitute rows (priority 1, by sequence) come before the rule's own regex row (priority 2)
  private static final String SelectQuery = 
                  "select " +   
                    "1 as priority, " +                     
                    "vrs.ValidationRuleId as ValidationRuleId, " +
                    "vrs.ValidationRuleSubstituteTypeId as ValidationRuleSubstituteTypeId, " + 
                    "vrs.ValidationRuleSubstituteScopeId as ValidationRuleSubstituteScopeId, " +
                    "vrs.Sequence as Sequence, " +
                    "vrs.Source as Source, " +
                    "vrs.Destination as Destination, " +
                    "NULL as ValidationRuleSensitiveTypeId, " +
                    "NULL as Regex, " +
                    "NULL as Message " +
                  "from frm_ValidationRuleSubstitute vrs " +

                "where vrs.ValidationRuleId = @ValidationRuleId " + 

                "UNION " +

                "select " +   
                    "2 as priority, " +                     
                    "vr.ValidationRuleId as ValidationRuleId, " +
                    "NULL as ValidationRuleSubstituteTypeId, " + 
                    "NULL as ValidationRuleSubstituteScopeId, " +
                    "NULL as Sequence, " +
                    "NULL as Source, " +
                    "NULL as Destination, " +
                    "vr.ValidationRuleSensitiveTypeId as ValidationRuleSensitiveTypeId, " +
                    "vr.Regex as Regex, " +
                    "vr.Message as Message " +

                "from frm_ValidationRule vr " +
                
                "where vr.ValidationRuleId = @ValidationRuleId " +

                "order by priority asc, Sequence ";

    /**
     * Only ValidationRuleId is read from these rows; the element id is aliased as
     * ValidationRuleSetId and Sequence orders the rows, but the final list is re-sorted anyway.
     */
    private static final String SelectRuleQuery =
                    "select " +
                        "ValidationRuleSetElementId ValidationRuleSetId, " +
                        "ValidationRuleId, " +
                        "Sequence " +
                    "from frm_ValidationRuleSetElement " +
                    "where ValidationRuleSetId = @ValidationRuleSetId " +
                    "order by Sequence";

	/**
	 * Stays null until loadRules adds the first row, then grows across every loadRules call made
	 * by one getValidationRules call.
	 */
	private List<ValidationRule> rules;
	
	public List<ValidationRule> getValidationRules(int validationRuleSetId) throws Exception
	{
		// Cleared first because loadRules only appends; without this, rules from an earlier set
		// would remain in the result.
		this.rules = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue validationRulesIdParam = new DbParameterSingleValue(
                "@ValidationRuleSetId",
                DbType.Integer,
                validationRuleSetId);

        parameterList.add(validationRulesIdParam);
        query.setQueryTemplate(SelectRuleQuery);
        query.setParameterList(parameterList);
       
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);

        // Each element row triggers a separate query, so a set of three rules runs four queries in
        // all.
        while (reader.nextResult())
        {
            int validationRuleIdIdx = reader.getOrdinal("ValidationRuleId");

            Integer validationRuleId = reader.getNInt32(validationRuleIdIdx);
            
            // Rows with a null rule id are skipped; a rule id listed twice in the set is loaded
            // twice and its rows appear twice.
            if(validationRuleId != null)
            	this.loadRules(validationRuleId);
        }
        reader.close();
        
        // Null here means no rows were loaded at all; the sort uses ValidationRule's natural
        // ordering, so the SQL order by priority and Sequence does not decide the returned order.
        if(this.rules != null)
        	Collections.sort(this.rules);
        
        return this.rules;
	}
	
	/**
	 * Both branches of the UNION produce the same nine columns, so each row can be read the same
	 * way regardless of which branch produced it.
	 */
	private ValidationRule createResult(IDataReader reader)
	{
	    int validationRuleIdIdx = reader.getOrdinal("ValidationRuleId");
	    int validationRuleSubstituteTypeIdIdx = reader.getOrdinal("ValidationRuleSubstituteTypeId");
	    int validationRuleSubstituteScopeIdIdx = reader.getOrdinal("ValidationRuleSubstituteScopeId");
	    int sequenceIdx = reader.getOrdinal("Sequence");
	    int sourceIdx = reader.getOrdinal("Source");
	    int destinationIdx = reader.getOrdinal("Destination");
	    int validationRuleSensitiveTypeIdIdx = reader.getOrdinal("ValidationRuleSensitiveTypeId");
	    int regexIdx = reader.getOrdinal("Regex");
	    int messageIdx = reader.getOrdinal("Message"); 
	    
   
	    // ValidationRuleId is read with the non-null getter because both UNION branches fill it;
	    // every other column is null in one branch. A substitute row, for example, has null Regex
	    // and Message, while the rule's own row has null Sequence, Source and Destination.
	    Integer validationRuleId = reader.getInt32(validationRuleIdIdx);
	    Integer validationRuleSubstituteTypeId = reader.getNInt32(validationRuleSubstituteTypeIdIdx);
	    Integer validationRuleSubstituteScopeId = reader.getNInt32(validationRuleSubstituteScopeIdIdx);
	    Integer sequence = reader.getNInt32(sequenceIdx);
	    String source = reader.getNString(sourceIdx);
	    String destination = reader.getNString(destinationIdx);
	    Integer validationRuleSensitiveTypeId = reader.getNInt32(validationRuleSensitiveTypeIdIdx);
	    String regex = reader.getNString(regexIdx);
	    String message = reader.getNString(messageIdx);
	    
	    ValidationRule result = new ValidationRule(
	    						validationRuleId,
	    						validationRuleSubstituteTypeId,
	    						validationRuleSubstituteScopeId,
	    						sequence,
	    						source,
	    						destination,
	    						validationRuleSensitiveTypeId,
	    						regex,
	    						message);

	    return result;
	}

	/**
	 * Appends this rule's rows to the shared rules field and never clears it, relying on
	 * getValidationRules to reset it first.
	 */
	private void loadRules(Integer validationRuleId) throws Exception
	{     
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue validationRulesIdParam = new DbParameterSingleValue(
        		"@ValidationRuleId",
                DbType.Integer,
                validationRuleId);
        
        parameterList.add(validationRulesIdParam);

        // UNION, unlike UNION ALL, drops rows that are identical in every column, so two
        // substitute rows with the same values appear once.
        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);
       
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);

        while (reader.nextResult())
        {
        	ValidationRule result = this.createResult(reader);

        	// The list is created lazily, so a rule with no matching rows adds nothing and leaves
        	// rules null if no earlier rule added any.
        	if(this.rules == null)        
        		this.rules = new ArrayList<ValidationRule>();
        		
        	this.rules.add(result);
        }
        reader.close();
	}
}
