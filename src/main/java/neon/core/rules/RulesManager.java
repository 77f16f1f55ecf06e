/*
 * Loads rules and rule sets once into a process-wide instance, evaluates rule sets by id, and
 * resolves the values of rule variables against whatever context an evaluation passes in.
 * createRuleElementForExpressionElement parses operand names taken from expressions into
 * RuleElement descriptors. initializeRule attaches those descriptors to a Rule and, for
 * entity-field formulas, registers field dependencies on the entity elements the operands read
 * from. At evaluation time getValueForRuleElement resolves a descriptor by searching global
 * constant data, the context, the entities associated with it and finally its owner. initialize
 * must run before getRuleSet, which throws otherwise, and clearCollections returns the instance to
 * that uninitialized state.
 */
package neon.core.rules;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentDataProperty;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityBaseProperty;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataSourceProperty;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.Binding;
import zallatia.data.DataColumn;
import zallatia.data.DataRow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import neon.core.IGlobalDataProvider;
import neon.core.component.AttributeType;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.SourceType;
import neon.core.contextcustomdata.ContextCustomDataProvider;
import neon.core.entity.EntityFieldAlias;
import neon.core.entity.EntityFieldFormula;
import neon.core.entity.EntityFieldFormulaLoopException;
import neon.core.entity.EntityType;
import neon.core.entity.IDocumentRoleSupport;
import neon.core.entity.IDynamicEntitySupport;
import neon.core.entity.IDynamicField;
import neon.core.entity.IDynamicFieldSupport;
import neon.core.entity.IPartyRoleOwnerSupport;
import neon.core.entity.IProductCollectionSupport;
import neon.core.entity.NeonEntityElement;
import neon.core.expressions.Expression;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionType;
import neon.core.expressions.IExpressionElement;
import neon.core.repository.rules.RuleSetsLoadRepository;
import neon.core.repository.rules.RulesLoadRepository;

/**
 * Each Rule that loadCollections places into a RuleSet is the same object held in the rule map, so
 * a rule listed in several sets is shared by all of them.
 */
public class RulesManager { 
	/**
	 * Declared volatile so that the double-checked locking in getInstance cannot hand another
	 * thread a reference to a partially constructed instance.
	 */
	private static volatile RulesManager _instance = null;
	
	/**
	 * Keyed by rule set id; entries are created only by loadCollections, one per id returned by
	 * the rule set repository.
	 */
	private final Map<Integer, RuleSet> _ruleSets;
	/**
	 * Keyed by rule id; it supplies the rule objects that loadCollections places into rule sets.
	 */
	private final Map<Integer, Rule> _rules;
	/**
	 * Assigned by initialize before loading, because every RuleSet created in loadCollections
	 * receives this provider; global operands are also read from its constant data.
	 */
	private IGlobalDataProvider _globalData;
	/**
	 * Set only after loadCollections returns without throwing and reset by clearCollections;
	 * getRuleSet refuses to work while it is false.
	 */
	private boolean _initialized;
	
	/**
	 * Element type given to every RuleElement that createRuleElementForExpressionElement builds.
	 */
	public static final RuleElementType VariableRuleElementType = RuleElementType.Variable;
	
	/**
	 * Dynamic entity id that marks an operand as an attribute; the lookup methods send elements
	 * with this id, or with no dynamic id, to the dynamic field branch instead of the dynamic
	 * entity branch.
	 */
	private static final int AttributeEntityId = EntityType.Attribute.getValue();
	
	/**
	 * Dynamic entity id assigned to operands written in the KPI# form.
	 */
	private static final int ProductEntityId = 82;
	
	/**
	 * Removed from global element names before they are looked up in the constant data, so
	 * "Global_Rate" is read as "Rate".
	 */
	private static final String GlobalElementPrefix = "Global_";
	
	private static final String GetterPrefix = "get";
    
    /**
     * Private so that getInstance is the only way to obtain a manager.
     */
    private RulesManager ()
    {    
    	_ruleSets = new HashMap<Integer, RuleSet>();
    	_rules = new HashMap<Integer, Rule>();
    }
	
	public static RulesManager getInstance()
    {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if(_instance == null)
        {
            synchronized(RulesManager.class)
            {
                if(_instance == null)
                    _instance = new RulesManager();                        
            }            
        }
        
        return _instance;
    }
	
	/**
	 * Looks up ruleId as a rule set id through getRuleSet and evaluates that set against the
	 * context. A null id, or an id with no loaded rule set, yields defaultValue, so
	 * calculateFromRule(null, true, ctx) returns true even before initialize. A non-null id before
	 * initialize throws LibraryException.
	 */
	public boolean calculateFromRule(Integer ruleId, boolean defaultValue, Object context)
			throws Exception 
	{
		boolean result = defaultValue;
		
		if (ruleId != null) {
			RuleSet ruleSet = getRuleSet(ruleId);
			if (ruleSet != null) 
				result = ruleSet.evaluate(context);
		}
		
		return result;
	}
	
	/**
	 * Wylicza wynik reguły logicznej dla podanego kontekstu.
	 * @param rule - reguła logiczna
	 * @param context - encja/zdarzenie, dla którego(-ej) ma być obliczona reguła.
	 * @param ruleOwner - encja/zdarzenie będąca właścicielem reguły
	 * @param resultValueType - klasa wartości, która zostanie zwrócona z metody. 
	 * @param initializeInRulesManager - jeżeli true, a reguła nie jest jeszcze zainicjalizowana,
	 * to zostanie zainicjalizowana przez RulesManager
	 * @return wynik reguły logicznej
	 * @throws Exception
	 */
    public Object calculateRuleWithResult(@NonNull Rule rule, @Nullable Object context,
                                          @Nullable Object ruleOwner, @NonNull Class<?> resultValueType,
                                          boolean initializeInRulesManager) throws Exception
    {
        // When the flag is set, an expression that has not been initialized is prepared here; no
        // entity element or formula is passed, so initializeRule only builds the rule elements and
        // registers no dependencies.
        if (initializeInRulesManager && !rule.getExpression().isInitialized())
            initializeRule(rule, null, null, null);

        Object resultValue = rule.evaluateWithResult(context, ruleOwner);

        // Binding converts the raw evaluation result to the requested class before it is returned.
        return Binding.convertValue(resultValue, resultValueType);
    }
	
	/**
	 * Empties both maps and marks the manager uninitialized, so getRuleSet throws until initialize
	 * runs again; the global data provider is left in place.
	 */
	public void clearCollections() {
		_ruleSets.clear();
		_rules.clear();
		_initialized = false;
	}
	
