/*
 * Reads survey section definitions and related product-type data from the local database, using a
 * connector taken once in the constructor. Each public method builds a DbExecuteSingleQuery from
 * one of three fixed SQL templates, binds its @-named parameters and runs it either as a scalar or
 * through a reader. Section definitions of a page are read row by row, with column positions
 * resolved by name before the loop, and collected into a map keyed by section id. The other two
 * methods each return a single value worked out from rows joined to section lines.
 */
package mobile.touch.repository.survey;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.survey.SurveyElementSaveMode;
import mobile.touch.domain.entity.survey.SurveySectionDefinition;
import mobile.touch.domain.entity.survey.SurveySectionLineDefinition;

public class SurveySectionDefinitionRepository
{

	private static final String CanSynchronizeObjectsQuery =
					"select 1 as Valid \n" +
					"    from dbo_SurveySectionLineDefinition ssld \n" +
					"    left outer join dbo_ProductCatalog pc on pc.ProductCatalogId = ssld.EntityElementId and ssld.EntityId = 80 and ssld.SurveySectionLineModeId = 7 \n" +
					"    left outer join dbo_ProductScopeType pst on pst.ProductScopeTypeId = ssld.EntityElementId and ssld.EntityId = 255 and ssld.SurveySectionLineModeId = 5 \n" +
					"    left outer join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogEntryId = ssld.EntityElementId and ssld.EntityId = 84 and ssld.SurveySectionLineModeId = 2 \n" +
					"    left outer join dbo_ConsumerPromotionObjectCategory cpoc on cpoc.ConsumerPromotionObjectCategoryId = ssld.EntityElementId and ssld.SurveySectionLineModeId = 4 \n" +
					"    left outer join dbo_Attribute atr on atr.AttributeId = ssld.EntityElementId and ssld.EntityId = 15 and ssld.SurveySectionLineModeId = 14 \n" +
					"    left outer join dbo_ProductCatalog pce on pce.ProductCatalogId = prdce.ProductCatalogId \n" +
					"    left outer join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = ssld.EntityElementId and ssld.EntityId = 109 and ssld.SurveySectionLineModeId = 13 \n" +
					"WHERE \n" +
					"    ssld.SurveySectionLineDefinitionId = @SurveySectionLineDefinitionId \n" +
					"    and \n" +
					"    (\n" +
					"        (pc.ContainsProductTypeId = @ProductTypeId and 75 = @FileEntityId)\n" +
					"        or (@ProductScopeCategoryPresentation = -3355 and pst.ProductTypeId = @ProductTypeId and 75 = @FileEntityId)\n" +
					"        or (@ProductScopeCategoryPresentation = -3356 and pst.DefinitionLevelEntityElementId = @ProductTypeId and 15 = @FileEntityId)\n" + 
					"        or (pce.ContainsProductTypeId = @ProductTypeId and 75 = @FileEntityId)\n" +
					"        or (cpoc.ProductTypeId = @ProductTypeId and 75 = @FileEntityId)\n" +
					"        or (cpoc.ProductTypeId = @ProductTypeId and 15 = @FileEntityId)\n" +
					"        or (atr.AttributeId = @ProductTypeId and 15 = @FileEntityId)\n" +
					"\t\t or (docd.ProductTypeId = @ProductTypeId and 75 = @FileEntityId)" + 
					"    )\n";
	
	private static final String SelectSectionDefinitionQuery =
			"select" +
			" \tSurveySectionDefinitionId," +
			" \tVisibleRuleSetId," +
			" \tVisibleTransformedFormula," +
			" \tSurveyElementSaveModeId," +
			" \tDescription" +	
			"," + "\tTextColorTransformedFormula," +
			" \tBackgroundColorTransformedFormula" +
			" from" +
			" \tdbo_SurveySectionDefinition"+
			" where" +
			" \tSurveyPageDefinitionId = @SurveyPageDefinitionId";
	
	/**
	 * Unlike the query above, this filters by section rather than by a single line, so it may
	 * match several lines. Coalesce takes the first non-null id among the joins in the listed
	 * order, and leaves null when none of them joined.
	 */
	private static final String SelectSectionLineDefinitionConnectedProductTypeIdQuery =
					"select \n" +
				    "  coalesce(pc.ContainsProductTypeId, pst.ProductTypeId, pce.ContainsProductTypeId, cpoc.ProductTypeId, atr.AttributeId) as ProductTypeId \n" +
				    "from \n" +
				    "  dbo_SurveySectionLineDefinition ssld \n" +
				    "  left outer join dbo_ProductCatalog pc on pc.ProductCatalogId = ssld.EntityElementId and ssld.EntityId = 80 and ssld.SurveySectionLineModeId = 7 \n" +
				    "  left outer join dbo_ProductScopeType pst on pst.ProductScopeTypeId = ssld.EntityElementId and ssld.EntityId = 255 and ssld.SurveySectionLineModeId = 5 \n" +
				    "  left outer join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogEntryId = ssld.EntityElementId and ssld.EntityId = 84 and ssld.SurveySectionLineModeId = 2 \n" +
				    "  left outer join dbo_ProductCatalog pce on pce.ProductCatalogId = prdce.ProductCatalogId \n" +
				    "  left outer join dbo_ConsumerPromotionObjectCategory cpoc on cpoc.ConsumerPromotionObjectCategoryId = ssld.EntityElementId and ssld.SurveySectionLineModeId = 4 \n" +
				    "  left outer join dbo_Attribute atr on atr.AttributeId = ssld.EntityElementId and ssld.EntityId = 15 and ssld.SurveySectionLineModeId = 14 \n" +
				    "where \n" +
				    "  ssld.SurveySectionDefinitionId = @SurveySectionDefinitionId";
	
