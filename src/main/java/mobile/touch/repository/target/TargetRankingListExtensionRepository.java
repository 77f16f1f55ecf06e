/*
 * Builds the rows of a target ranking list from a configured query, then ranks, decorates and
 * trims them for display. getData reads the result limit, the selected party role and the ranking
 * definition from the entity data. It runs the query that prepareQueryParameters finds by
 * repository identity and passes the table to prepareData. prepareData groups rows by
 * OrgStructureLevelToSort, where the group equal to RankingSectionId is the ranking itself and the
 * others are org-structure rows. It then sets place numbers, icons, layouts, colours and the gaps
 * to the best and next values. Column indexes are resolved once per instance and shared by all
 * later calls.
 */
package mobile.touch.repository.target;

import zallatia.common.CustomColor;
import zallatia.common.FilterManager;
import zallatia.common.RoundUtils;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.target.TargetRankingDefinition;
import mobile.touch.domain.entity.target.TargetRankingMeasure;
import mobile.touch.domain.entity.target.TargetStereotype;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repozytotium do pobierania danych do listy wyników
 */
public class TargetRankingListExtensionRepository
	extends GenericDataDbRepository
{
	//ustawienia soratowania rowniez po org strukt
	private final int RankingSectionId = 1000;
	
	/**
	 * Column indexes of the result table, filled by createIndexes; they hold only while every
	 * query of this instance returns the same columns.
	 */
	private int _lpIndex;
	private int _valueIndex;
	private int _iconIdndex;
	private int _partyRoleIdIndex;
	private int _valueToBestIndex;
	private int _valueToNextIndex;
	private int _layoutIdIndex;
	private int _orgStructureLevelToSortIndex;
	private int _selectedRowBackgroundColorIndex;
	private int _rowIdBackgroundColorIndex;
	private int _targetStereotypeIdIndex;
	private int _accomplishedProgressIndex;
	private int _valueFormatIndex;
	
	/**
	 * Set once the indexes are resolved; any later call reuses them without looking the columns up
	 * again.
	 */
	private boolean _isIndexesCreated;

	private final IDbConnector _dbConnector;

	/**
	 * Icon ids given to the rows placed first, second and third in the ranking group.
	 */
	private static final int FirstPlaceIconId = 2181;
	private static final int SecondPlaceIconId = 2182;
	private static final int ThirdPlaceIconId = 2183;
	
	/**
	 * Konstruktor
	 */
	public TargetRankingListExtensionRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);	
		
        DbManager manager = DataBaseManager.getInstance().getDbManager();
		_dbConnector = manager.getDbConnector();
	}
	
	/**
	 * Pobranie danych do listy wyników
	 */
	@Override
	public IData getData(ClientRequestInfo informations,
		EntityData entityData) throws Exception
	{
		return this.getData(informations, entityData, null, null);
	}

	/**
	 * Pobranie danych do listy wyników
	 */
	@Override
	public IData getData(ClientRequestInfo informations,
		EntityData entityData, SortManager orders, FilterManager filterManager)
		throws Exception
	{	
		// UIMaxResultNumber drives trimming in prepareData: 0 keeps only the selected row, 0 or 1
		// drops the org-structure rows, and 6 shortens the ranking around the selected row.
		Entity incentiveEntity = EntityType.Incentive.getEntity();
		Integer rowCount = (Integer)entityData.getValue(incentiveEntity, "UIMaxResultNumber");
		
		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		Integer selectedPartyRoleId = (Integer)entityData.getValue(partyRoleEntity, "Id");
		
		Entity targetRankingDefinitionEntity = EntityType.TargetRankingDefinition.getEntity();
		Integer targetRankingDefinitionId = 
			(Integer)entityData.getValue(targetRankingDefinitionEntity, "TargetRankingDefinitionId");
		
		final DbExecuteSingleQuery query = prepareQueryParameters(getIdentity(), entityData);
		// prepareQueryParameters already throws for a missing identity or a missing query, so this
		// check covers a null returned by asSingleQuery.
		if (query == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate(
				"35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
		}
		
		final DataTable dataTable = _dbConnector.executeDataTable(query);	
		
		Data data = new Data(dataTable);	
		
		// The ranking measure picks the compared value: Value when MeasureForSequenceId equals
		// TargetRankingMeasure.Value, otherwise AccomplishedProgress.
		TargetRankingDefinition targetRankingDefinition = TargetRankingDefinition.find(targetRankingDefinitionId);
		boolean isSortByValue = 
			targetRankingDefinition.getMeasureForSequenceId() != null && 
			targetRankingDefinition.getMeasureForSequenceId().intValue() == TargetRankingMeasure.Value.getValue();
		
		IData result = this.prepareData(data, selectedPartyRoleId, rowCount, isSortByValue);
		
		return result;
	}	
	
	/**
	 * Adds a blank separator row with every column null, height 10, layout 3 and the
	 * ranking-section level. Its position argument to loadDataRow is countOrgStructureRow + 3.
	 */
	private DataRow createEmptyRow(Data data, int countOrgStructureRow) throws Exception
	{
		DataTable dataTable = data.getData();
		DataColumnCollection columns = dataTable.getColumns();
		
		int columnCount = columns.size();
		
		Object[] rowContent = new Object[columnCount];
		
		DataRow dataRow = dataTable.loadDataRow(rowContent, countOrgStructureRow + 3);
		dataRow.setIndividualHeight(10);
		dataRow.setValue(_layoutIdIndex, 3);
		dataRow.setValue(_orgStructureLevelToSortIndex, RankingSectionId);
		
		return dataRow;
	}
	
	/**
	 * Returns early when the indexes already exist or the collection is null; in the null case the
	 * flag stays false, so the next call tries again.
	 */
	private void createIndexes(DataRowCollection dataRowCollection)
	{
		if (_isIndexesCreated)
		{
			return;
		}
		
		if (dataRowCollection == null)
		{
			return;
		}
		
		_lpIndex = dataRowCollection.getColumnIndex("RowId");		
		_valueIndex = dataRowCollection.getColumnIndex("Value");
		_iconIdndex = dataRowCollection.getColumnIndex("IconId");
		_partyRoleIdIndex = dataRowCollection.getColumnIndex("PartyRoleId");
		_valueToBestIndex = dataRowCollection.getColumnIndex("ValueToBest");
		_valueToNextIndex = dataRowCollection.getColumnIndex("ValueToNext");
		_layoutIdIndex = dataRowCollection.getColumnIndex("LayoutId");		
		_selectedRowBackgroundColorIndex = dataRowCollection.getColumnIndex("SelectedRowBackgroundColor");
		_rowIdBackgroundColorIndex = dataRowCollection.getColumnIndex("RowIdBackgroundColor");	
		_orgStructureLevelToSortIndex = dataRowCollection.getColumnIndex("OrgStructureLevelToSort");
		_targetStereotypeIdIndex = dataRowCollection.getColumnIndex("TargetStereotypeId");
		_accomplishedProgressIndex = dataRowCollection.getColumnIndex("AccomplishedProgress");
		_valueFormatIndex = dataRowCollection.getColumnIndex("ValueFormat");
			
		_isIndexesCreated = true;	
	}
	 
	/**
	 * Rows are edited in place and the same Data is returned. Queued removals are applied only
	 * after all groups are processed, which keeps the first loop from changing the collection it
	 * walks.
	 */
	private IData prepareData(Data data, Integer selectedPartyRoleId, int rowCount,
		boolean sortByValue) throws Exception
	{
		DataRowCollection collection = data.getData().getRows();
		
		createIndexes(collection);
		
		int countOrgStructureRow = 0;
		
		List<DataRow> collectionToRemove = new ArrayList<DataRow>();
		
		Map<Integer, List<DataRow>> groupMap = new HashMap<Integer, List<DataRow>>();
		
		for (DataRow item : collection)
		{				
			Integer orgStructureLevelToSort = item.getValueAsInt(_orgStructureLevelToSortIndex);
			
			// Org-structure rows are dropped for limits 0 and 1 and counted otherwise; that count
			// later positions the separator row.
			if (orgStructureLevelToSort.intValue() != RankingSectionId)
			{
				if (rowCount == 0 || rowCount == 1)
				{
					collectionToRemove.add(item);
					
					continue;
				}
				
				countOrgStructureRow++;
			}
			
			// Rows keep their query order inside each group, and places and gaps below are
			// computed in that order.
			if (!groupMap.containsKey(orgStructureLevelToSort))
			{
				List<DataRow> list = new ArrayList<DataRow>();
				list.add(item);
	
				groupMap.put(orgStructureLevelToSort, list);
				
				continue;
			}
				
			List<DataRow> value = groupMap.get(orgStructureLevelToSort);			
			value.add(item);
		}
		
		// Groups come out of a HashMap in no fixed order, and each group's counters start afresh.
		for (Map.Entry<Integer, List<DataRow>> integerListEntry : groupMap.entrySet())
		{
			Integer key = integerListEntry.getKey();
			List<DataRow> dataRowList = integerListEntry.getValue();
			
			// i is the row's position in the group, index is its shared place, and currentRowId is
			// the selected row's position, which stays 1 if that row is absent.
			int i = 1;
			int index = i;
			int currentRowId = i;
			BigDecimal beforeValue = null;
			BigDecimal bestValue = null;
			BigDecimal lastBiggerValue = null;
			
			DataRow currentDataRow = null;
			
			for (DataRow item : dataRowList)
			{
				BigDecimal value;
				
				if (sortByValue)
				{
					value = item.getValueAsReal(_valueIndex);
				}
				else
				{
					// Progress is divided by DocumentMath.Hundred and the format is set to P, so a
					// stored 85 becomes 0.85 shown as a percentage.
					value = item.getValueAsReal(_accomplishedProgressIndex);
					
					if (value != null)
					{
						value = value.divide(DocumentMath.Hundred, RoundUtils.RoundMathContext);
					}
					
					//format procentowy
					item.setValue(_valueFormatIndex, "P");
				}

				//jeżeli wartosc poprzedniego wiersza jest rozna od nastepnego to lp sie zmienia
				if (beforeValue != null && (value == null || beforeValue.compareTo(value) != 0))
				{
					// Tied values share a place, and the next distinct value jumps to its
					// position: values 10, 10, 8 get places 1, 1, 3. A null value after a non-null
					// row also starts a new place.
					index = i;
				}
					
				Integer iconId = null;
				
				//dla lp z puli miejsc
				if (key.intValue() == RankingSectionId)
				{					
					// Only ranking rows get a place number; places 1 to 3 get an icon, and every
					// other place gets layout 2.
					item.setValue(_lpIndex, index);
					
					if (index == 1)
					{
						iconId = FirstPlaceIconId;
					}
					else if (index == 2)
					{
						iconId = SecondPlaceIconId;
					}
					else if (index == 3)
					{
						iconId = ThirdPlaceIconId;
					}
					
					if (iconId != null)
					{
						item.setValue(_iconIdndex, iconId);
					}
					else
					{
						item.setValue(_layoutIdIndex, 2);
					}
				}
				else
				{
					// Rows outside the ranking get layout 5 for KPI targets and 4 otherwise, with
					// no place number.
					Integer targetStereotypeId = item.getValueAsInt(_targetStereotypeIdIndex);
					
					//W przypadku celu KPI interesuje nas wartosc gdy nie ma jednostki
					if (targetStereotypeId != null && targetStereotypeId.intValue() == TargetStereotype.KPI.getValue())
					{
						item.setValue(_layoutIdIndex, 5);
					}
					else
					{
						//dla organizacji na która patrzy uzytkownik jednak nie ma przypisanego miejsca
						item.setValue(_layoutIdIndex, 4);
					}
				}				
				
				Integer partyRoleId = item.getValueAsInt(_partyRoleIdIndex);
				
				//wiersz dotyczy wybranej osoby
				if (selectedPartyRoleId != null && selectedPartyRoleId.equals(partyRoleId))
				{
					// bestValue is the first non-null value in the group, and lastBiggerValue is
					// the latest non-null value before this row; a null value on the selected row
					// counts as zero. Example: values 50, 40, 35 with the third selected give
					// ValueToBest 15 and ValueToNext 5, and a tie with the row before gives
					// ValueToNext 0. Neither gap is set when no earlier row has a value.
					currentRowId = i;
					
					currentDataRow = item;
					
					if (bestValue != null)
					{
						if (value == null)
						{
							value = BigDecimal.ZERO;
						}
						
						BigDecimal valueToBest = bestValue.subtract(value, RoundUtils.RoundMathContext);
						item.setValue(_valueToBestIndex, valueToBest);
					}
					
					if (lastBiggerValue != null)
					{
						if (value == null)
						{
							value = BigDecimal.ZERO;
						}
						
						BigDecimal valueToNext = lastBiggerValue.subtract(value, RoundUtils.RoundMathContext);
						item.setValue(_valueToNextIndex, valueToNext);
					}
					
					item.setValue(_selectedRowBackgroundColorIndex, -2101762);
					
					item.setValue(_rowIdBackgroundColorIndex, -2101762);
					
					// The selected row gets layout 1 unless it holds a top-three icon, which also
					// overrides the layouts 2, 4 and 5 set above.
					if (iconId == null)
					{
						item.setValue(_layoutIdIndex, 1);
					}
				}
				else
				{
					item.setValue(_selectedRowBackgroundColorIndex, CustomColor.DefaultDialogBackground);
				}
				
				// bestValue and lastBiggerValue are updated only after the selected-row step, so
				// the gaps always measure against earlier rows.
				if (lastBiggerValue == null || (value != null && lastBiggerValue.compareTo(value) != 0))
				{
					lastBiggerValue = value;
				}
				
				if (bestValue == null)
				{
					bestValue = value;
				}
			
				i++;
				beforeValue = value;
			}			
			
			// With a limit of 6 and more than 3 rows, the ranking keeps positions 1 to 3 plus the
			// selected position and its two neighbours, counted by position rather than by tied
			// place. Example: a selection at position 8 keeps 1, 2, 3, 7, 8 and 9, and because 8
			// is above 5 a blank separator row is added.
			if (key.intValue() == RankingSectionId && rowCount == 6 && collection.size() > 3)
			{
				int lp = 1;
				
				for(DataRow item : dataRowList)
				{
					//Po za pierwszą trójkę pozostajemy te miejsca w których jesteśmy i przed, i po nas
					if (lp > 3 && lp != currentRowId && lp != currentRowId - 1 && lp != currentRowId + 1)
					{
						collectionToRemove.add(item);
					}
					
					lp++;
				}
				
				if (currentRowId > 5)
				{
					createEmptyRow(data, countOrgStructureRow);
				}
				
				continue;
			}
			
			// With limit 0 the collection is replaced by just the selected row; the org-structure
			// rows were already queued for removal in the first loop.
			if (rowCount == 0 && currentDataRow != null)
			{
				collection.clear();
				collection.add(currentDataRow);
			}
		}
		
		if (!collectionToRemove.isEmpty())
		{
			collection.removeAll(collectionToRemove);
		}
	
		return data;
	}

	/**
	 * Przygotowanie parametrów zapytania do pobrania danych
	 * @param identity repozytotium
	 * @param entityData encja zawierająca dane potrzebne do wykonania zapytania
	 * @return zapytanie do wykonania
	 * @throws Exception
	 */
    private DbExecuteSingleQuery prepareQueryParameters(final RepositoryIdentity identity,
		final EntityData entityData) throws Exception
	{
        // Throws a translated LibraryException when the identity is null or when no query is
        // registered for its id. Otherwise the registered query is turned into a single query
        // built from the entity data.
        if (identity == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318",
				"Tożsamość repozytorium jest wymagana.", ContextType.Error));
		}
        
        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());

        if (query == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b",
				"Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
		}
		
        final DbExecuteSingleQuery dbQuery = query.asSingleQuery(entityData);

		return dbQuery;
	}
}
