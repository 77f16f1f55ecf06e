package mobile.touch.domain.entity.survey;

import android.util.SparseArray;

import zallatia.common.ColumnsData;
import zallatia.common.OnErrorDetected;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.Application;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.staticcontainers.survey.OnSurveyElementStateChanged;
import mobile.touch.core.staticcontainers.survey.tools.SurveyUtils;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.survey.SurveyPageRepository;
import mobile.touch.repository.survey.SurveySectionRepository;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class SurveyPage extends TouchPersistanceEntityElement implements ISurveyElement
{	
	///<summary>
	///  Punkty złączenia AspectJ dla metod obsługiwanych przez TouchEntityElementAspect.
	///</summary>
	private static JoinPoint.EnclosingStaticPart cleanEntryValueChangedCollectionPart;
	
	private static JoinPoint.EnclosingStaticPart clearOnSurveyElementStateChangedPart;
	
	private static JoinPoint.EnclosingStaticPart notifyVisibilityChangedPart;
	
	private static JoinPoint.EnclosingStaticPart recalculateSurveyFormulasPart;
	
	///<summary>
	///  Mapa identyfikatorów encji na listy identyfikatorów wykluczonych elementów.
	///</summary>
	private Map<Integer, List<Integer>> _excludedElements = new HashMap<Integer, List<Integer>>();
	
	///<summary>
	///  Wewnętrzna kolekcja formuł strony ankiety.
	///</summary>
	private final List<SurveyFormula> _formulaCollection = new ArrayList<SurveyFormula>();
	
	///<summary>
	///  Komunikat informujący, że konfiguracja ankiety jest błędna.
	///</summary>
	private static final String DynamicDefinitionErrorMessage;
	
	///<summary>
	///  Encja strony. Niezbędna do utworzenia identyfiaktora encji po Id.
	///</summary>
	private static final Entity Entity;
	
	///<summary>
	///  Lista definicji linii.
	///</summary>
	private List<SurveySectionLineDefinition> _lineDefinitions = new ArrayList<SurveySectionLineDefinition>();
	
	///<summary>
	///  Lista manualnych definicji linii.
	///</summary>
	private List<SurveySectionLineDefinition> _manualLlineDefinitions = new ArrayList<SurveySectionLineDefinition>();
	
	///<summary>
	///  Lista definicji odpowiedzi zadań.
	///</summary>
	private List<SurveySectionEntryDefinition> _sectionEntryDefinitionCollection = new ArrayList<SurveySectionEntryDefinition>();
	
	///<summary>
	///  Wewnętrzna mapa z dodatkową dynamiczną definicją ankiety.
	///</summary>
	private SparseArray<SurveySectionEntryDefinition> _sectionEntryDefinitionMap = new SparseArray<SurveySectionEntryDefinition>();
	
	///<summary>
	///  Kolelcja sekcji usuniętych.
	///</summary>
	private List<SurveySection> _sectionsToDelete = new ArrayList<SurveySection>();
	
	///<summary>
	///  Kolekcja sekcji należących do strony ankiety.
	///</summary>
	private List<SurveySection> _surveySection = new ArrayList<SurveySection>();
	
	///<summary>
	///  Repozytorium sekcji.
	///</summary>
	private SurveySectionRepository _sectionRepository;
	
	///<summary>
	///  Zdarzenie obsługujące zmianę wartości wpisu.
	///</summary>
	private OnEntryValueChanged _entryValueChanged;
	
	///<summary>
	///  Zdarzenie obsługujące zmianę stanu strony.
	///</summary>
	private OnSurveyElementStateChanged _stateChanged;
	
	///<summary>
	///  Zdarzenie obsługujące zmianę zawartości strony.
	///</summary>
	private OnSurveyPageContentChanged _surveyPageContentChanged;
	
	private Integer _auditedSurveyPageId;

	private ColumnsData _columns;

	///<summary>
	///  Identyfikator komponentu.
	///</summary>
	private Integer _componentId;
	
	private DataSource _dataSource;

	private List<Document> _documentsForProductsList;
	
	private int _id;

	///<summary>
	///  Flaga określająca czy identyfikator komponentu jest oryginalny.
	///</summary>
	private boolean _isOriginalComponentId;
	
	///<summary>
	///  Wartość określająca, czy strona jest widoczna w ankiecie.
	///</summary>
	private Boolean _isVisible;
	
	///<summary>
	///  Bazowa definicja strony.
	///</summary>
	private SurveyPageDefinition _surveyPageDefinition;
	
	///<summary>
	///  Identyfikator ankiety, której dotyczy definicja strony.
	///</summary>
	private int _surveyId;
	
	///<summary>
	///  Identyfikator definicji strony ankiety, której dotyczy strona.
	///</summary>
	private int _surveyPageDefinitionId;
	
	///<summary>
	///  Ankieta, do której należy strona.
	///</summary>
	private Survey _survey;
	
	///<summary>
	///  Klucz do identyfikacji stron ankiety.
	///</summary>
	private SurveyElementKey _surveyElementKey;
	
	///<summary>
	///  Tworzy statyczne części punktów złączenia AspectJ dla metod obsługiwanych przez TouchEntityElementAspect.
	///</summary>
	private static void initStaticParts()
	{
		// The method names in these signatures must match the real methods, because the advice
		// passes the signature name to EntityOperationManager when looking for a handler.
		Factory factory = new Factory("SurveyPage.java", SurveyPage.class);

		cleanEntryValueChangedCollectionPart = factory.makeESJP("method-execution", factory.makeMethodSig("1", "cleanEntryValueChangedCollection", "mobile.touch.domain.entity.survey.SurveyPage", "", "", "java.lang.Exception", "void"), 294);
		
		clearOnSurveyElementStateChangedPart = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearOnSurveyElementStateChanged", "mobile.touch.domain.entity.survey.SurveyPage", "", "", "java.lang.Exception", "void"), 302);
		
		notifyVisibilityChangedPart = factory.makeESJP("method-execution", factory.makeMethodSig("1", "notifyVisibilityChanged", "mobile.touch.domain.entity.survey.SurveyPage", "", "", "java.lang.Exception", "void"), 691);
		
		recalculateSurveyFormulasPart = factory.makeESJP("method-execution", factory.makeMethodSig("1", "recalculateSurveyFormulas", "mobile.touch.domain.entity.survey.SurveyPage", "", "", "java.lang.Exception", "void"), 727);
	}
	
	/**
	 * initStaticParts runs first so the join point parts exist before any wrapper method runs.
	 * Entity must be set before any instance is built, as both constructors pass it to super. The
	 * error message is translated once at class load, with the Polish text as fallback.
	 */
	static
	{
		initStaticParts();
		
		DynamicDefinitionErrorMessage = Dictionary.getInstance().translate("d9ff0536-6793-4840-867b-5aca42229b49", "Błędna konfiguracja ankiety.\nSkontaktuj się z administratorem systemu.", ContextType.UserMessage);					
		
		Entity = EntityType.SurveyPage.getEntity();
	}
	
	///<summary>
	///  Inicjuje nową instancja klasy strony ankiety.
	///</summary>
	public SurveyPage()
	{
		this(null);
	}
	
	///<summary>
	///  Inicjuje nową instancja klasy strony ankiety.
	///</summary>
	///<param name="survey">Ankieta, do której należy dana strona.</param>
	public SurveyPage(Survey survey)
	{
		// The survey goes only to the superclass. _survey stays null until setSurvey is called.
		super(Entity, survey);
	}
	
	///<summary>
	///  Odnajduje stronę ankiety po przekazanym identyfikatorze.
	///</summary>
	///<param name="surveyPageId">Identyfikator strony ankiety.</param>
	///<returns>Instancja typu <see cref="SurveyPage"/>.</returns>
	public static SurveyPage find(int surveyPageId) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("SurveyPageId", surveyPageId);
		return (SurveyPage)EntityElementFinder.find(entityIdentity, Entity);
	}
	
	///<summary>
	///  Dodaje kolekcję definicji linii.
	///</summary>
	///<param name="collection">Kolekcja definicji linii.</param>
	public void addLineDefinitions(Collection<SurveySectionLineDefinition> collection)
	{
		if (collection != null)
		{
			Iterator<SurveySectionLineDefinition> collectionIterator = collection.iterator();

			while(collectionIterator.hasNext())
			{
				SurveySectionLineDefinition lineDefinition = collectionIterator.next();

				// Manual line definitions go into both lists. A non-empty manual list is what
				// makes canAddSection return true. The fill mode must be non-null.
				if (lineDefinition.getSurveyLineFillMode().equals(SurveyLineFillMode.Manual))
				{
					_manualLlineDefinitions.add(lineDefinition);
				}
				
				_lineDefinitions.add(lineDefinition);
			}
		}
	}
	
	///<summary>
	///  Dodaje nowe sekcje do strony ankiety.
	///</summary>
	///<param name="sections">Sekcje.</param>
	public void addSurveySections(List<SurveySection> sections) throws Exception
	{
		if (sections != null)
		{
			this._surveySection.addAll(sections);

			// Sections join this page's own list even without a survey. Registration with the
			// survey, formula setup, exclusions and un-queuing of deletions happen only when a
			// survey is set. There is no deduplication, so adding the same section twice lists it
			// twice.
			if (_survey != null)
			{
				_survey.addSections(this, sections);
				
				_survey.initializeFormulasForSections(sections);

				excludeElementsFromSections(sections);

				removeSectionsFromDeleted(sections);
			}
		}
	}
	
	///<summary>
	///  Sprawdza, czy ankieta może być dynamicznie zmieniana (czy dopuszczalne jest dynamiczne dodawanie sekcji).
	///</summary>
	///<returns>true - jeśli ankieta może być dynamicznie zmieniana; w przeciwnym przypadku false.</returns>
	public boolean canAddSection()
	{
		return _manualLlineDefinitions.isEmpty() == false;
	}
	
	///<summary>
	///  Pobranie logicznej wartości stwierdzającej, czy strona ankiety powinna być
	///  brana pod uwagę podczas analizy stron w wyrażeniach.
	///</summary>
	///<returns>
	///  Jeśli wartość jest 'true' strona powinna być brana pod uwagę, w przeciwnym przypadku, strona nie powinna być brana pod uwagę.
	///</returns>
	public boolean canBeUsedInExpressions() throws Exception
	{
		boolean result;
		
		// Requires the page definition to be set. Pages with DontSave or SaveIfVisible count in
		// expressions only while visible, and every other save mode always counts.
		SurveyElementSaveMode saveMode = this._surveyPageDefinition.getSurveyElementSaveMode();

		switch(saveMode)
		{
			case DontSave:
			case SaveIfVisible:
				result = this.isVisible();
				break;
			default:
				result = true;
				break;
		}
		
		return result;
	}
	
	///<summary>
	///  Sprawdza, czy konfiguracja ankiety została poprawnie zdefiniowana.
	///</summary>
	///<param name="loopDetected">Zdarzenie, do którego przekazywane jest wykrycie błędnej konfiguracji ankiety.</param>
	///<exception cref="Exception">Rzucane wyjątki.
	///</exception>
	public void checkIfDefinitionIsValid(OnErrorDetected loopDetected) throws Exception
	{
		// Requires a survey to be set.
		Integer linkedEntityId = this._survey.getLinkedEntityId();
		Integer consumerPromotionId = this._survey.getLinkedEntityElementId();		

		boolean hasError = false;
		
		Iterator<SurveySection> iterator = _surveySection.iterator();

		// The scan stops at the first failing section. continue rechecks the loop condition, which
		// is false once hasError is set, so at most one error is raised.
		while (iterator.hasNext() && !hasError)
		{
			SurveySection item = iterator.next();
			
			// The switch unboxes this Integer, so every section must have a non-null line mode id.
			Integer modeId = item.getSurveySectionLineModeId();

			switch (modeId)
			{
				///Sekcja wymagająca powiązania ankiety z promocją konsumencką.
				case 3:

					if (linkedEntityId != EntityType.ConsumerPromotion.getValue())
					{
						hasError = true;
						continue;
					}

					hasError = false;
					break;

				///Sekcja powiązana z dynamiczną definicją ankiety.
				case 4:

					Integer surveySectionDefinitionId = item.getSurveySectionDefinitionId();
					SurveySectionRepository sectionRepository = getSectionRepository();
					
					// The survey's linked entity element id is passed as the promotion id for the
					// repository check.
					if (sectionRepository.checkIfDefinitionIsValid(consumerPromotionId, surveySectionDefinitionId) == false)
					{
						hasError = true;
						continue;
					}

					hasError = false;
					break;

				default:
					
					hasError = false;
					break;
			}
		}

		if (hasError)
		{
			this.raiseError(loopDetected);
		}		
	}
	
	///<summary>
	///  Czyści kolekcję zdarzeń dla zmiany wartości wpisu na stronie ankiety.
	///</summary>
	@Override
	public void cleanEntryValueChangedCollection() throws Exception
	{
		// Before advice runs first, then either the operation manager or the local body. The after
		// advice sits in finally, so it runs even when either of them throws.
		JoinPoint joinPoint = Factory.makeJP(cleanEntryValueChangedCollectionPart, this, this);
		
		TouchEntityElementAspect aspectInstance = TouchEntityElementAspect.aspectOf();
		
		try {
			
			aspectInstance.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,cleanEntryValueChangedCollectionPart);
				
			adviceCleanEntryValueChangedCollection(this, joinPoint, aspectInstance, null, joinPoint, cleanEntryValueChangedCollectionPart);
		
		} finally {
		
			aspectInstance.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,cleanEntryValueChangedCollectionPart);
		}
	}
	
	///<summary>
	///  Wykonuje czyszczenie kolekcji zdarzeń, o ile menedżer operacji encji nie obsłużył operacji.
	///</summary>
	private static final void adviceCleanEntryValueChangedCollection(SurveyPage elementInstance, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart){
		
		try {
			EntityOperationManager manager = EntityOperationManager.getInstance();
			// The application is assigned on every call, before dispatch.
			manager.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			
			// When around returns true, the manager has handled the operation and the local body
			// is skipped. The lookup uses the declaring class's simple name and the method name
			// from the static part.
			if (!manager.around(entity, entityMapping, methodName)){
				
				doCleanEntryValueChangedCollection(elementInstance, joinPoint);
			}
		
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}
	
	private static final void doCleanEntryValueChangedCollection(SurveyPage elementInstance, JoinPoint joinPoint){
		
		// Only the handler is dropped. Formulas registered with it stay in _formulaCollection.
		if (elementInstance._entryValueChanged != null){
			
			elementInstance._entryValueChanged = null;
		}
	}
	
	///<summary>
	///  Czyści referencję do obsługi zdarzenia zmiany stanu strony ankiety.		
	///</summary>
	@Override
	public void clearOnSurveyElementStateChanged() throws Exception
	{
		JoinPoint joinPoint = Factory.makeJP(clearOnSurveyElementStateChangedPart, this, this);
		
		TouchEntityElementAspect aspectInstance = TouchEntityElementAspect.aspectOf();
		
		try {
			
			aspectInstance.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,clearOnSurveyElementStateChangedPart);
				
			adviceClearOnSurveyElementStateChanged(this, joinPoint, aspectInstance, null, joinPoint, clearOnSurveyElementStateChangedPart);
		
		} finally {
		
			aspectInstance.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,clearOnSurveyElementStateChangedPart);
		}
	}
	
	///<summary>
	///  Wykonuje czyszczenie referencji do obsługi zmiany stanu, o ile menedżer operacji encji nie obsłużył operacji.
	///</summary>
	private static final void adviceClearOnSurveyElementStateChanged(SurveyPage elementInstance, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart){
		
		try {
			EntityOperationManager manager = EntityOperationManager.getInstance();
			manager.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			
			if (!manager.around(entity, entityMapping, methodName)){
				
				doClearOnSurveyElementStateChanged(elementInstance, joinPoint);
			}
		
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}
	
	private static final void doClearOnSurveyElementStateChanged(SurveyPage elementInstance, JoinPoint joinPoint){
		
		elementInstance._stateChanged = null;
	}
	
	///<summary>
	///  Porównuje bieżący obiekt z innym obiektem.
	///</summary>
	///<param name="object">Obiekt, który ma być porównany z bieżącym obiektem.</param>
	///<returns>
	///  Wartość <see langword="true" />, jeśli wystąpienie jest równe obiektowi <paramref name="object" />; 
	///  w przeciwnym razie wartość <see langword="false" />.
	///</returns>
	@Override
	public boolean equals(Object object)
	{
		boolean result;

		if (this == object)
		{
			result = true;
		}
		else
		{		
			if (object == null || getClass() != object.getClass())
			{
				result = false;
			}
			else
			{
				SurveyPage that = (SurveyPage)object;

				// Pages are equal when they share a page definition id, whatever their other
				// state. hashCode returns the same id, so a page must not change its definition id
				// while it is held in a hash-based collection.
				result = _surveyPageDefinitionId == that._surveyPageDefinitionId;
			}
		}
		
		return result;
	}
	
	///<summary>
	///  Odnosi się do formuły zmiany koloru tła dla strony.
	///</summary>
	///<returns>Formuła zmiany koloru tła dla strony ankiety.</returns>
	@Override
	public SurveyFormula getBackgroundColorTransformedFormula()
	{
		return null;
	}
	
	public Integer getAuditedSurveyPageId()
	{
 		return _auditedSurveyPageId;
	}

	public void setAuditedSurveyPageId(Integer value)
	{
 		_auditedSurveyPageId = value;
	}

	public ColumnsData getColumnsData()
	{
		return _columns;
	}

	public void setColumnsData(ColumnsData value)
	{
		_columns = value;
	}

	public Integer getComponentId()
	{
 		return _componentId;
	}

	public void setComponentId(Integer value)
	{
 		_componentId = value;
	}

	public DataSource getDataSource()
	{
		return _dataSource;
	}

	public void setDataSource(DataSource value)
	{
		_dataSource = value;
	}

	public List<Document> getDocumentsForProductsList()
	{
		return _documentsForProductsList;
	}

	public void setDocumentsForProductsList(List<Document> value)
	{
		_documentsForProductsList = value;
	}

	///<summary>
	///  Pobiera identyfikator reguły włączającej element.
	///</summary>
	///<returns>Identyfikator reguły włączającej interaktywny element. Element zostanie włączony, gdy zostanie włączona przez nią wskazana reguła.</returns>
	@Override
	public Integer getEnabledRuleSetId()
	{
		return null;
	}
	
	///<summary>
	///  Odnosi się do formuły włączającej element.
	///</summary>
	///<returns>Formuła dla włączonego elementu ankiety.</returns>
	@Override
	public SurveyFormula getEnabledTransformedFormula()
	{
		return null;
	}
	
	///<summary>
	///  Odnosi się do kolekcji zadań należących do wszystkich sekcji.
	///</summary>
	///<returns>Zadania należące do wszystkich sekcji.</returns>
	public List<SurveySectionEntry> getEntryCollection()
	{
		// A fresh list is built on each call in section order, so changing it does not affect the
		// sections' own lists.
		List<SurveySectionEntry> entryCollection = new ArrayList<SurveySectionEntry>();
		
		Iterator<SurveySection> iterator = _surveySection.iterator();
		
		while (iterator.hasNext())
		{
			SurveySection item = iterator.next();

			List<SurveySectionEntry> sectionEntryCollection = item.getSurveySectionEntry();
			entryCollection.addAll(sectionEntryCollection); 
		}
		
		return entryCollection;
	}
	
	///<summary>
	///  Odnosi się do kolekcji identyfikatorów encji (kluczy) oraz odpowiadających tym encjom identyfikatorów wykluczonych elementów (wartości).
	///</summary>
	///<returns>Lista wykluczonych elementów.</returns>
	public Map<Integer, List<Integer>> getExcludedElementsCollection()
	{
		return _excludedElements;
	}
	
	///<summary>
	///  Odnosi się do formuł strony ankiety.
	///</summary>
	@Override
	public List<SurveyFormula> getFormulas()
	{
		return _formulaCollection;
	}

	///<summary>
	///  Lokalny identyfikator strony.
	///</summary>
	public int getId()
	{
		return _id;
	}

	public void setId(int value) throws Exception
	{
		_id = value;

		// The property change is raised before the entity is marked modified. The other id setters
		// follow the same order.
		this.onPropertyChange("Id", _id);
		
		this.modified();
 	}
	
	///<summary>
	///  Lista definicji linii.
	///</summary>
	public List<SurveySectionLineDefinition> getLineDefinitions()
	{
		return _lineDefinitions;
	}
	
	///<summary>
	///  Lista manualnych definicji linii.
	///</summary>
	public List<SurveySectionLineDefinition> getManualLineDefinitions()
	{
		return _manualLlineDefinitions;
	}
	
	///<summary>
	///  Odnosi się do atrybutu zawierającego identyfikator reguły, która determinuje, czy strona ankiety jest wymagana.
	///</summary>
	///<returns>Wymagalność strony ankiety.</returns>
	@Override
	public Integer getRequiredRuleSetId()
	{
		return null;
	}
	
	///<summary>
	///  Odnosi się do formuły wymagalności elementu ankiety.
	///</summary>
	///<returns>Formuła dla wymaganego elementu ankiety.</returns>
	@Override
	public SurveyFormula getRequiredTransformedFormula()
	{
		return null;
	}
	
	///<summary>
	///  Mapa z dodatkową dynamiczną definicją ankiety.
	///</summary>
	public SparseArray<SurveySectionEntryDefinition> getSectionEntryDefinitionCache()
	{
		return _sectionEntryDefinitionMap;
	}
	
	///<summary>
	///  Kolekcja definicji odpowiedzi zadań.
	///</summary>
	public List<SurveySectionEntryDefinition> getSectionEntryDefinitionCollection()
	{
		return _sectionEntryDefinitionCollection;
	}
	
	///<summary>
	///  Odnosi się do listy sekcji usuniętych.
	///</summary>
	///<value>Kolekcja sekcji usuniętych.</value>
	public List<SurveySection> getSectionsToDelete()
	{
		return _sectionsToDelete;
	}
	
	///<summary>
	///  Odnosi się do listy identyfikatorów sekcji usuniętych.
	///</summary>
	///<value>Identyfikatory sekcji usuniętych.</value>
	public List<Integer> getSectionsToDeletedIds()
	{
		List<Integer> result = new ArrayList<Integer>();
		
		Iterator<SurveySection> iterator = _sectionsToDelete.iterator();
		
		while (iterator.hasNext())
		{
			SurveySection section = iterator.next();
			
			int surveySectionId = section.getId();

			// Sections with id 0 are left out of the result.
			if (surveySectionId != 0)
			{
				result.add(surveySectionId);
			}
		}
		
		return result;
	}
	
	///<summary>
	///  Ankieta, do której należy strona.
	///</summary>
	public Survey getSurvey()
	{
		return _survey;
	}

	///<summary>
	///  Ankieta, do której należy strona.
	///</summary>
	public void setSurvey(Survey value)
	{
		_survey = value;
 	}

	public SurveyElementKey getSurveyElementKey()
	{
		return _surveyElementKey;
	}

	public void setSurveyElementKey(SurveyElementKey value)
	{
		_surveyElementKey = value;
	}

	///<summary>
	///  Identyfikator ankiety, które dotyczy strona.
	///</summary>
	public int getSurveyId()
	{
		return _surveyId;
	}

	///<summary>
	///  Identyfikator ankiety, które dotyczy strona.
	///</summary>
	public void setSurveyId(int value) throws Exception
	{
		_surveyId = value;

		this.onPropertyChange("SurveyId", _surveyId);

		this.modified();
 	}
	
	public SurveyPageDefinition getSurveyPageDefinition()
	{
		return _surveyPageDefinition;
	}

	///<summary>
	///  Identyfikator definicji strony ankiety, której dotyczy strona ankiety.
	///</summary>
	public int getSurveyPageDefinitionId()
	{
		return _surveyPageDefinitionId;
	}

	///<summary>
	///  Identyfikator definicji strony ankiety, której dotyczy strona ankiety.
	///</summary>
	public void setSurveyPageDefinitionId(int value) throws Exception
	{
		_surveyPageDefinitionId = value;
		// The page definition and entry definitions are loaded here through the survey's
		// repository, so setSurvey must be called first. Without a survey, a repository built with
		// null is used.
		_surveyPageDefinition = SurveyPageDefinition.find(_surveyPageDefinitionId);
		SurveyPageRepository pageRepository = this.getPageRepository();
		List<SurveySectionEntryDefinition> entryDefinitionCollection = pageRepository.getEntryDefinitionForPageDefinition(_survey, _surveyPageDefinitionId);

		// Entry definitions are appended, so setting the definition id twice accumulates both sets
		// in the list.
		this.setEntryDefinitionCollection(entryDefinitionCollection);
		this.onPropertyChange("SurveyPageDefinitionId", _surveyPageDefinitionId);

		this.modified();
 	}
	
	///<summary>
	///  Kolekcja sekcji należących do strony ankiety.
	///</summary>
	public List<SurveySection> getSurveySection()
	{
		return _surveySection;
	}
	
	///<summary>
	///  Kolekcja sekcji należących do strony ankiety.
	///</summary>
	public void setSurveySection(List<SurveySection> surveySection)
	{
		// Unlike addSurveySections, this appends without registering sections with the survey or
		// initializing their formulas. It does not replace the current list.
		if (surveySection != null)
		{
			this._surveySection.addAll(surveySection);

			this.excludeElementsFromSections(surveySection);
		}
	}
	
	///<summary>
	///  Pobranie definicji odpowiedzi zadania o podanym przez identyfikatorze.
	///</summary>
	///<param name="surveySectionEntryDefinitionId">Identyfikator definicji odpowiedzi zadania.</param>
	///<returns>Definicja odpowiedź zadania.</returns>
	public SurveySectionEntryDefinition getSurveySectionEntryDefinition(Integer surveySectionEntryDefinitionId)
	{
		return _sectionEntryDefinitionMap.get(surveySectionEntryDefinitionId);
	}
			
	///<summary>
	///  Odnosi się do formuły zmiany koloru tekstu dla strony.
	///</summary>
	///<returns>Formuła zmiany koloru tekstu dla strony ankiety.</returns>
	@Override
	public SurveyFormula getTextColorTransformedFormula()
	{
		return null;
	}
	
	///<summary>
	///  Pobiera identyfikator reguły widzialności elementu ankiety.
	///</summary>
	///<returns>Identyfikator reguły widzialności elementu ankiety.</returns>
	@Override
	public Integer getVisibleRuleSetId()
	{
		Integer visibleRuleSetId = null;
		
		if(_surveyPageDefinition != null)
		{
			visibleRuleSetId = _surveyPageDefinition.getVisibleRuleSetId();
		}
		
		return visibleRuleSetId;
	}
	
	///<summary>
	///  Odnosi się do formuły widzialności elementu ankiety.
	///</summary>
	///<returns>Formuła dla widzialnego elementu ankiety.</returns>
	@Override
	public SurveyFormula getVisibleTransformedFormula()
	{
		// There is no null guard here, unlike getVisibleRuleSetId, so the page definition must be
		// set before visibility is computed.
		return _surveyPageDefinition.getVisibleTransformedFormula();
	}	
	
	///<summary>
	///  Zwraca kod haszujący dla bieżącego obiektu.
	///</summary>
	///<returns>
	///  Kod haszujący dla bieżącego obiektu.
	///</returns>
	@Override
	public int hashCode()
	{
		// Must stay derived from the definition id alone to agree with equals.
		return getSurveyPageDefinitionId();
	}
	
	///<summary>
	///  Flaga określająca czy identyfikator komponentu jest oryginalny.
	///</summary>
	public boolean isOriginalComponentId()
	{
 		return _isOriginalComponentId;
	}

	///<summary>
	///  Pobiera wartość określającą, czy strona ankiety jest widoczna.
	///</summary>
	///<returns>Jeśli wartość jest 'true' strona ankiety jest widoczna.</returns>
	///<exception cref="Exception">
	///  Rzucane wyjątki przy odwołaniu do 'recalculateVisibility'.
	///</exception>
	@Override
	public boolean isVisible() throws Exception
	{
		// Visibility is computed lazily on first read. recalculateVisibility ends in setVisible,
		// which leaves _isVisible non-null before the unboxing return.
		if (_isVisible == null)
		{
			this.recalculateVisibility();
		}
		
		return _isVisible;
	}
	
	///<summary>
	///  Ustawia wartość określającą, czy strona ankiety jest widoczna.
	///</summary>
	///<param name="value">
	///  Jeśli wartość jest 'true' strona ankiety jest widoczna, w przeciwnym przypadku jest ukryta.
	///</param>
	///<exception cref="Exception">
	///  Rzucane wyjątki przy odwołaniu do 'notifyVisibilityChanged' lub zgłoszeniu błędów w systemie.
	///</exception>
	@Override
	public void setVisible(boolean value) throws Exception
	{
		// Only the first assignment or an actual change does any work. Repeated calls with the
		// same value fire no notifications.
		if (_isVisible == null || !_isVisible.equals(value))
		{
			_isVisible = value;

			// While the owning survey is still initializing, only the value is stored. Sections,
			// listeners and formulas are updated only when the page has no survey or the survey is
			// initialized.
			if (_survey == null || _survey.isInitialized())
			{
				// Sections are updated before listeners are told, so handlers see sections that
				// already match the page visibility. Formulas that depend on this page are
				// recalculated last.
				this.updateSectionVisibility();

				this.notifyVisibilityChanged();
				this.notifySurveyContentChanged(this);

				if (_survey != null)
				{
					_survey.recalculateVisibleFormulasDependFromElement(this);
				}
			}
		}
	}
	
	///<summary>
	///  Powiadamia, że zawartość strony ankiety uległa zmianie.
	///</summary>
	///<param name="surveyPage">Strona ankiety.</param>
	///<exception cref="Exception">
	///  Rzucane wyjątki przy odwołaniu do 'notifySurveyContentChanged' lub zgłoszeniu błędów w systemie.
	///</exception>
	public void notifySurveyContentChanged(ISurveyElement surveyPage) throws Exception
	{
		if (_survey != null)
		{
			_survey.notifySurveyContentChanged(surveyPage);
		}
	}
	
	///<summary>
	///  Wykonuje powiadomienie o zmianie widzialności, o ile menedżer operacji encji nie obsłużył operacji.
	///</summary>
	private static final void adviceNotifyVisibilityChanged(SurveyPage elementInstance, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart){
		
		try {
			EntityOperationManager manager = EntityOperationManager.getInstance();
			manager.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			
			if (!manager.around(entity, entityMapping, methodName)){
				
				doNotifyVisibilityChanged(elementInstance, joinPoint);
			}
		
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}
	
	///<summary>
	///  Powiadamia o zmianie wartości określającej, czy strona ankiety jest widoczna.
	///</summary>
	private static final void doNotifyVisibilityChanged(SurveyPage elementInstance, JoinPoint joinPoint){
		
		try {
			if (elementInstance._stateChanged != null){
				
				// The listener receives the cached visibility, which setVisible assigns before
				// calling notifyVisibilityChanged.
				elementInstance._stateChanged.onVisibilityChanged(elementInstance._isVisible);
			}
		
		} catch (Throwable exception) {
			throw rethrow(exception);
		}		
	}
		
	///<summary>
	///  Powiadamia o zmianie wartości określającej, czy strona ankiety jest widoczna.
	///</summary>
	public void notifyVisibilityChanged() throws Exception
	{
		// Same before, around and after sequence as cleanEntryValueChangedCollection.
		JoinPoint joinPoint = Factory.makeJP(notifyVisibilityChangedPart, this, this);
		
		TouchEntityElementAspect aspectInstance = TouchEntityElementAspect.aspectOf();
		
		try{
			
			aspectInstance.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,notifyVisibilityChangedPart);
				
			adviceNotifyVisibilityChanged(this, joinPoint, aspectInstance, null, joinPoint, notifyVisibilityChangedPart);
		
		} finally {
		
			aspectInstance.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,notifyVisibilityChangedPart);
		}
	}
	
	///<summary>
	///  Ponownie pobiera wartość koloru tła po zmianie kontekstu lub stanu.
	///</summary>
	///<returns>true - jeśli kolor tła uległ zmianie; w przeciwnym przypadku false.</returns>
	@Override
	public boolean recalculateBackgroundColor()
	{
		return false;
	}
	
	///<summary>
	///  Ponownie pobiera wartość określającą, czy strona ankiety jest włączona.
	///</summary>
	///<returns>true - jeśli wartość włączenia strony ankiety uległa zmianie; w przeciwnym przypadku false.</returns>
	@Override
	public boolean recalculateEnabled() throws Exception
	{
		return false;
	}
	
	///<summary>
	///  Ponownie pobiera wartość określającą, czy strona ankiety jest wymagana.
	///</summary>
	///<returns>true - jeśli wartość wymagalności strony ankiety uległa zmianie; w przeciwnym przypadku false.</returns>
	@Override
	public boolean recalculateRequired() throws Exception
	{
		return false;
	}
	
	///<summary>
	///  Wykonuje przeliczenie formuł, o ile menedżer operacji encji nie obsłużył operacji.
	///</summary>
	private static final void adviceRecalculateSurveyFormulas(SurveyPage elementInstance, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart){
		
		try {
			EntityOperationManager manager = EntityOperationManager.getInstance();
			manager.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			
			if (!manager.around(entity, entityMapping, methodName)){
				
				doRecalculateSurveyFormulas(elementInstance, joinPoint);
			}
		
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}
	
	///<summary>
	///  Pobranie aktualnych wartości dla formuł zdefiniowanych dla strony ankiety.
	///</summary>
	private static final void doRecalculateSurveyFormulas(SurveyPage elementInstance, JoinPoint joinPoint){
		
		try {
			
		if (elementInstance._entryValueChanged != null){
				
			// The handler receives every formula registered on this page in one call.
			elementInstance._entryValueChanged.valueChanged(elementInstance._formulaCollection, elementInstance);
		}
		
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}	
	
	///<summary>
	///  Pobranie aktualnych wartości dla formuł zdefiniowanych dla strony ankiety.
	///</summary>
	public void recalculateSurveyFormulas() throws Exception
	{
		// Same before, around and after sequence as cleanEntryValueChangedCollection.
		JoinPoint joinPoint = Factory.makeJP(recalculateSurveyFormulasPart, this, this);
		
		TouchEntityElementAspect aspectInstance = TouchEntityElementAspect.aspectOf();
		
		try{
			
			aspectInstance.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint,recalculateSurveyFormulasPart);
			
			adviceRecalculateSurveyFormulas(this, joinPoint, aspectInstance, null, joinPoint, recalculateSurveyFormulasPart);
		
		} finally {
		
			aspectInstance.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint,recalculateSurveyFormulasPart);
		}
	}
	
	///<summary>
	///  Ponownie pobiera wartość koloru tekstu po zmianie kontekstu lub stanu.
	///</summary>
	///<returns>true - jeśli aktualizacja koloru tekstu ma inną wartość niż bazowa; w przeciwnym przypadku false.</returns>
	@Override
	public boolean recalculateTextColor()
	{
		return false;
	}
	
	///<summary>
	///  Ponownie pobiera wartość określającą, czy strona ankiety jest widoczna.
	///</summary>
	///<returns>true - jeśli wartość widzialności strony ankiety uległa zmianie; w przeciwnym przypadku false.</returns>
	///<exception cref="Exception">
	///  Wyjątek jest zgłaszany, w przypadku błędu podczas wyliczania wartości widzialności.
	///</exception>
	@Override
	public boolean recalculateVisibility() throws Exception
	{		
		Integer visibleRuleSetId = this.getVisibleRuleSetId();
		SurveyFormula visibleFormula = getVisibleTransformedFormula();

		boolean isVisible = SurveyUtils.calculateRuleAndFormula(visibleRuleSetId, visibleFormula, _survey, this);

		// Computed before setVisible overwrites the cached value, so the old value is still
		// available for the comparison.
		boolean visibilityChanged = !Binding.objectsEqual(isVisible, _isVisible);

		this.setVisible(isVisible);

		return visibilityChanged;
	}
	
	///<summary>
	///  Usuwa sekcję z zbioru sekcji strony.
	///</summary>
	///<param name="section">Sekcja.</param>
	public void removeSection(SurveySection section) throws Exception
	{
		if (section != null)
		{
			EntityState sectionState = section.getState();

			// The state is read before removal. Sections that were still New are just dropped,
			// while all others are queued in _sectionsToDelete.
			boolean isNew = sectionState.equals(EntityState.New);

			if (_surveySection.remove(section))
			{
				if (isNew == false)
				{
					_sectionsToDelete.add(section);
				}
			}
			
			// Survey cleanup and the removal notification run even when the section was not in
			// this page's list.
			if (_survey != null)
			{
				_survey.removeEntriesForSection(section);

				_survey.deinitializeFormulasForSection(section);

				this.removeElementsFromExcludes(section);
			}

			this.notifySectionRemoved(section);
		}
	}
	
	///<summary>
	///  Ustawia kolekcję definicji odpowiedzi zadań.
	///</summary>
	///<param name="entryDefinitionCollection">Kolekcja definicji odpowiedzi zadań.</param>
	public void setEntryDefinitionCollection(List<SurveySectionEntryDefinition> entryDefinitionCollection)
	{
		if (entryDefinitionCollection != null)
		{
			Iterator<SurveySectionEntryDefinition> iterator = entryDefinitionCollection.iterator();

			while (iterator.hasNext())
			{
				SurveySectionEntryDefinition definition = iterator.next();
				
				// The id is unboxed for the SparseArray key, so a definition without an id throws
				// NullPointerException. For duplicate ids the map keeps the last definition, while
				// the list keeps every one.
				Integer surveySectionEntryDefinitionId = definition.getId();
				_sectionEntryDefinitionMap.put(surveySectionEntryDefinitionId, definition);
			}
			
			_sectionEntryDefinitionCollection.addAll(entryDefinitionCollection);
		}		
	}
	
	///<summary>
	///  Flaga określająca czy identyfikator komponentu jest oryginalny.
	///</summary>
	public void setIsOriginalComponentId(boolean value)
	{
		_isOriginalComponentId = value;
	}
	
	///<summary>
	///  Ustawia zaimplementowaną obsługę zdarzenia zmiany wartości wpisu na stronie ankiety.
	///</summary>
	@Override
	public void setOnEntryValueChanged(OnEntryValueChanged entryValueChanged, SurveyFormula formula)
	{
		// Only one handler is kept, and each call replaces the previous one. The formula is added
		// once and a null formula is ignored, so the collection holds no equal duplicates.
		this._entryValueChanged = entryValueChanged;
		
		if(_formulaCollection.contains(formula) == false && formula != null)
		{
			_formulaCollection.add(formula);
		}
	}
	
	///<summary>
	///  Ustawia zaimplementowaną obsługę zdarzenia zmiany zawartości strony ankiety.
	///</summary>
	public void setOnPageContentChanged(OnSurveyPageContentChanged surveyPageContentChanged)
	{
		this._surveyPageContentChanged = surveyPageContentChanged;
	}
	
	///<summary>
	///  Ustawia zaimplementowaną obsługę zdarzenia zmiany stanu strony ankiety.
	///</summary>
	@Override
	public void setOnSurveyElementStateChanged(OnSurveyElementStateChanged stateChanged)
	{
		 this._stateChanged = stateChanged;
	}
	
	@Override
	public void setState(EntityState value)
	{
		super.setState(value);
		
		// Only deletion cascades to the sections. Other state changes leave section states as they
		// are.
		if (value == EntityState.Deleted)
		{
			for(SurveySection item : _surveySection)
			{
				item.setState(this.getState());
			}
		}
	}
	
	///<summary>
	///  Metoda weryfikująca obiekt.
	///</summary>
	///<exception cref="Exception">
	///  Rzucane wyjątki przy zgłaszaniu błędów w systemie.
	///</exception>
	@Override
	public List<PropertyValidation> validate() throws Exception
	{
		// The list returned by super.validate must be mutable, since section results are appended
		// to it.
		List<PropertyValidation> validationCollection = super.validate();

		for(SurveySection item : _surveySection)
		{
			List<PropertyValidation> validationResult = item.validate();
			
			validationCollection.addAll(validationResult);
		}
		
		return validationCollection;
	}
	
	///<summary>
	///  Modyfikuje obiekt w przypadku zmiany stanu encji.
	///</summary>
	///<param name="entityState">Stan encji.</param>
	protected void handleStateChanged(EntityState entityState) throws Exception
	{
		// Any state change marks the page as modified.
		this.modified();
	}
	
	///<summary>
	///  Wyklucza elementy powiązane z sekcjami poprzez dodanie odpowiednich wpisów
	///  do słownika wykluczeń na podstawie wartości dwóch pól (EntityId / EntityElementId).
	///</summary>
	///<param name="sections">Sekcje ankiety.</param>	
	private void excludeElementsFromSections(List<SurveySection> sections)
	{
		// Builds entityId → distinct element ids, skipping sections where either id is null.
		// Example: sections (5,10), (5,11), (5,10), (7,null) give {5: [10, 11]}.
		if (sections != null)
		{
			for (SurveySection surveySection : sections)
			{
				Integer entityId = surveySection.getEntityId();
				Integer entityElementId = surveySection.getEntityElementId();

				if (entityId == null || entityElementId == null)
				{
					continue;
				}

				List<Integer> elementsList = _excludedElements.get(entityId);

				if (elementsList == null)
				{
					elementsList = new ArrayList<Integer>(1);

					elementsList.add(entityElementId);
					_excludedElements.put(entityId, elementsList);
				}
				else
				{
					if(elementsList.contains(entityElementId) == false)
					{
						elementsList.add(entityElementId);
					}
				}
			}
		}
	}
	
	///<summary>
	///  Pobiera repozytorium stron ankiety.
	///</summary>
	///<returns>Repozytorium stron ankiety.</returns>
	private SurveyPageRepository getPageRepository() throws Exception
	{
		SurveyPageRepository pageRepository = null;

		if(_survey != null)
		{
			pageRepository = _survey.getPageRepository();
		}

		if (pageRepository == null)
		{
			// This repository is built anew on every call, not cached.
			pageRepository = new SurveyPageRepository(null);
		}

		return pageRepository;
	}
	
	///<summary>
	///  Pobiera repozytorium sekcji.
	///</summary>
	private SurveySectionRepository getSectionRepository() throws Exception
	{
		// The repository is cached on first use, and a survey set afterwards does not replace it.
		// When a survey is set, its page repository must be non-null here, since there is no
		// fallback as in getPageRepository.
		if (_sectionRepository == null)
		{
			if(_survey != null)
			{
				_sectionRepository = _survey.getPageRepository().getSectionRepository();
			}
			else
			{
				_sectionRepository = new SurveySectionRepository(null);
			}
		}

		return _sectionRepository;
	}
	
	///<summary>
	///  Powiadamia o usunięciu sekcji ze strony ankiety.
	///</summary>
	///<param name="section">Sekcja, która została usunięta.</param>
	///<exception cref="Exception">Rzucane wyjątki przy odwołaniu do 'onSectionRemoved' lub zgłoszeniu błędów w systemie.</exception>
	private void notifySectionRemoved(SurveySection section) throws Exception
	{
		if (_surveyPageContentChanged != null)
		{
			this._surveyPageContentChanged.onSectionRemoved(section);
		}
	}
	
	///<summary>
	///  Zgłasza błąd w systemie i wyświetla odpowiedni komunikat.
	///</summary>
	///<param name="loopDetected">Zdarzenie do obsługi wykrycia błędu.</param>
	///<exception cref="Exception">Rzucane wyjątki przy zgłaszaniu błędów w systemie.</exception>
	private void raiseError(OnErrorDetected loopDetected) throws Exception
	{
		// With a null handler the error is silently dropped.
		if (loopDetected != null)
		{
			loopDetected.error(DynamicDefinitionErrorMessage);
		}
	}
	
	///<summary>
	///  Usuwa z listy wykluczeń elementy odpowiadające konfiguracji usuniętej sekcji.
	///</summary>
	///<param name="surveySection">Sekcja usunięta dynamicznie.</param>
	private void removeElementsFromExcludes(SurveySection surveySection)
	{
		if (surveySection != null)
		{
			Integer entityId = surveySection.getEntityId();
			Integer entityElementId = surveySection.getEntityElementId();

			List<Integer> elements = _excludedElements.get(entityId);

			if (elements != null)
			{
				// entityElementId is an Integer, so this calls remove(Object) and drops the value.
				// An int argument would remove by index instead.
				elements.remove(entityElementId);

				// An empty list is removed, so excludeElementsFromSections and this method leave
				// no entity mapped to an empty list.
				if (elements.isEmpty())
				{
					_excludedElements.remove(entityId);
				}
			}
		}
	}
	
	///<summary>
	///  Usuwa nowo dodawane elementy z listy elementów do usunięcia.
	///</summary>
	///<param name="sections">Nowo dodawane sekcje.</param>
	private void removeSectionsFromDeleted(List<SurveySection> sections)
	{
		// Re-adding a section that was removed earlier cancels its pending deletion. Matching is
		// by id, and at most one queued entry is dropped per added section.
		Iterator<SurveySection> iterator = sections.iterator();

		while (iterator.hasNext())
		{
			SurveySection section = iterator.next();
			
			int sectionId = section.getId();

			boolean deleted = false;

			Iterator<SurveySection> sectionsToDeleteIterator = _sectionsToDelete.iterator();

			while(sectionsToDeleteIterator.hasNext() &&  !deleted)
			{
				SurveySection sectionsToDelete = sectionsToDeleteIterator.next();
				
				int sectionToDeleteId = sectionsToDelete.getId();

				if (sectionToDeleteId == sectionId)
				{
					deleted = true;

					// Removing through the list while its iterator is open works only because
					// deleted is now true and the loop ends before the iterator's next() is called
					// again. Continuing to iterate after a match would throw
					// ConcurrentModificationException.
					_sectionsToDelete.remove(sectionsToDelete);
				}
			}
		}
	}
	
	///<summary>
	///  Ustawia widzialność sekcji zależnie od widzialności strony ankiety.
	///</summary>		
	private void updateSectionVisibility() throws Exception
	{
		int sectionSize = _surveySection.size();
		
		for (int i = 0; i < sectionSize; i++)
		{
			SurveySection section = _surveySection.get(i);

			// Sections receive the cached page visibility. This method is called only from
			// setVisible, after _isVisible has been assigned.
			section.setIsPageVisible(_isVisible);
		}
	}
	
	///<summary>
	///  Rzuca przekazany wyjątek bez konieczności jego deklarowania.
	///</summary>
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast to T is erased at run time, so the original Throwable, checked or
		// not, propagates unwrapped. The RuntimeException return type only lets callers write
		// "throw rethrow(e)".
		throw (T) thrown;
	}
}