	/**
	 * Parses an operand name into a variable RuleElement. After any global marker is stripped, the
	 * supported forms are Ex# with four parts, Es# with five or six parts,
	 * E#<entity>!#<mapping>!<type>, E#<entity>!<attribute>!<type> and KPI#<product>[#<mapping>].
	 * Any other name becomes a global element named by the whole operand. Non-numeric id parts
	 * make Integer.valueOf or parseInt throw NumberFormatException, and the static entity id is
	 * always passed as null.
	 */
	public RuleElement createRuleElementForExpressionElement(String operandNameText) {
		String operandName = operandNameText;
		String entityFieldMapping = null;
		String dynamicEntityFieldMapping = null;
		Integer connectedEntityId = null;
		Integer connectedEntityElementId = null;
		boolean isConnectionDynamic = false;	
		Integer dynamicEntityId = null;
		Integer staticEntityId = null;
		Integer dynamicEntityFieldValue = null;
		Integer dynamicFeatureEntityId = null;
		Integer dynamicFeatureEntityElementId = null;
		AttributeType valueType = null;

		boolean isGlobal = false;
		
		// The global markers are detected and rewritten before anything else so the later parsing
		// sees the ordinary marker; for example "EG#12!#Name!3" becomes "E#12!#Name!3" with
		// isGlobal set and is then parsed like any entity field, keeping connected entity 12.
		int globalEntityIndex = operandName.indexOf("EG#");
		int globalExIndex = operandName.indexOf("ExG#");
		int globalEsIndex = operandName.indexOf("EsG#");
		
		if (globalEntityIndex > -1) {
			isGlobal = true;
			operandName = operandName.replace("EG#", "E#"); // usuwamy znacznik "G" elementu globalnego
		} else if (globalExIndex > -1) {
			isGlobal = true;
			operandName = operandName.replace("ExG#", "Ex#");
		} else if (globalEsIndex > -1) {
			isGlobal = true;
			operandName = operandName.replace("EsG#", "Es#");
		}
		
		int exIndex = operandName.indexOf("Ex#");
		int esIndex = operandName.indexOf("Es#");
		
		if (exIndex > -1) {
			
			// The mapping defaults to the whole operand name and is replaced only when the dynamic
			// entity is the attribute entity.
			entityFieldMapping = operandName;
			String tmpName = operandName.substring(exIndex + 3);
			String[] values = tmpName.split("!");
			// Only exactly four parts are used: "Ex#10!20!30!x" gives connected entity 10, dynamic
			// entity 20 and connected element 30, and the fourth part is not read. Any other part
			// count leaves just the mapping set.
			if (values.length == 4) {
				isConnectionDynamic = true;

				// Id połączonej encji
				connectedEntityId = Integer.valueOf(values[0]);

				// Id encji dynamicznej
				dynamicEntityId = Integer.valueOf(values[1]);

				// Id elementu połączonej encji
				connectedEntityElementId = Integer.valueOf(values[2]);

				// A four-part operand whose dynamic entity is the attribute entity is read through
				// the "Value" field, the same as the E#<entity>!<attribute>!<type> form.
				if (dynamicEntityId.equals(EntityType.Attribute.getValue()))
					entityFieldMapping = "Value";
			}
		} else if (esIndex > -1) {
			
			entityFieldMapping = operandName;
			String tmpName = operandName.substring(esIndex + 3);
			String[] values = tmpName.split("!");
			
			// Five parts give a field mapping taken from the fourth part without its first
			// character ("#Name" becomes "Name"); six parts give a feature entity and feature
			// element instead. In both forms the last part is not read, and other part counts
			// leave only the mapping set.
			if (values.length == 5) {
				isConnectionDynamic = true;

				// Id połączonej encji
				connectedEntityId = Integer.valueOf(values[0]);

				// Id encji dynamicznej
				dynamicEntityId = Integer.valueOf(values[1]);

				// wartość pola encji dynamicznej
				dynamicEntityFieldValue = Integer.valueOf(values[2]);

				// mapowanie pola encji dynamicznej (bez pierwszego znaku)
				dynamicEntityFieldMapping = values[3].substring(1);
			} else if (values.length == 6) {
				isConnectionDynamic = true;

				// Id połączonej encji
				connectedEntityId = Integer.valueOf(values[0]);

				// Id encji dynamicznej
				dynamicEntityId = Integer.valueOf(values[1]);

				// wartość pola encji dynamicznej
				dynamicEntityFieldValue = Integer.valueOf(values[2]);

				// Id encji cechy
				dynamicFeatureEntityId = Integer.valueOf(values[3]);

				// Id elementu encji cechy
				dynamicFeatureEntityElementId = Integer.valueOf(values[4]);
			}					
		} else {
			
			int entityIndex = operandName.indexOf("E#");
			int entityFieldIndex = operandName.indexOf("!#");
			int attributeIndex = operandName.indexOf("!");
			// Whenever any "!" is present, the text after the last "!" must be an integer or
			// parsing throws. With no "!" at all the value type stays null, which is always the
			// case for the KPI# and global forms, since both are reached only without "!".
			int valueTypeIndex = operandName.lastIndexOf("!");
			int productIdIndex = operandName.indexOf("KPI#");

			if (valueTypeIndex > -1) {
				String valueTypeText = operandName.substring(valueTypeIndex + 1);
				Integer valueTypeId = Integer.valueOf(valueTypeText);
				valueType = AttributeType.getType(valueTypeId);
			}

			// Example: "E#12!#Name!3" gives entity id 12 (between E# and !#), mapping "Name"
			// (between !# and the last !) and value type 3.
			if (entityFieldIndex > -1) {
				// pole encji: E#<Id encji>!#<mapowanie pola>!<typ wartości>
				String entityIdText = operandName.substring(entityIndex + 2, entityFieldIndex);
				entityFieldMapping = operandName.substring(entityFieldIndex + 2, valueTypeIndex);
				connectedEntityId = Integer.valueOf(entityIdText);
			} else if (attributeIndex > -1) {
				// atrybut: E#<Id encji>!<Id atrybutu>!<typ wartości>
				String entityIdText = operandName.substring(entityIndex + 2, attributeIndex);
				// Example: "E#12!7!3" gives entity 12 and attribute 7; the attribute becomes the
				// connected element of a dynamic connection to the attribute entity, read through
				// its "Value" field.
				String attributeIdText = operandName.substring(attributeIndex + 1, valueTypeIndex);
				Integer attributeId = Integer.parseInt(attributeIdText);

				isConnectionDynamic = true;
				dynamicEntityId = AttributeEntityId;
				connectedEntityElementId = attributeId;
				entityFieldMapping = "Value";
				connectedEntityId = Integer.valueOf(entityIdText);
			} else if (productIdIndex > -1) {
				// produkt: KPI#<Id produktu>[#<mapowanie pola>]
				String productIdText = operandName.substring(productIdIndex + 4);
				// Example: "KPI#5#Target" gives product 5 with mapping "Target", while "KPI#5"
				// keeps the default "KPIValue". The connected entity is left null, so the lookup
				// methods accept every parent entity of the context item.
				int hashIndex = productIdText.indexOf("#");
				String fieldMapping = "KPIValue";
				if (hashIndex > -1) {
					fieldMapping = productIdText.substring(hashIndex + 1);
					productIdText = productIdText.substring(0, hashIndex);
				}

				Integer productId = Integer.parseInt(productIdText);

				isConnectionDynamic = true;
				dynamicEntityId = ProductEntityId;
				connectedEntityElementId = productId;
				entityFieldMapping = fieldMapping;
				connectedEntityId = null;
			} else {
				// A name with no "!" and no KPI# marker, including a bare E# name, is treated as a
				// global element named by the whole operand.
				isGlobal = true;
				entityFieldMapping = operandName;
			}
		}

		// Definicja reguly z operandu
		RuleElement result = new RuleElement(0,
				VariableRuleElementType,
				Integer.valueOf(0),
				valueType,
				connectedEntityId,
				connectedEntityElementId,
				isConnectionDynamic,
				entityFieldMapping,
				isGlobal,
				dynamicEntityId,
				staticEntityId,
				dynamicEntityFieldValue,
				dynamicEntityFieldMapping,
				dynamicFeatureEntityId,
				dynamicFeatureEntityElementId);

		return result;
	}
	
