/*
 * Indexes survey section entries three ways and keeps survey pages in a fourth map keyed by page
 * definition id. The three entry indexes are: by entry definition and line element; by entry
 * definition, line element and the formula entity element of a dynamic section; and by section
 * definition, section line, section object and entry definition. put fills all three entry indexes
 * in one pass, and removeSectionWithEntries takes a section and its entries back out of them, so
 * the indexes agree only while entries go in and out through these two methods. The lookups read
 * the indexes without changing them; most skip elements whose canBeUsedInExpressions is false, but
 * get, getByDefinition and the initialize mode of getElementsForSection do not. Every map created
 * here is a LinkedHashMap and every list an ArrayList, so results come back in the order entries
 * were put.
 */
package mobile.touch.domain.entity.survey;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryCollection
{
    /**
     * Entry definition id to line element id to entries, in put order; read by get and
     * getByDefinition without any usability filter.
     */
    private Map<Integer, Map<Integer, List<SurveySectionEntry>>> _elementsCollection;
    /**
     * Entry definition id to line element id to grouping key to entries. The grouping key is the
     * section's formula entity element id for a dynamic section and null for any other, so entries
     * of static sections share the null group.
     */
    private Map<Integer, Map<Integer, Map<Integer, List<SurveySectionEntry>>>> _elementsCollectionBySection;
    /**
     * Page definition id to page; written only by putPages and not emptied by clear.
     */
    private Map<Integer, SurveyPage> _pagesCollection;
    /**
     * Section definition id to the section's line entity element id to the section object to entry
     * definition id to entries; the only index that records which section holds an entry.
     */
    private Map<Integer, Map<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>>> _sectionCollectionWithElements;

    public EntryCollection()
    {
        _elementsCollection = new LinkedHashMap<Integer, Map<Integer, List<SurveySectionEntry>>>();
        _elementsCollectionBySection = new LinkedHashMap<Integer, Map<Integer, Map<Integer, List<SurveySectionEntry>>>>();
        _pagesCollection = new LinkedHashMap<Integer, SurveyPage>();
        _sectionCollectionWithElements = new LinkedHashMap<Integer, Map<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>>>();
    }

    /**
     * Empties the three entry indexes but keeps the pages, so pages stored by putPages remain
     * readable through getPageByDefinitionId after a clear.
     */
    public void clear()
    {
        _sectionCollectionWithElements.clear();
        _elementsCollection.clear();
        _elementsCollectionBySection.clear();
    }

    /**
     * Finds the entries with the given definition in the requested line. If lineElementId is null, returns the first entry with the provided definition.
     */
    public List<SurveySectionEntry> get(Integer definitionId, Integer lineElementId)
    {
        List<SurveySectionEntry> result = new ArrayList<SurveySectionEntry>();
        Map<Integer, List<SurveySectionEntry>> collection = _elementsCollection.get(definitionId);

        if (collection != null)
        {
            // Only the first line element's list, in insertion order, is inspected.
            // removeSectionWithEntries can leave that list empty, and then the result is empty
            // even if later lines still hold entries.
            if (lineElementId == null)
            {
                Collection<List<SurveySectionEntry>> entryCollection = collection.values();
                // next() has a value here because put never leaves a newly created inner map
                // empty, and removal only empties lists, never these maps.
                List<SurveySectionEntry> entryList = entryCollection.iterator().next();

                if (!entryList.isEmpty())
                {
                    SurveySectionEntry surveySectionEntry = entryList.get(0);
                    result.add(surveySectionEntry);
                }
            }
            else
            {
                List<SurveySectionEntry> list = collection.get(lineElementId);

                if (list != null)
                {
                    // Copies the stored list into a new one, so callers can change the result
                    // without changing the index; entries are not filtered by
                    // canBeUsedInExpressions.
                    result.addAll(list);
                }
            }
        }

        return result;
    }

    /**
     * Flattens every line element's list for the definition into one new list, in line insertion
     * order. An unknown definition gives an empty list, and no usability filter is applied.
     */
    public List<SurveySectionEntry> getByDefinition(@NonNull Integer definitionId)
    {
        List<SurveySectionEntry> result = new ArrayList<SurveySectionEntry>();
        Map<Integer, List<SurveySectionEntry>> collection = _elementsCollection.get(definitionId);

        if (collection != null)
        {
            Collection<List<SurveySectionEntry>> entryCollection = collection.values();

            for (List<SurveySectionEntry> list : entryCollection)
            {
                result.addAll(list);
            }
        }

        return result;
    }

    /**
     * Same as the four-argument form with initializeMode false, so only entries usable in
     * expressions are returned.
     */
    public List<SurveySectionEntry> getElementsForSection(Integer surveySectionDefinitionId, Integer surveySectionLineDefinitionId,
                                                          Integer surveySectionEntryDefinitionId)
            throws Exception
    {
        return this.getElementsForSection(false, surveySectionDefinitionId, surveySectionLineDefinitionId, surveySectionEntryDefinitionId);
    }

    /**
     * Walks the section index to the section definition, then to one line group or, when the line
     * id is null, to every line group in turn. collectElmentsFromSections then adds the entries of
     * each section in the group, limited to one entry definition when that id is given.
     * initializeMode true adds entries whether or not they are usable in expressions. An unknown
     * section definition gives an empty list, never null.
     */
    public List<SurveySectionEntry> getElementsForSection(boolean initializeMode, Integer surveySectionDefinitionId, Integer surveySectionLineDefinitionId,
                                                          Integer surveySectionEntryDefinitionId)
            throws Exception
    {
        List<SurveySectionEntry> result = new ArrayList<SurveySectionEntry>();
        Map<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>> elementsInSectionByDefinition;
        elementsInSectionByDefinition = _sectionCollectionWithElements.get(surveySectionDefinitionId);

        if (elementsInSectionByDefinition != null)
        {
            if (surveySectionLineDefinitionId != null)
            {
                Map<SurveySection, Map<Integer, List<SurveySectionEntry>>> elementsInSection = elementsInSectionByDefinition.get(surveySectionLineDefinitionId);
                this.collectElmentsFromSections(initializeMode, result, elementsInSection, surveySectionEntryDefinitionId);
            }
            else
            {
                Iterator<Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>> iterator = elementsInSectionByDefinition.values().iterator();

                while (iterator.hasNext())
                {
                    Map<SurveySection, Map<Integer, List<SurveySectionEntry>>> element = iterator.next();
                    this.collectElmentsFromSections(initializeMode, result, element, surveySectionEntryDefinitionId);
                }
            }
        }

        return result;
    }

    /**
     * Resolves one usable entry through the grouped index. With an entry definition id, the line
     * element and the key's formula entity element id pick the group. With no definition id but a
     * line element id, every definition is scanned, and the entry must also match the key's
     * formula entity id. With both ids null the result is null.
     */
    public SurveySectionEntry getFirstEntry(Integer surveySectionEntryDefinitionId, Integer lineElementId, SurveyElementKey sectionKey)
            throws Exception
    {
        SurveySectionEntry result = null;
        Integer surveySectionEntityElementId = null;
        Integer surveySectionEntityId = null;

        // A null sectionKey leaves both ids null, which sends the lookup to the null group or to a
        // lone group.
        if (sectionKey != null)
        {
            surveySectionEntityElementId = sectionKey.getSurveySectionFormulaEntityElementId();
        }

        if (sectionKey != null)
        {
            surveySectionEntityId = sectionKey.getSurveySectionFormulaEntityId();
        }

        if (surveySectionEntryDefinitionId != null)
        {
            Map<Integer, Map<Integer, List<SurveySectionEntry>>> collection = _elementsCollectionBySection.get(surveySectionEntryDefinitionId);

            if (collection != null)
            {
                Map<Integer, List<SurveySectionEntry>> list = collection.get(lineElementId);

                if (list != null)
                {
                    List<SurveySectionEntry> entries = list.get(surveySectionEntityElementId);

                    // Fallback when the requested group is missing. A non-null key retries the
                    // null group used for static sections. A null key takes the only group when
                    // exactly one exists: for example, groups {7: [a]} give [a], while groups {7:
                    // [a], 9: [b]} give nothing.
                    if ((entries == null) && (surveySectionEntityElementId != null))
                    {
                        entries = list.get(null);
                    }//if
                    else if (entries == null && list.size() == 1)
                    {
                        entries = list.values().iterator().next();
                    }

                    if (entries != null)
                    {
                        Iterator<SurveySectionEntry> entriesIterator = entries.iterator();

                        // Returns the first entry in put order that is usable in expressions;
                        // entries that are not usable are skipped.
                        while (result == null && entriesIterator.hasNext())
                        {
                            SurveySectionEntry entry = entriesIterator.next();

                            if (entry.canBeUsedInExpressions())
                            {
                                result = entry;
                            }
                        }
                    }
                }
            }
        }
        else if (lineElementId != null)
        {
            // Scans every entry definition in insertion order and stops at the first match.
            Iterator<Map<Integer, Map<Integer, List<SurveySectionEntry>>>> it = _elementsCollectionBySection.values().iterator();

            while (result == null && it.hasNext())
            {
                Map<Integer, Map<Integer, List<SurveySectionEntry>>> next = it.next();
                Map<Integer, List<SurveySectionEntry>> list = next.get(lineElementId);

                if (list != null)
                {
                    // Same group fallback as the branch above.
                    List<SurveySectionEntry> entries = list.get(surveySectionEntityElementId);

                    if ((entries == null) && (surveySectionEntityElementId != null))
                    {
                        entries = list.get(null);
                    }//if
                    else if (entries == null && list.size() == 1)
                    {
                        entries = list.values().iterator().next();
                    }

                    if (entries != null)
                    {
                        Iterator<SurveySectionEntry> entriesIterator = entries.iterator();

                        while (result == null && entriesIterator.hasNext())
                        {
                            SurveySectionEntry entry = entriesIterator.next();

                            // The entity id must match as well, so with a null sectionKey this
                            // branch never finds an entry and the method returns null.
                            if (entry.canBeUsedInExpressions() &&
                                entry.getSurveySectionEntityId() != null &&
                                surveySectionEntityId != null &&
                                entry.getSurveySectionEntityId().equals(surveySectionEntityId))
                            {
                                result = entry;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null both when no page has this definition id and when the stored page cannot be
     * used in expressions.
     */
    public SurveyPage getPageByDefinitionId(Integer surveyPageDefinitionId)
            throws Exception
    {
        SurveyPage result;
        SurveyPage page = _pagesCollection.get(surveyPageDefinitionId);

        if (page != null && page.canBeUsedInExpressions())
        {
            result = page;
        }
        else
        {
            result = null;
        }

        return result;
    }


    /**
     * Returns only sections usable in expressions, or null. The result is null when both ids are
     * null, when the section definition is unknown, when a given line id has no group under a
     * given definition, or when no definition has the requested line. A known definition with a
     * null line id always yields a list, possibly empty.
     */
    public List<SurveySection> getSections(Integer surveySectionDefinitionId, Integer surveySectionLineDefinitionId)
            throws Exception
    {
        List<SurveySection> result = null;

        if (surveySectionDefinitionId != null)
        {
            Map<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>> sectionsByDefinition;
            sectionsByDefinition = _sectionCollectionWithElements.get(surveySectionDefinitionId);

            if (sectionsByDefinition != null)
            {
                // A null line id gathers sections from every line group of the definition.
                if (surveySectionLineDefinitionId == null)
                {
                    result = new ArrayList<SurveySection>();
                    Collection<Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>> collections = sectionsByDefinition.values();
                    Iterator<Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>> collectionsIterator = collections.iterator();

                    while (collectionsIterator.hasNext())
                    {
                        Map<SurveySection, Map<Integer, List<SurveySectionEntry>>> collection = collectionsIterator.next();
                        Collection<SurveySection> sections = collection.keySet();
                        Iterator<SurveySection> sectionIterator = sections.iterator();

                        while (sectionIterator.hasNext())
                        {
                            SurveySection section = sectionIterator.next();

                            if (section.canBeUsedInExpressions())
                            {
                                result.add(section);
                            }
                        }
                    }
                }
                else
                {
                    // A line id with no group under this definition leaves the result null rather
                    // than empty.
                    Map<SurveySection, Map<Integer, List<SurveySectionEntry>>> elementsInSection = sectionsByDefinition.get(surveySectionLineDefinitionId);

                    if (elementsInSection != null)
                    {
                        result = new ArrayList<SurveySection>();
                        Collection<SurveySection> sections = elementsInSection.keySet();
                        Iterator<SurveySection> sectionIterator = sections.iterator();

                        while (sectionIterator.hasNext())
                        {
                            SurveySection section = sectionIterator.next();

                            if (section.canBeUsedInExpressions())
                            {
                                result.add(section);
                            }
                        }
                    }
                }
            }
        }
        else if (surveySectionLineDefinitionId != null)
        {
            // With no section definition, the line id is looked up under every definition and the
            // sections found are merged.
            Iterator<Map<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>>> iterator;
            iterator = _sectionCollectionWithElements.values().iterator();

            while (iterator.hasNext())
            {
                Map<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>> map = iterator.next();

                Map<SurveySection, Map<Integer, List<SurveySectionEntry>>> sectionsMap = map.get(surveySectionLineDefinitionId);

                if (sectionsMap != null)
                {
                    // The list is created on the first hit, so a line that no definition has
                    // leaves the result null.
                    if (result == null)
                    {
                        result = new ArrayList<SurveySection>();
                    }

                    Collection<SurveySection> sections = sectionsMap.keySet();
                    Iterator<SurveySection> sectionIterator = sections.iterator();

                    while (sectionIterator.hasNext())
                    {
                        SurveySection section = sectionIterator.next();

                        if (section.canBeUsedInExpressions())
                        {
                            result.add(section);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds each entry to all three entry indexes, creating any missing level on the way. The list,
     * every entry and every entry's section must be non-null, since all are dereferenced. Putting
     * the same entry twice stores it twice, because the lists do not check for duplicates.
     */
    public void put(List<SurveySectionEntry> entryList)
    {
        Iterator<SurveySectionEntry> entryListIterator = entryList.iterator();

        while (entryListIterator.hasNext())
        {
            SurveySectionEntry entry = entryListIterator.next();

            Integer surveySectionEntryDefinitionId = entry.getSurveySectionEntryDefinitionId();
            Integer lineElementId = entry.getLineElementId();
            SurveySection section = entry.getSurveySection();
            Integer surveySectionDefinitionId = section.getSurveySectionDefinitionId();
            // Sections are grouped under the section's line entity element id, not under the
            // entry's own line element id.
            Integer surveySectionLineDefinitionId = section.getLineEntityElementId();

            Map<Integer, List<SurveySectionEntry>> map = _elementsCollection.get(surveySectionEntryDefinitionId);
            Map<Integer, Map<Integer, List<SurveySectionEntry>>> mapBySection;
            mapBySection = _elementsCollectionBySection.get(surveySectionEntryDefinitionId);
            Map<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>> sectionCollectionWithElementsByDefinition;
            sectionCollectionWithElementsByDefinition = _sectionCollectionWithElements.get(surveySectionDefinitionId);

            if (sectionCollectionWithElementsByDefinition == null)
            {
                sectionCollectionWithElementsByDefinition = new LinkedHashMap<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>>();
                _sectionCollectionWithElements.put(surveySectionDefinitionId, sectionCollectionWithElementsByDefinition);
            }

            Map<SurveySection, Map<Integer, List<SurveySectionEntry>>> sectionCollectionWithElements = sectionCollectionWithElementsByDefinition.get(surveySectionLineDefinitionId);

            if (sectionCollectionWithElements == null)
            {
                sectionCollectionWithElements = new LinkedHashMap<SurveySection, Map<Integer, List<SurveySectionEntry>>>();
                sectionCollectionWithElementsByDefinition.put(surveySectionLineDefinitionId, sectionCollectionWithElements);
            }

            // The section object itself is the key, so all entries of one section gather in one
            // map.
            Map<Integer, List<SurveySectionEntry>> elementsForSection = sectionCollectionWithElements.get(section);

            if (elementsForSection == null)
            {
                elementsForSection = new LinkedHashMap<Integer, List<SurveySectionEntry>>();
                sectionCollectionWithElements.put(section, elementsForSection);
            }

            List<SurveySectionEntry> entryForSection = elementsForSection.get(surveySectionEntryDefinitionId);

            if (entryForSection == null)
            {
                entryForSection = new ArrayList<SurveySectionEntry>();
                elementsForSection.put(surveySectionEntryDefinitionId, entryForSection);
            }

            entryForSection.add(entry);

            // The two definition-keyed indexes are created together to keep them in step. The else
            // branch covers a definition that is present in the first index but absent from the
            // grouped one.
            if (map == null)
            {
                map = new LinkedHashMap<Integer, List<SurveySectionEntry>>();
                _elementsCollection.put(surveySectionEntryDefinitionId, map);
                mapBySection = new LinkedHashMap<Integer, Map<Integer, List<SurveySectionEntry>>>();
                _elementsCollectionBySection.put(surveySectionEntryDefinitionId, mapBySection);
            }//if
            else if (mapBySection == null)
            {
                mapBySection = new LinkedHashMap<Integer, Map<Integer, List<SurveySectionEntry>>>();
                _elementsCollectionBySection.put(surveySectionEntryDefinitionId, mapBySection);
            }

            List<SurveySectionEntry> entryCollection = map.get(lineElementId);

            if (entryCollection == null)
            {
                entryCollection = new ArrayList<SurveySectionEntry>(1);
                map.put(lineElementId, entryCollection);
            }

            entryCollection.add(entry);

            Map<Integer, List<SurveySectionEntry>> entryCollectionBySection = mapBySection.get(lineElementId);
            if (entryCollectionBySection == null)
            {
                entryCollectionBySection = new LinkedHashMap<Integer, List<SurveySectionEntry>>(1);
                mapBySection.put(lineElementId, entryCollectionBySection);
            }

            // Static sections use null as the grouping key. getFirstEntry and
            // removeSectionWithEntries rely on the same key, so a change here must be matched
            // there.
            Integer formulaEntityElementId = null;

            if (section.isDynamic())
            {
                formulaEntityElementId = section.getFormulaEntityElementId();
            }

            List<SurveySectionEntry> groupedCollection = entryCollectionBySection.get(formulaEntityElementId);
            if (groupedCollection == null)
            {
                groupedCollection = new ArrayList<SurveySectionEntry>();
                entryCollectionBySection.put(formulaEntityElementId, groupedCollection);
            }

            groupedCollection.add(entry);
        }
    }

    /**
     * Null or empty input is ignored. A page whose definition id is already stored replaces the
     * earlier page.
     */
    public void putPages(List<SurveyPage> pages)
    {
        if ((pages == null) || (pages.isEmpty()))
        {
            return;
        }

        Iterator<SurveyPage> pageIterator = pages.iterator();

        while (pageIterator.hasNext())
        {
            SurveyPage page = pageIterator.next();
            Integer surveyPageDefinitionId = page.getSurveyPageDefinitionId();

            _pagesCollection.put(surveyPageDefinitionId, page);
        }
    }

    /**
     * Detaches the section from the section index, then removes each entry listed by the section
     * from the other two indexes, using the same grouping key as put. Emptied lists and maps are
     * left in place. If the section's definition id has no entry in the section index, nothing is
     * removed, including the entries.
     */
    public void removeSectionWithEntries(SurveySection section)
    {
        Integer surveySectionDefinitionId = section.getSurveySectionDefinitionId();
        Integer surveySectionLineDefinitionId = section.getLineEntityElementId();
        Map<Integer, Map<SurveySection, Map<Integer, List<SurveySectionEntry>>>> sectionsByDefinition;
        sectionsByDefinition = _sectionCollectionWithElements.get(surveySectionDefinitionId);

        if (sectionsByDefinition != null)
        {
            Map<SurveySection, Map<Integer, List<SurveySectionEntry>>> sections;
            sections = sectionsByDefinition.get(surveySectionLineDefinitionId);

            if (sections != null)
            {
                // Removing the section key drops the section's whole entry map from this index at
                // once.
                sections.remove(section);
            }

            List<SurveySectionEntry> entries = section.getSurveySectionEntry();
            Iterator<SurveySectionEntry> entriesIterator = entries.iterator();

            while (entriesIterator.hasNext())
            {
                SurveySectionEntry entry = entriesIterator.next();

                Integer surveySectionEntryDefinitionId = entry.getSurveySectionEntryDefinitionId();
                Integer lineElementId = entry.getLineElementId();
                Integer formulaEntityElementId;

                if (section.isDynamic())
                {
                    formulaEntityElementId = section.getFormulaEntityElementId();
                }
                else
                {
                    formulaEntityElementId = null;
                }

                Map<Integer, List<SurveySectionEntry>> elementsCollection = _elementsCollection.get(surveySectionEntryDefinitionId);

                if (elementsCollection != null)
                {
                    List<SurveySectionEntry> elements = elementsCollection.get(lineElementId);

                    if (elements != null)
                    {
                        // List.remove drops only the first entry equal to this one, so an entry
                        // put twice leaves one copy behind.
                        elements.remove(entry);
                    }
                }

                Map<Integer, Map<Integer, List<SurveySectionEntry>>> elementsCollectionBySection;
                elementsCollectionBySection = _elementsCollectionBySection.get(surveySectionEntryDefinitionId);

                if (elementsCollectionBySection != null)
                {
                    Map<Integer, List<SurveySectionEntry>> elementsMap = elementsCollectionBySection.get(lineElementId);

                    if (elementsMap != null)
                    {
                        List<SurveySectionEntry> elements = elementsMap.get(formulaEntityElementId);

                        if (elements != null)
                        {
                            elements.remove(entry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to the caller's list rather than returning one, so getElementsForSection can
     * accumulate over several line groups. A null map, as when a line id has no group, adds
     * nothing. A null entry definition id takes every entry of every section.
     */
    private void collectElmentsFromSections(boolean initializeMode, List<SurveySectionEntry> result,
                                            Map<SurveySection, Map<Integer, List<SurveySectionEntry>>> elementsInSection,
                                            Integer surveySectionEntryDefinitionId)
            throws Exception
    {
        if (elementsInSection != null)
        {
            Iterator<Map<Integer, List<SurveySectionEntry>>> iterator;
            iterator = elementsInSection.values().iterator();

            while (iterator.hasNext())
            {
                Map<Integer, List<SurveySectionEntry>> element = iterator.next();

                if (surveySectionEntryDefinitionId == null)
                {
                    Collection<List<SurveySectionEntry>> elements = element.values();
                    Iterator<List<SurveySectionEntry>> elementsIterator = elements.iterator();

                    while (elementsIterator.hasNext())
                    {
                        List<SurveySectionEntry> collection = elementsIterator.next();
                        Iterator<SurveySectionEntry> collectionIterator = collection.iterator();

                        while (collectionIterator.hasNext())
                        {
                            SurveySectionEntry entry = collectionIterator.next();

                            if (initializeMode || entry.canBeUsedInExpressions())
                            {
                                result.add(entry);
                            }
                        }
                    }
                }
                else
                {
                    List<SurveySectionEntry> entries = element.get(surveySectionEntryDefinitionId);

                    if (entries != null)
                    {
                        Iterator<SurveySectionEntry> entriesIterator = entries.iterator();

                        while (entriesIterator.hasNext())
                        {
                            SurveySectionEntry entry = entriesIterator.next();

                            if (initializeMode || entry.canBeUsedInExpressions())
                            {
                                result.add(entry);
                            }
                        }
                    }
                }
            }
        }//if (elementsInSection != null)
    }
}
