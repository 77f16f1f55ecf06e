package mobile.touch.domain.entity.task;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Schedule line of an action definition. Both finders key it by the pair of EntityId and
 * ActionDefinitionScheduleId.
 */
public class ActionDefinitionSchedule extends TouchEntityElement
{
	private static final Entity _entity = EntityType.ActionDefinitionSchedule.getEntity();

	private int _actionDefinitionScheduleId;
	private Integer _entityId;
	private Integer _actionDefinitionId;
	private Date _dateStart;
	private Date _dateEnd;
	private Integer _isCurrent;

	/**
	 * Konstruktor domyslny.
	 */
	public ActionDefinitionSchedule()
	{
		super(_entity);
	}

	/**
	 * Konstruktor parametrowy.
	 */
	public ActionDefinitionSchedule(int id, Integer entityId, Integer actionDefinitionId, Date dateStart,
			Date dateEnd, Integer isCurrent)
	{
		// Values are stored as given. Nothing checks that dateStart precedes dateEnd or that the
		// Integer ids are non-null.
		super(_entity);

		_actionDefinitionScheduleId = id;
		_entityId = entityId;
		_actionDefinitionId = actionDefinitionId;
		_dateStart = dateStart;
		_dateEnd = dateEnd;
		_isCurrent = isCurrent;
	}

	/**
	 * Pobiera kolejnosc realizacji czynnosci
	 */
	public static ActionDefinitionSchedule find(int entityId, int actionDefinitionScheduleId) throws Exception
	{
		// The identity holds both key parts, and the finder receives them together as one
		// composite key.
		EntityIdentity entityIdentity = new EntityIdentity();
		
		entityIdentity.addValue("EntityId", entityId);
		entityIdentity.addValue("ActionDefinitionScheduleId", actionDefinitionScheduleId);
		
		return (ActionDefinitionSchedule)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	/**
	 * Pobiera kolejnosc realizacji czynnosci
	 * 
	 * @return kolejnosc realizacji czynnosci
	 */
	public static ActionDefinitionSchedule find(int entityId, int actionDefinitionScheduleId, Date dateStart,
			Date dateEnd) throws Exception
	{
		// Extends the same two-part key with the date range and a WithHistorical value of 1. All
		// five values go to the finder as one identity.
		EntityIdentity entityIdentity = new EntityIdentity();
		
		entityIdentity.addValue("EntityId", entityId);
		entityIdentity.addValue("ActionDefinitionScheduleId", actionDefinitionScheduleId);
		entityIdentity.addValue("DateStart", dateStart);
		entityIdentity.addValue("DateEnd", dateEnd);
		entityIdentity.addValue("WithHistorical", 1);
		
		return (ActionDefinitionSchedule)EntityElementFinder.find(entityIdentity, _entity);
	}

	// region Properties access

	/**
	 * Pobiera identyfiaktor definicji czynnosci.
	 * 
	 * @return identyfiaktor definicji czynnosci
	 */
	public Integer getActionDefinitionId()
	{
		return _actionDefinitionId;
	}

	/**
	 * Ustawia identyfiaktor definicji czynnosci.
	 * 
	 * @param actionDefinitionId
	 *            identyfiaktor definicji czynnosci
	 */
	public void setActionDefinitionId(Integer actionDefinitionId)
	{
		_actionDefinitionId = actionDefinitionId;
	}

	/**
	 * Pobiera identyfikator wiersza kolejnosci realizacji czynnosci.
	 * 
	 * @return identyfikator wiersza kolejnosci realizacji czynnosci
	 */
	public int getActionDefinitionScheduleId()
	{
		return _actionDefinitionScheduleId;
	}

	/**
	 * Ustawia identyfikator wiersza kolejnosci realizacji czynnosci.
	 * 
	 * @param actionDefinitionScheduleId
	 *            identyfikator wiersza kolejnosci realizacji czynnosci
	 */
	public void setActionDefinitionScheduleId(int actionDefinitionScheduleId)
	{
		_actionDefinitionScheduleId = actionDefinitionScheduleId;
	}
	
	/**
	 * Pobiera date zakonczenia
	 * 
	 * @return data zakonczenia
	 */
	public Date getDateEnd()
	{
		return _dateEnd;
	}

	/**
	 * Ustawia date zakonczenia
	 * 
	 * @param dateEnd
	 *            data zakonczenia
	 */
	public void setDateEnd(Date dateEnd)
	{
		_dateEnd = dateEnd;
	}

	/**
	 * Pobiera date rozpoczecia.
	 * 
	 * @return data rozpoczecia
	 */
	public Date getDateStart()
	{
		return _dateStart;
	}

	/**
	 * Ustawia date rozpoczecia.
	 * 
	 * @param dateStart
	 *            data rozpoczecia
	 */
	public void setDateStart(Date dateStart)
	{
		_dateStart = dateStart;
	}

	/**
	 * Pobiera identyfikator bazowy danych
	 * 
	 * @return identyfikator bazowy danych
	 */
	public Integer getEntityId()
	{
		return _entityId;
	}

	/**
	 * Ustawia identyfikator bazowy danych
	 * 
	 * @param entityId
	 *            identyfikator bazowy danych
	 */
	public void setEntityId(Integer entityId)
	{
		_entityId = entityId;
	}

	/**
	 * Czy jest elementem obowiazujacym
	 * 
	 * @return czy jest elementem obowiazujacym
	 */
	public Integer getIsCurrent()
	{
		return _isCurrent;
	}

	/**
	 * Ustawia czy jest elementem obowiazujacym
	 * 
	 * @param isCurrent
	 *            czy jest elementem obowiazujacym
	 */
	public void setIsCurrent(Integer isCurrent)
	{
		_isCurrent = isCurrent;
	}
	
	// endregion
}