	public IGlobalDataProvider getGlobalData() {
		return _globalData;
	}
	
	/**
	 * Returns the rule set with that id, or null when none was loaded; before initialize it throws
	 * LibraryException with a message translated through the dictionary.
	 */
	public RuleSet getRuleSet(int ruleSetId) throws LibraryException {
		if (!_initialized) {
			Dictionary dictionary = Dictionary.getInstance();
			String message = dictionary.translate("8c94d413-c820-4c33-881a-cb96088999fb",
					"Manager reguł logicznych nie został wcześniej zainicjalizowany!",
					ContextType.Error);
			throw new LibraryException(message);
		}
		return _ruleSets.get(ruleSetId);
	}
	
	/**
	 * Global elements are read only from the global constant data and never fall back to the
	 * context. Other elements are searched in the context and its associated entities. Only when
	 * that yields null is the direct owner of an entity context tried, or, for a collection
	 * context, the owner of each item in turn until one gives a non-null value. A stored null is
	 * indistinguishable from a missing value, so it also triggers these fallbacks.
	 */
	public Object getValueForRuleElement(RuleElement ruleElement, Object context, Object ruleOwner) throws Exception {	
		
		Object value;
		
		if (ruleElement.isGlobal()) {
			value = getElementValueFromGlobalData(ruleElement, _globalData);
		} else {		
			// pobieranie danych z dodanego kontekstu
			value = getElementValue(ruleElement, context, ruleOwner);
			// Owner lookup goes one level only: getElementValueFromOwner calls getElementValue,
			// which does not itself try owners.
			if (value == null) {
				if (context instanceof EntityElement) {
					// próba pobrania wartości z właściciela encji
					value = getElementValueFromOwner(ruleElement, context, ruleOwner);
				} else if (context instanceof Collection) {
					Iterator<?> it = ((Collection<?>)context).iterator();
					while (value == null && it.hasNext()) {
						Object item = it.next();
						value = getElementValueFromOwner(ruleElement, item, ruleOwner);
					}
				}
			}
		}	
		
		return value;
	}
	
	/**
	 * Loading adds to the existing maps. A second call without clearCollections overwrites rules
	 * with the same id and appends to rule sets that already exist, and those sets keep the
	 * provider they were created with. If loading throws, this call does not set the flag.
	 */
	public void initialize(IGlobalDataProvider globalData) throws Exception {
		_globalData = globalData;
		
		loadCollections();		
		
		_initialized = true;
	}