	/**
	 * Connector shared by every query of this instance, set once at construction.
	 */
	private final IDbConnector _connector;
	
	/**
	 * Throws if the database manager cannot supply a connector, so no half-built repository is
	 * returned.
	 */
	public SurveySectionDefinitionRepository()
		throws Exception
	{
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		
	}
	
	/**
	 * Returns true only when the check query yields 1; when no row matches, the scalar is null and
	 * the result stays false.
	 */
	public boolean canSynchronizeObjects(SurveySectionLineDefinition lineDefinition, Integer cpoProductTypeId, Integer cpoEntityId)
		throws Exception
	{		
		boolean result = false;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(CanSynchronizeObjectsQuery);
		// Only the line's id is taken from lineDefinition here; the product type and entity id to
		// compare against come from the caller.
		query.addSingleParameter("@SurveySectionLineDefinitionId", DbType.Integer, lineDefinition.getSurveySectionLineDefinitionId());
		query.addSingleParameter("@ProductTypeId", DbType.Integer, cpoProductTypeId);
		query.addSingleParameter("@FileEntityId", DbType.Integer, cpoEntityId);
		
		// Without a scope source, the fixed value 666 is bound. It equals neither -3355 nor -3356,
		// so both scope-presentation branches of the query are switched off and only the other
		// branches can match.
		if (lineDefinition.getSurveyProductScopeSource() != null)
			query.addSingleParameter("@ProductScopeCategoryPresentation", DbType.Integer, lineDefinition.getSurveyProductScopeSource().getValue());
		else
			query.addSingleParameter("@ProductScopeCategoryPresentation", DbType.Integer, 666);
		
		Integer res = (Integer)_connector.executeScalar(query);
		
		if (res != null && res.equals(1))			
			result = true;
		
		return result;
	}
	
	/**
	 * Returns an empty map when the page has no sections; if two rows shared a
	 * SurveySectionDefinitionId, only the later one would remain.
	 */
	public Map<Integer, SurveySectionDefinition> findSectionDefinitionsForPageDefinition(Integer surveyPageDefinitionId) 
							throws Exception
	{
		Map<Integer, SurveySectionDefinition> result = new HashMap<Integer, SurveySectionDefinition>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue surveyPageDefinitionIdParam = new DbParameterSingleValue("@SurveyPageDefinitionId", DbType.Integer, surveyPageDefinitionId);
		parameterList.add(surveyPageDefinitionIdParam);
		
		query.setQueryTemplate(SelectSectionDefinitionQuery);
		query.setParameterList(parameterList);	
		
		IDataReader reader = _connector.executeReader(query);
		// Column positions are looked up once by name, before any row is read; idx[0] to idx[6]
		// below rely on the order of the array built in createIndexTable.
		int[] idx = createIndexTable(reader);
		
		while (reader.nextResult())
		{
			Integer surveySectionDefinitionId = reader.getInt32(idx[0]);
			Integer visibleRuleSetId = reader.getNInt32(idx[1]) ;

			String visibleTransformedFormula = reader.getNString(idx[2]);
			Integer surveyElementSaveModeId = reader.getInt32(idx[3]);
			String description = reader.getNString(idx[4]);
			String textColorTransformedFormula = reader.getNString(idx[5]);
			String backgroundColorTransformedFormula = reader.getNString(idx[6]);
			
			// The stored numeric save-mode id is turned into the SurveyElementSaveMode value
			// before the definition object is built.
			SurveyElementSaveMode surveyElementSaveMode = SurveyElementSaveMode.getType(surveyElementSaveModeId);
			
			SurveySectionDefinition definition = new SurveySectionDefinition(surveySectionDefinitionId, visibleRuleSetId, visibleTransformedFormula,
										surveyElementSaveMode, description, textColorTransformedFormula, backgroundColorTransformedFormula);
			
			result.put(surveySectionDefinitionId, definition);
		}
			
		reader.close();
		
		return result;
	}

	/**
	 * Gives back one product-type id for the whole section even when several of its lines match.
	 * The result is null when no line matches or when none of the joins supplied an id.
	 */
	public Integer getSectionLineDefinitionConnectedProductTypeId(Integer surveySectionDefinitionId) 
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectSectionLineDefinitionConnectedProductTypeIdQuery);
		query.addSingleParameter("@SurveySectionDefinitionId", DbType.Integer, surveySectionDefinitionId);
		
		Integer result = (Integer)_connector.executeScalar(query);
		
		return result;
	}
		
	/**
	 * Each entry must name a column selected in SelectSectionDefinitionQuery. The array order
	 * fixes which idx slot each read in findSectionDefinitionsForPageDefinition uses, so
	 * reordering here means reordering those reads too.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int idx[] = new int[] 
				{
					reader.getOrdinal("SurveySectionDefinitionId"),
					reader.getOrdinal("VisibleRuleSetId"),
					reader.getOrdinal("VisibleTransformedFormula"),
					reader.getOrdinal("SurveyElementSaveModeId"),
					reader.getOrdinal("Description"),
					reader.getOrdinal("TextColorTransformedFormula"),
					reader.getOrdinal("BackgroundColorTransformedFormula")
				};
		
		return idx;		
	}

}