	/**
	 * Prepares a rule for use and, when entityElement is given, returns the distinct non-global
	 * source elements its operands read from, or null when there are none. With a formula it also
	 * throws EntityFieldFormulaLoopException for a Value formula that reads its own target field,
	 * and registers the formula's dependencies on the fields it reads. The list comes back empty
	 * rather than null when every source element found belonged to a global operand.
	 */
	@Nullable
	public List<EntityElement> initializeRule(Rule rule,
                                              @Nullable NeonEntityElement entityElement,
                                              @Nullable EntityFieldFormula entityFieldFormula,
                                              @Nullable ExpressionType expressionType) throws Exception 
	{		
		List<EntityElement> sourceElements = null;
		
		if (rule != null) {
			Expression exp = rule.getExpression();
			
			// jeżeli wyrażenie nie jest jeszcze zainicjalizowane, inicjujemy je
			// i tworzymy elementy reguły
			if (!exp.isInitialized()) {
				// On the first call each non-constant variable operand gets a RuleElement keyed by
				// its operand name; later calls take the other branch and reuse those elements, so
				// parsing happens once per expression.
				exp.initialize();
				
				// inicjujemy klocki wyrażenia				
				ListIterator<IExpressionElement> iterator = exp.iterator();
				
				while(iterator.hasNext()) {
					IExpressionElement element = iterator.next();
					
					if (element.isVariable()) {
						ExpressionOperand operand = (ExpressionOperand)element;
						
						if (!operand.isConstOperand())
						{
							String operandName = operand.getName();
							RuleElement ruleElement = createRuleElementForExpressionElement(operandName);					
							rule.addElement(operandName, ruleElement);
							
							if (entityElement != null) {

								// ruleOwner is passed as null here; the Rule itself decides which
								// element an operand reads from.
								EntityElement sourceElement = getSourceElement(rule, ruleElement, entityElement, null);
								
								if (sourceElement != null) {
									if (sourceElements == null) {
										sourceElements = new ArrayList<EntityElement>();
									}
									if (!sourceElements.contains(sourceElement) && !ruleElement.isGlobal()) {
										sourceElements.add(sourceElement);
									}
								}

								if (entityFieldFormula != null) {
									// ostrzeżenie o zapętleniu formuły
									String targetEntityFieldMapping = entityFieldFormula.getTargetEntityFieldMapping();
									
									// Example: a Value formula whose target field is "Total" and
									// which reads a non-global "Total" operand resolving to the
									// same entity element would depend on itself, so it is
									// rejected.
									if ((!ruleElement.isGlobal()) && (sourceElement != null) &&
											(sourceElement.equals(entityElement)) && (ruleElement.getName().equals(targetEntityFieldMapping)) &&
											expressionType != null && expressionType.equals(ExpressionType.Value)) {										
											throw new EntityFieldFormulaLoopException(entityFieldFormula);
									}
									
									String fieldMapping = ruleElement.getName();

									if ((!ruleElement.isGlobal()) 
											&& (sourceElement instanceof NeonEntityElement)
											&& (expressionType != null)) {
										NeonEntityElement neonEntity = (NeonEntityElement)sourceElement;
										
										// dodanie zależności dla pola
										neonEntity.addFieldDependency(fieldMapping, expressionType, entityFieldFormula, entityElement);
									}
									
									
									// dodajemy również zależności dla asocjacji
									// konkretnego pola
									Pair<EntityElement, String> associationInfo = getAssociationInfo(rule, ruleElement, entityElement);
									// Besides the field itself, the field on the association that
									// the Rule reports for this operand gets the same dependency.
									if (associationInfo != null) {
										EntityElement associationElement = associationInfo.first;
										String associationFieldMapping = associationInfo.second;
										if (associationElement instanceof NeonEntityElement && expressionType != null) {
											NeonEntityElement neonEntity = (NeonEntityElement)associationElement;
											
											// dodanie zależności dla pola asocjacji
											neonEntity.addFieldDependency(associationFieldMapping, expressionType, entityFieldFormula, entityElement);
										}
									}
									
									// zależność dla elementów dynamicznych
									if ((entityElement instanceof IDynamicEntitySupport)
											&& ruleElement.isConnectionIsDynamic() && (ruleElement.getDynamicEntityId() != null)
											&& (ruleElement.getConnectedEntityElementId() != null)) {
										// The dependency key joins the dynamic entity id and the
										// connected element id, so dynamic entity 20 and element
										// 30 give "20_30"; on this first pass it is registered on
										// entityElement itself.
										StringBuilder sb = new StringBuilder();
										sb.append(ruleElement.getDynamicEntityId());
										sb.append('_');
										sb.append(ruleElement.getConnectedEntityElementId());
										if (expressionType != null) {
											entityElement.addFieldDependency(sb.toString(), expressionType, entityFieldFormula, entityElement);
										}
									}									
								}
							}
						}						
					}
				}
			} else {				
				// jeżeli wyrażenie jest zainicjalizowane to trzeba przejrzeć elementy
				// i ponownie dodać zależności
				if (entityElement != null) {									
					// Read lazily from the formula once and reused for every rule element.
					String targetEntityFieldMapping = null;					
					Iterator<RuleElement> ruleElementIterator = rule.elementIterator();
					
					// Because expressionType is part of the loop condition, a null expressionType
					// makes this path examine no elements, so nothing is collected and null is
					// returned.
					while (ruleElementIterator.hasNext() && expressionType != null) {
						RuleElement ruleElement = ruleElementIterator.next();
		
						String fieldMapping = ruleElement.getName();
						
						EntityElement sourceElement = getSourceElement(rule, ruleElement, entityElement, null);
						
						if (sourceElement != null) {
							if (sourceElements == null) {
								sourceElements = new ArrayList<EntityElement>();
							}
							if (!sourceElements.contains(sourceElement) && !ruleElement.isGlobal()) {									
								sourceElements.add(sourceElement);
							}
						}						
		
						if (entityFieldFormula != null) {
							// ostrzeżenie o zapętleniu formuły
							if (targetEntityFieldMapping == null)
								targetEntityFieldMapping = entityFieldFormula.getTargetEntityFieldMapping();
							
							// Same self-reference check as on the first pass; the loop condition
							// guarantees that expressionType is non-null here.
							if ((!ruleElement.isGlobal()) && (sourceElement != null) &&
									(sourceElement.equals(entityElement)) && 
									(ruleElement.getName().equals(targetEntityFieldMapping)) &&
									(expressionType.equals(ExpressionType.Value))) {
									throw new EntityFieldFormulaLoopException(entityFieldFormula);
							}
							
							if ((!ruleElement.isGlobal()) 
									&& (sourceElement instanceof NeonEntityElement))
							{
								NeonEntityElement neonEntity = (NeonEntityElement)sourceElement;
								
								// dodanie zależności dla pola
								neonEntity.addFieldDependency(fieldMapping, expressionType, entityFieldFormula, entityElement);
							}
							
							// dodajemy również zależności dla asocjacji konkretnego pola
							Pair<EntityElement, String> associationInfo = getAssociationInfo(rule, ruleElement, entityElement);
							if (associationInfo != null) {
								EntityElement associationElement = associationInfo.first;
								String associationFieldMapping = associationInfo.second;
								if (associationElement instanceof NeonEntityElement)
								{
									NeonEntityElement neonEntity = (NeonEntityElement)associationElement;
									
									// dodanie zależności dla pola asocjacji
									neonEntity.addFieldDependency(associationFieldMapping, expressionType, entityFieldFormula, entityElement);
								}
							}
							
							// zależność dla elementów dynamicznych
							if ((sourceElement instanceof IDynamicEntitySupport)
									&& ruleElement.isConnectionIsDynamic()
									&& (ruleElement.getDynamicEntityId() != null)
									&& (ruleElement.getConnectedEntityElementId() != null))
							{						
								String dynamicEntityIdText = String.valueOf(ruleElement.getDynamicEntityId());
								String connectedEntityElementIdText = String.valueOf(ruleElement
										.getConnectedEntityElementId());
								
								NeonEntityElement neonEntity = (NeonEntityElement)sourceElement;
								neonEntity.addFieldDependency(dynamicEntityIdText + '_' + connectedEntityElementIdText,
										expressionType, entityFieldFormula, entityElement);
							}			
						}
					}
				}
			}
		}
		
		return sourceElements;		
	}
	
	private Pair<EntityElement, String> getAssociationInfo(Rule rule, RuleElement ruleElement,
			NeonEntityElement entityElement) {

		Pair<EntityElement, String> associationInfo = rule.getAssociationInfo(ruleElement, entityElement);
		return associationInfo;
	}
	
	/**
	 * Resolves a name for a component context. It checks custom data stored for the component
	 * instance, then for its definition, then the component's data properties whose alias or
	 * entity field mapping equals the name. A Value source returns the mediator's object value and
	 * a Column source reads the bound data rows. Any other source type leaves the value null, so
	 * the next property is tried. Every data property is cast to EntityBaseProperty.
	 */
	private Object getDataFromComponent(ComponentObjectMediator mediator, String elementName) throws Exception {
		Object value;
		IComponent component = mediator.getComponent();
		
		value = ContextCustomDataProvider.getValue(EntityType.Component.getValue(), component.getComponentId(), elementName);

		if (value == null) {
			value = ContextCustomDataProvider.getValue(EntityType.ComponentDefinition.getValue(), component.getDefinitionId(), elementName);
		}
		
		if (value == null) {
			Iterator<IComponentDataProperty> dataPropertiesIterator = mediator.getDataPropertiesIterator();
			
			while (dataPropertiesIterator.hasNext() && value == null) {
				
				EntityBaseProperty entityBaseProperty = (EntityBaseProperty)dataPropertiesIterator.next();
				String alias = entityBaseProperty.getAlias();
				
				EntityField entityField = entityBaseProperty.getEntityField();
				String fieldMapping = entityField.getEntityFieldMapping();

				// porównujemy alias oraz mapowanie pola encji
				if ((alias != null && alias.equals(elementName)) || (fieldMapping != null && fieldMapping.equals(elementName))) {
					
					SourceType type = SourceType.getType(entityBaseProperty.getDataProvidedSourceTypeId());

					switch (type) {
	                    case Value:
	                    	value = mediator.getObjectValue();
	                        break;
	                    case Column:
	                    	value = getEntityDataElementListFromColumnData(mediator, entityField, elementName);
	                        break;
	                    default:
	                    	break;
	                }
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Reads a property through its getter, first translating elementName through the entity's
	 * field alias mapping when one exists. A missing getter gives null, Boolean results become the
	 * integers 1 or 0 (true gives 1), and exceptions thrown by the getter itself surface as
	 * InvocationTargetException.
	 */
	private Object getDataFromEntityField(String elementName, EntityElement entityElement)
			throws IllegalArgumentException, IllegalAccessException,
					InvocationTargetException, SecurityException
	{
		Object result = null;

		String fieldMapping = EntityFieldAlias.getMapping(
				entityElement.getEntity().getId(), elementName);
		String propertyName;
		
		if (fieldMapping != null)
			propertyName = fieldMapping;
		else
			propertyName = elementName;

		try {
			// pobieranie wartości z encji przez getter
			Method method = Binding.findGetMethod(entityElement, propertyName);
			if (method != null) {
				result = method.invoke(entityElement);
			}
			// wartości logiczne zamieniamy na 1/0
			if (result instanceof Boolean) {
				result = (boolean) result ? 1 : 0;
			}
		} catch (NoSuchMethodException e) {
			// brak gettera - wynik pozostaje null
		}
		return result;
	}
	
	
	/**
	 * Finds the entity element an operand refers to: first among the context's own parent
	 * entities, then within the entity associated with the context through the operand's connected
	 * entity id.
	 */
	private EntityElement getElement(RuleElement element, EntityElement entityElement) throws Exception 
	{
		EntityElement value = getElementFromContext(element, entityElement);

		if (value == null) {
			value = getElementFromEntitiesAssociatedWithContext(element, entityElement);
		}

		return value;
	}
	
	private EntityElement getElementFromContext(RuleElement element, EntityElement entityElement)
			throws Exception {

		EntityElement result = null;

		if (entityElement != null) {
			
			String elementName = element.getName();
			// A single leading "@" is dropped, so "@Name" is looked up as "Name"; each lookup
			// entry point repeats the same stripping.
			if (elementName.startsWith("@")) {
				elementName = elementName.substring(1);
			}
			
			result = getFromEntityElement(element, elementName, entityElement);
		}

		return result;
	}
	
	private EntityElement getElementFromEntitiesAssociatedWithContext(RuleElement element,
			EntityElement entityElement) throws Exception 
	{
		EntityElement result = null;

		if (entityElement != null) {
			
			String elementName = element.getName();
			if (elementName.startsWith("@")) {
				elementName = elementName.substring(1);
			}
			
			Integer connectedEntityId = element.getConnectedEntityId();
			EntityElement associatedEntityElement = entityElement.getAssociatedEntity(connectedEntityId);

			if (associatedEntityElement != null) {				
				result = getFromEntityElement(element, elementName, associatedEntityElement);
			}
		}

		return result;
	}
	
	/**
	 * Tries the context itself first and consults its associated entities only when that gives
	 * null.
	 */
	private Object getElementValue(RuleElement ruleElement, Object context, Object ruleOwner) throws Exception 
	{
		Object value = getElementValueFromContext(ruleElement, context, ruleOwner); 

		if (value == null) {
			value = getElementValueFromEntitiesAssociatedWithContext(ruleElement, context, ruleOwner);
		}

		return value;
	}
	
	/**
	 * Dispatches on the context type. The EntityElement test comes before the Collection test, and
	 * the first non-null result from a collection item wins.
	 */
	private Object getElementValueFromContext(RuleElement element, Object context, Object ruleOwner) throws Exception
	{		
		Object result = null;		
		
		if (context != null) {
			
			String elementName = element.getName();
			if (elementName.startsWith("@")) {
				elementName = elementName.substring(1);
			}
			
			if (context instanceof EntityElement) {
				EntityElement entityElement = (EntityElement) context;
				result = getValueFromEntityElement(element, elementName, entityElement, ruleOwner);
			} else if (context instanceof Collection) {
				@SuppressWarnings("unchecked")
				Collection<EntityElement> entityCollection = (Collection<EntityElement>) context;
				Iterator<EntityElement> iterator = entityCollection.iterator();
				
				while (iterator.hasNext() && (result == null)) {
					EntityElement item = iterator.next();
					result = null;
					try {
						result = getValueFromEntityElement(element, elementName, item, ruleOwner);
					} catch (NoSuchMethodException e) {
						// element bez takiego pola - sprawdzamy kolejny
					}
				}
			} else if (context instanceof ComponentObjectMediator) {
				// Walks from the component to its parent, then that parent's parent, through the
				// container. It stops at the first non-null value, or when there is no container,
				// no parent id or no parent found; clearing mediator first makes each of those
				// cases end the loop.
				ComponentObjectMediator mediator = (ComponentObjectMediator)context;
				// szukamy wartości w komponencie i kolejno w komponentach nadrzędnych
				do {
				    result = getDataFromComponent(mediator, elementName);
					Integer parentComponentId = mediator.getParentComponentId();
					IContainer container = mediator.getComponent().getContainer();
					
					mediator = null;
					
					if (container != null && parentComponentId != null)
					{
						IComponent parentComponent = container.getComponent(parentComponentId);
						
						if (parentComponent != null) {
						    mediator = parentComponent.getComponentObjectMediator();
						}
					}
				} while (result == null && mediator != null);
			} else if (context instanceof EntityData) {
				EntityData entityData = (EntityData) context;
				result = getValueFromEntityData(element, elementName, entityData, ruleOwner);
			} else if (context instanceof DataRow) {
				DataRow dataRow = (DataRow)context;
                // Reads the row's column with the element name; a row whose table lacks that
                // column gives null.
                result = getValueFromDataRow(elementName, dataRow);
			}
		}
		
		return result;
	}
		
	/**
	 * For an entity context, the entity associated through the operand's connected entity id is
	 * searched. For a List, each item's associated entity is searched in turn, skipping items that
	 * throw NoSuchMethodException. For EntityData, the associated collection of the connected
	 * entity is searched, only when one is set. Other Collection types are not searched here,
	 * unlike in getElementValueFromContext.
	 */
	private Object getElementValueFromEntitiesAssociatedWithContext(RuleElement element, Object context, Object ruleOwner) 
			throws Exception 
	{
		Object result = null;		
		
		if (context != null) {	
			
			String elementName = element.getName();
			if (elementName.startsWith("@")) {
				elementName = elementName.substring(1);
			}
			
			Integer connectedEntityId = element.getConnectedEntityId();
			
			if (context instanceof EntityElement) {				
				
				EntityElement entityElement = (EntityElement) context;		
				EntityElement associatedEntityElement = entityElement.getAssociatedEntity(connectedEntityId);
			
				if (associatedEntityElement != null) 					
					result = getValueFromEntityElement(element, elementName, associatedEntityElement, ruleOwner);

			} else if (context instanceof List) {
				@SuppressWarnings("unchecked")
				List<EntityElement> entityCollection = (List<EntityElement>) context;
				Iterator<EntityElement> iterator = entityCollection.iterator();
				
				while (iterator.hasNext() && (result == null)) {
					EntityElement item = iterator.next();
                    try {
    					EntityElement associatedEntityElement = item.getAssociatedEntity(connectedEntityId);
    					if (associatedEntityElement != null) {
    						result = getValueFromEntityElement(element, elementName, associatedEntityElement, ruleOwner);
    					}
					} catch (NoSuchMethodException e) {
						result = null;
					}
				}
			} else if (context instanceof EntityData) {	
					
				if (element.getConnectedEntityId() != null) {
					
					List<IEntityElement> associatedEntityElements = ((EntityData)context).getAssociatedEntityCollectionFromEntityCollection(
							new Entity(element.getConnectedEntityId()));
										
					Iterator<IEntityElement> iterator = associatedEntityElements.iterator();
					
					while ((result == null) && iterator.hasNext()) {
						EntityElement associatedEntityElement = (EntityElement)iterator.next();
						result = getValueFromEntityElement(element, elementName, associatedEntityElement, ruleOwner);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Both "@" and the global prefix are stripped; replace removes every occurrence of the prefix,
	 * not just the leading one. With a connected entity id the value is read from the first
	 * constant-data element of that entity, otherwise from the constant data as a whole; no rule
	 * owner is passed in either case.
	 */
	private Object getElementValueFromGlobalData(RuleElement element, IGlobalDataProvider globalData) throws Exception {	
		
		Object result = null;
		String elementName = element.getName();
		
		if (elementName.startsWith("@")) {
			elementName = elementName.substring(1);
		}
		
		if (elementName.startsWith(GlobalElementPrefix)) {
			elementName = elementName.replace(GlobalElementPrefix, "");
		}
		
		Integer connectedEntityId = element.getConnectedEntityId();
		EntityData entityData = globalData.getConstData();
		
		if (connectedEntityId != null) {
			Entity entity = new Entity(connectedEntityId);
			EntityElement entityElement = (EntityElement)entityData.getFirstElement(entity);
			
			result = getValueFromEntityElement(element, elementName, entityElement, null);
		} else {
			result = getValueFromEntityData(element, elementName, entityData, null);
		}
		
		return result;
	}
	
	/**
	 * Non-entity contexts give null, and so does an entity without an owner.
	 */
	private Object getElementValueFromOwner(RuleElement ruleElement, Object context, Object ruleOwner) throws Exception {
		Object result = null;
		
		if (context instanceof EntityElement) {
			EntityElement entity = (EntityElement)context;
			EntityElement owner = entity.getOwnerEntity();
			if (owner != null) {
				result = getElementValue(ruleElement, owner, ruleOwner);
			}
		}
		
		return result;
	}
	
	/**
	 * Requires a NeoN mediator and throws LibraryException otherwise. The first data source
	 * property that maps the field's entity and the requested name supplies a column mapping. Rows
	 * are then read in order, and the first non-null value in that column is returned. A null
	 * properties or rows iterator, no mapping or no rows all give null.
	 */
	private Object getEntityDataElementListFromColumnData(ComponentObjectMediator componentObjectMediator,
			EntityField entityField, String requestElementName) throws LibraryException {
		Object result = null;
		
		if (!(componentObjectMediator instanceof NeoNComponentObjectMediator)) {
			Dictionary dictionary = Dictionary.getInstance();
			String message = dictionary.translate("f4aa2ffb-a02a-41cc-a52f-73491e131046",
					"Mediator musi być typu NeonComponentMediator.",
					ContextType.Error);
			throw new LibraryException(message);
		}
		
		NeoNComponentObjectMediator mediator = (NeoNComponentObjectMediator)componentObjectMediator;
		
		Iterator<IComponentDataProperty> dataPropertiesIterator = mediator.getDataSourcePropertiesIterator();
		Iterator<DataRow> dataRowIterator = mediator.getDataSourceIterator();
		
		if (dataRowIterator != null && dataPropertiesIterator != null) {
			String mapping = null;
			Entity requestEntity = entityField.getEntity();
			
			while (dataPropertiesIterator.hasNext() && mapping == null) {
				EntityDataSourceProperty item = (EntityDataSourceProperty)dataPropertiesIterator.next();
				mapping = item.getDataSourceMapping(requestEntity, requestElementName);
			}
			
			// Once hasNext is confirmed the do-while reads at least one row, then keeps advancing
			// the mediator's row iterator until a value is found.
			if (dataRowIterator.hasNext() && mapping != null) {
				do {
					DataRow dataRow = dataRowIterator.next();
	                result = dataRow.getValueAsObject(mapping);
				} while (dataRowIterator.hasNext() && result == null);
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves which entity element an operand points at, checking each parent entity of the item
	 * that matches the connected entity id, or every parent when it is null. Custom context data,
	 * or a non-dynamic connection, selects the item itself. Product operands select the product
	 * object. Other dynamic entities select the dynamic entity for the field value, or the item
	 * when no value is set. Attributes, or a null dynamic id, select the dynamic field when it is
	 * an entity element. A later matching parent entity can overwrite an earlier result.
	 */
	private EntityElement getFromEntityElement(RuleElement element,
			String elementName, EntityElement item) throws Exception 
	{
		EntityElement result = null;
		
		List<Entity> entityCollection = item.getParentEntities();		
		Integer connectedEntityElementId = element.getConnectedEntityElementId();
		Integer connectedEntityId = element.getConnectedEntityId();
		Integer dynamicEntityFieldValue = element.getDynamicEntityFieldValue();	
	
		for (Entity entity : entityCollection) {
			
			int entityId = entity.getId();
			
			// connectedEntityId is unboxed for the comparison, so ids are compared by value rather
			// than by reference.
			if (connectedEntityId == null || connectedEntityId == entityId) {

				String contextData = ContextCustomDataProvider.getValue(
						EntityType.Entity.getValue(), entityId, elementName);
				
				if (contextData != null) {
					result = item;
				} else {
					if (element.isConnectionIsDynamic()) {
						if (element.getDynamicEntityId() != null
								&& element.getDynamicEntityId() != AttributeEntityId) {
							if (element.getDynamicEntityId() != null
									&& element.getDynamicEntityId() == EntityType.Product.getValue()) {
								// encja produktu
								if (item instanceof IProductCollectionSupport) {
									IProductCollectionSupport productCollectionSupport = (IProductCollectionSupport)item;	
									result = productCollectionSupport.getProductObject(connectedEntityElementId);
								}
							} else {
								if (element.getDynamicEntityId() != null) {
									if (item instanceof IDynamicEntitySupport) {
										if (dynamicEntityFieldValue != null) {
											IDynamicEntitySupport dynamicEntitySupport = (IDynamicEntitySupport)item;
											result = dynamicEntitySupport
											.getDynamicEntity(element.getDynamicEntityId(), dynamicEntityFieldValue);
										} else {
											result = item;
										}
									}
								}
							}
						} else {
							// pole dynamiczne (atrybut)
							if (item instanceof IDynamicFieldSupport) {
								IDynamicFieldSupport dynamicFieldSupport = (IDynamicFieldSupport)item;
								IDynamicField field = dynamicFieldSupport.getDynamicField(connectedEntityElementId);
								if (field instanceof EntityElement) {
									result = (EntityElement) field;
								}
							}
						}
					} else
						result = item;
				}
			}
		}

		return result;
	}
	
	private EntityElement getSourceElement(Rule rule, RuleElement ruleElement, NeonEntityElement
			entityElement, NeonEntityElement ruleOwner) throws Exception 
	{		
		return rule.getSourceElement(ruleElement, entityElement, ruleOwner);
	}
	
	private Object getValueFromDataRow(String elementName, DataRow dataRow) {		
		Object result = null;		
		
		DataColumn dataColumn = dataRow.getTable().getColumns().get(elementName);		
		if (dataColumn != null) {
			result = dataRow.getValueAsObject(dataColumn);
		}		
		
		return result;
	}
	
	/**
	 * Without a connected entity id, the entity data's own field entries are searched for a
	 * matching field mapping, then its entity elements as a collection context. With one, the
	 * elements of that entity are searched, falling back to the elements of the first entity in
	 * the data. Finally the entity data's direct value for that entity and name is used.
	 */
	private Object getValueFromEntityData(RuleElement element, String elementName, EntityData entityData, Object ruleOwner) throws Exception
	{
		Object result = null;

		if (element.getConnectedEntityId() == null) {
			
			// sprawdzanie czy jest pole w danych encji
			Iterator<Map.Entry<EntityField, Object>> dataCollectionIterator = entityData.getDataCollectionIterator();
			
			while ((result == null) && dataCollectionIterator.hasNext()) {
				Map.Entry<EntityField, Object> entry = dataCollectionIterator.next();
				EntityField key = entry.getKey();
				if (elementName.equals(key.getEntityFieldMapping()))
					result = entry.getValue();
			}
			
			// sprawdzanie elementów encji
			if (result == null) {
				
				Collection<IEntityElement> entityElementCollection = entityData.getEntityElementEntryIterator();
				result = getElementValueFromContext(element, entityElementCollection, ruleOwner);
			}			
		} else {
			// pobieramy elementy połączonej encji, a w razie ich braku elementy pierwszej encji
			List<IEntityElement> entityElementList = 
					entityData.getEntityElementList(new Entity(element.getConnectedEntityId()));
			
			if (entityElementList == null) {
				entityElementList = entityData.getEntityElementList(entityData.getFirstEntity().getEntity());
			}
			
			if (entityElementList != null) {
				Iterator<IEntityElement> iterator = entityElementList.iterator();
				while (iterator.hasNext() && result == null) {
					IEntityElement entityElement = iterator.next();
					result = getValueFromEntityElement(element, elementName, (EntityElement)entityElement, ruleOwner); 
				}
			}
			
			// jeżeli nie pobraliśmy danych z elementów, próbujemy pobrać wartość bezpośrednio z danych encji
			if (result == null) {
				result = entityData.getValue(new Entity(element.getConnectedEntityId()), elementName);
			}
		}

		return result;
	}
	
	/**
	 * Reads an operand's value from one entity element, trying each parent entity that matches the
	 * connected entity id. Custom context data takes precedence; otherwise a non-dynamic operand
	 * is read through its getter. A dynamic one is routed by its dynamic entity id to the document
	 * role, product, other dynamic entity, party role owner or attribute branch; a null id goes to
	 * the attribute branch. The value is reassigned for every matching parent entity, so the last
	 * match decides the result.
	 */
	private Object getValueFromEntityElement(RuleElement element,
			String elementName, EntityElement item, Object ruleOwner) throws Exception 
	{
		Object value = null;
		List<Entity> entityCollection = item.getParentEntities();		
		Integer connectedEntityElementId = element.getConnectedEntityElementId();
		Integer connectedEntityId = element.getConnectedEntityId();	
				
		for (Entity entity : entityCollection) {
			
			int entityId = entity.getId();
			
			if (connectedEntityId == null || connectedEntityId == entityId) {

				// Custom context data registered for the entity id and element name overrides
				// anything the element itself would return.
				value = ContextCustomDataProvider.getValue(
						EntityType.Entity.getValue(), entityId, elementName);
				
				if (value == null) {
					if (element.isConnectionIsDynamic()) {
						if (element.getDynamicEntityId() != null
								&& !element.getDynamicEntityId().equals(
										AttributeEntityId)) {
							if (element.getDynamicEntityId() != null
									&& element.getDynamicEntityId().equals(
											EntityType.DocumentRoleType.getValue())) {
								// rola w dokumencie
								if (item instanceof IDocumentRoleSupport) {
									IDocumentRoleSupport documentRoleSupport = (IDocumentRoleSupport)item;
									value =  documentRoleSupport.getDocumentRolePartyRoleId(connectedEntityElementId);
								}
							} else {
								if (element.getDynamicEntityId() != null
										&& element.getDynamicEntityId().equals(
												EntityType.Product.getValue())) {
									// encja produktu
									if (item instanceof IProductCollectionSupport) {
										IProductCollectionSupport productCollectionSupport = (IProductCollectionSupport)item;
										EntityElement entityElement = 
												(EntityElement)productCollectionSupport.getProductValue(connectedEntityElementId);
										if (entityElement != null) {
											value = getDataFromEntityField(elementName, entityElement);
										}
									}
								} else {
									// Reached for any other dynamic id when the item supports
									// dynamic entities; the party role owner branch below is tried
									// only for items that do not.
									if (element.getDynamicEntityId() != null
											&& item instanceof IDynamicEntitySupport) {
										IDynamicEntitySupport dynamicEntitySupport = (IDynamicEntitySupport)item;
										// A connected element id reads the value directly. Without
										// one, a field value is required. With a field mapping,
										// the dynamic entity for that value is fetched and the
										// mapped property read through its getter; otherwise the
										// value comes from the dynamic entity value with the
										// feature entity and element ids. For example
										// "Es#1!2!3!#Name!4", when 2 is none of the ids handled
										// above, reads property Name of the dynamic entity for
										// field value 3.
										if (connectedEntityElementId != null) {
											value = dynamicEntitySupport.getDynamicEntityValue(
													element.getDynamicEntityId(), connectedEntityElementId, ruleOwner);
										} else {
											Integer dynamicEntityFieldValue = element
													.getDynamicEntityFieldValue();
											String dynamicEntityFieldMapping = element
													.getDynamicEntityFieldMapping();
											Integer dynamicFeatureEntityId = element
													.getDynamicFeatureEntityId();
											Integer dynamicFeatureEntityElementId = element
													.getDynamicFeatureEntityElementId();
											if (dynamicEntityFieldValue != null) {
												// jeśli jest zdefiniowane mapowanie
												// pola dla dynamicznych encji to
												// pobieramy wartość z tego pola
												if (dynamicEntityFieldMapping != null) {
													EntityElement entityElement = dynamicEntitySupport
															.getDynamicEntity(element.getDynamicEntityId(), dynamicEntityFieldValue);

													if (entityElement != null) 
														value = getDataFromEntityField(dynamicEntityFieldMapping, entityElement);
												} else {
													value = dynamicEntitySupport
															.getDynamicEntityValue(element.getDynamicEntityId(), dynamicEntityFieldValue,
																dynamicFeatureEntityId, dynamicFeatureEntityElementId);
												}
											}
										}
									} else {
										if (element.getDynamicEntityId() != null
												&& element.getDynamicEntityId().equals(
														EntityType.PartyRoleOwnerType.getValue())) {
											// właściciel roli klienta
											if (item instanceof IPartyRoleOwnerSupport) {
												IPartyRoleOwnerSupport partyRoleOwnerSupport = (IPartyRoleOwnerSupport)item;
												value = partyRoleOwnerSupport.getPartyRoleOwnerId(connectedEntityElementId);
											}
										}
									}
								}
							}

						} else {
							// pole dynamiczne (atrybut)
							if (item instanceof IDynamicFieldSupport) {
								IDynamicFieldSupport dynamicFieldSupport = (IDynamicFieldSupport)item;

								Integer featureEntityElementId = element
										.getFeatureEntityElementId();

								// A feature element id selects an attribute of the attribute;
								// without one the attribute's own value is read.
								if (featureEntityElementId == null) {
									value = dynamicFieldSupport.getDynamicFieldValue(connectedEntityElementId);
								} else {
									value = dynamicFieldSupport.getAttributeAttributeValue(
											connectedEntityElementId, featureEntityElementId);
								}

							}
						}
					} else {
						value = getDataFromEntityField(elementName, item);
					}
				}
			}			
		}
		
		return value;
	}
	
	/**
	 * Rules are loaded before rule sets because set membership is resolved by looking rule ids up
	 * in the rule map, and ids with no loaded rule are skipped. Each new set is created with the
	 * current global data provider, and a rule listed in several sets is added to each of them.
	 */
	private void loadCollections() throws Exception
	{	
		// wczytujemy Reguły		
		RulesLoadRepository rulesRepository = new RulesLoadRepository();
		Map<Integer, Rule> rulesCollection = rulesRepository.load(null);
		_rules.putAll(rulesCollection);
		

		//wczytujemy zbiory reguł
		RuleSetsLoadRepository ruleSetsRepository = new RuleSetsLoadRepository();
		Map<Integer, List<Integer>> ruleSetsCollection = ruleSetsRepository.load(null);
		for(Map.Entry<Integer, List<Integer>> item : ruleSetsCollection.entrySet()) {				
			int ruleSetId = item.getKey();
			RuleSet ruleSet = _ruleSets.get(ruleSetId);
			
			if (ruleSet == null) {
				ruleSet = new RuleSet(ruleSetId, _globalData);
				_ruleSets.put(ruleSetId, ruleSet);
			}
			
			for (Integer ruleId : item.getValue()) {
				Rule rule = _rules.get(ruleId);
				if (rule != null) {
					ruleSet.addRule(rule);
				}				
			}
		}				
	}	
}
