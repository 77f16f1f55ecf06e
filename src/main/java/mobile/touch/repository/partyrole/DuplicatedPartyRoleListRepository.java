/*
 * Finds party roles that may duplicate a given master party role by turning a deduplication rule
 * set into SQL and running a stored repository query. getFormulaToSqlMap maps rule placeholders to
 * SQL text: @Master keys become column expressions on the aliases pr, adg and the
 * masterP_ri_/masterR_ri_ joins, and @Candidate keys become escaped literals read from the master
 * party role. getData, hasAnyDuplicatedPartyRole and hasRuleGeolocalizationParam each evaluate the
 * party role type's rule set with that map. The first two then substitute placeholders, add
 * identifier joins, fill the template markers, bind parameters and execute; the existence check
 * skips hook columns and appends a limit.
 */
package mobile.touch.repository.partyrole;

import zallatia.common.ApplicationContext;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.address.Coordinate;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.OrganizationName;
import mobile.touch.domain.entity.party.PersonName;
import mobile.touch.domain.entity.party.RegisteredIdentifier;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.rules.RulesManager;

/**
 * Repository whose rows are candidate duplicates of one party role, built per call from the party
 * role type's mobile deduplication rule set rather than from a fixed where clause.
 */
public class DuplicatedPartyRoleListRepository
    extends GenericDataDbRepository
{
    /**
     * Connector taken once at construction and used by both getData and hasAnyDuplicatedPartyRole
     * to execute the finished query.
     */
    private IDbConnector _connector;

    /**
     * Resolves the database connector eagerly, so construction fails with an exception if
     * DataBaseManager cannot supply one.
     */
    public DuplicatedPartyRoleListRepository(RepositoryIdentity repositoryId) throws Exception
    {
        super(repositoryId);

        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }


    /**
     * Builds the placeholder-to-SQL map for one master party role; values are raw SQL fragments,
     * and a null value means the master has no such data, which getQueryTemplate later writes as
     * NULL. Text values are stripped of diacritics on both sides, the master via the SQL function
     * and the candidate via ValueFormatter, so comparisons ignore accents.
     */
    public static Map<String, String> getFormulaToSqlMap(PartyRole masterPartyRole)
        throws Exception
    {
        Map<String, String> formulaToSqlMap = new HashMap<String, String>();
        formulaToSqlMap.put("@MasterName", "MobileTouch_Utils_StripDiacritics(pr.Name)");
        formulaToSqlMap.put("@MasterShortName", "MobileTouch_Utils_StripDiacritics(pr.ShortName)");
        formulaToSqlMap.put("@MasterStreet", "MobileTouch_Utils_StripDiacritics(pr.PrimaryAddressGeoStreet)");
        formulaToSqlMap.put("@MasterHouseNumber", "MobileTouch_Utils_StripDiacritics(pr.PrimaryAddressGeoHouseNumber)");
        formulaToSqlMap.put("@MasterCity", "MobileTouch_Utils_StripDiacritics(pr.PrimaryAddressGeoCity)");
        formulaToSqlMap.put("@MasterPostalCode", "MobileTouch_Utils_StripDiacritics(pr.PrimaryAddressGeoPostalCode)");
        formulaToSqlMap.put("@MasterPostId", "adg.PostId");
        formulaToSqlMap.put("@MasterCountyId", "adg.CountyId");
        formulaToSqlMap.put("@MasterSubprovinceId", "adg.SubprovinceId");
        formulaToSqlMap.put("@MasterProvinceId", "adg.ProvinceId");
        formulaToSqlMap.put("@MasterCountryId", "adg.CountryId");
        // Unlike the other master keys this one is the literal 1 rather than a column expression;
        // coordinates are compared through @CandidateCoordinates, which getQueryTemplate expands
        // separately.
        formulaToSqlMap.put("@MasterCoordinates", "1");
        formulaToSqlMap.put("@MasterEmail", "MobileTouch_Utils_StripDiacritics(pr.PrimaryAddressEmail)");
        formulaToSqlMap.put("@MasterWWW", "MobileTouch_Utils_StripDiacritics(pr.PrimaryAddressWebPage)");
        formulaToSqlMap.put("@MasterTelecomNumber", "pr.PrimaryAddressTelecom");

        // Party registered identifiers
        final String rowIdentifierIdParameterName = "@MasterPID";
        // Alias prefix shared with getQueryTemplate, which emits a join named masterP_ri_<typeId>
        // whenever the substituted rule SQL contains masterP_ri_<typeId>.Identifier.
        final String rowIdentifierIdentifierColumnName = "masterP_ri_";
        // One @MasterPID/@CandidatePID pair is created for every registered identifier type the
        // party type uses, whether or not the master actually has a value of that type.
        Set<Integer> partyIdentifiersTypesList = masterPartyRole.getPartyType().getRegisteredIdentifierTypeUseMap().keySet();

        for (Integer id : partyIdentifiersTypesList)
        {

            // Example: type id 5 gives @MasterPID5 mapped to masterP_ri_5.Identifier.
            String idParameterName = rowIdentifierIdParameterName.concat(Integer.toString(id));
            String idColumnName = rowIdentifierIdentifierColumnName.concat(Integer.toString(id)).concat(".Identifier");
            formulaToSqlMap.put(idParameterName, idColumnName);

           // Candidate fields
           {
                String value;
                // "@Master" is seven characters, so substring(7) keeps the suffix; @MasterPID5
                // becomes @CandidatePID5.
                String key = "@Candidate" + idParameterName.substring(7);

                RegisteredIdentifier ri = masterPartyRole.getRegisteredIdentifierList().get(id);
                // Single quotes are doubled to keep the literal valid, so O'Neil becomes
                // 'O''Neil'; a missing identifier of this type yields the unquoted SQL NULL.
                value = ri == null ? "NULL" : "'" + ri.getIdentifier().replace("'", "''") + "'";
                formulaToSqlMap.put(key, value);
            }
        }

        // Party role registered identifiers
        final String rowIdentifierPartyRoleIdParameterName = "@MasterRID";
        final String rowIdentifierPartyRoleIdentifierColumnName = "masterR_ri_";
        // Same scheme for party role identifier types, with @MasterRID/@CandidateRID keys and the
        // masterR_ri_ alias prefix; @MasterRID3 turns into @CandidateRID3.
        Set<Integer> partyRoleIdentifiersTypesList = masterPartyRole.getPartyRoleType().getRegisteredIdentifierTypeUseMap().keySet();

        for (Integer pid : partyRoleIdentifiersTypesList)
        {

            String pidParameterName = rowIdentifierPartyRoleIdParameterName.concat(Integer.toString(pid));
            String pidColumnName = rowIdentifierPartyRoleIdentifierColumnName.concat(Integer.toString(pid)).concat(".Identifier");
            formulaToSqlMap.put(pidParameterName, pidColumnName);

            // Candidate fields
            {
                String value;
                String key = "@Candidate" + pidParameterName.substring(7);

                RegisteredIdentifier ri = masterPartyRole.getRegisteredIdentifierList().get(pid);
                value = ri == null ? "NULL" : "'" + ri.getIdentifier().replace("'", "''") + "'";
                formulaToSqlMap.put(key, value);
            }
        }

        // Decides whether the name fallbacks below read the default person name or the default
        // organization name.
        final boolean isPerson = masterPartyRole.isPerson();

        // Candidate fields
        {
            String value;
            String key = "@CandidateName";

            // The stored name text wins; the person or organization name is consulted only when it
            // is null.
            value = masterPartyRole.getNameText();
            if (value == null)
            {
                if (isPerson)
                {
                    PersonName personName = masterPartyRole.getDefaultPersonName();
                    if (personName != null)
                    {
                        String familyName = personName.getFamilyName();
                        String givenName = personName.getGivenName();
                        familyName = familyName != null ? familyName : "";
                        givenName = givenName != null ? givenName : "";
                        // Family name, a space, then given name, with missing parts as empty
                        // strings, so family Kowal with no given name gives "Kowal " with a
                        // trailing space.
                        value = new StringBuilder(familyName).append(" ").append(givenName).toString();
                    }
                }
                else
                {
                    OrganizationName orgName = masterPartyRole.getDefaultOrganizationName();

                    if (orgName != null)
                    {
                        value = orgName.getName();
                    }
                }
            }

            // Unlike the address and contact keys, @CandidateName never maps to null: a missing
            // name becomes the empty literal ''.
            value = value != null ? value : "";
            value = ValueFormatter.stripDiacritics(value);
            // Escaping is done after stripping diacritics so the doubled quotes are part of the
            // final literal.
            value = "'" + value.replace("'", "''") + "'";
            formulaToSqlMap.put(key, value);
        }
        // Candidate fields
        {
            String value;
            String key = "@CandidateShortName";

            // Same fallback order as @CandidateName, except organizations use the default
            // organization short name; persons reuse the full family-plus-given name.
            value = masterPartyRole.getShortName();
            if (value == null)
            {
                if (isPerson)
                {
                    PersonName personName = masterPartyRole.getDefaultPersonName();

                    if (personName != null)
                    {
                        String familyName = personName.getFamilyName();
                        String givenName = personName.getGivenName();
                        familyName = familyName != null ? familyName : "";
                        givenName = givenName != null ? givenName : "";
                        value = new StringBuilder(familyName).append(" ").append(givenName).toString();
                    }
                }
                else
                {
                    OrganizationName orgName = masterPartyRole.getDefaultOrganizationShortName();

                    if (orgName != null)
                    {
                        value = orgName.getName();
                    }
                }

            }
            value = value != null ? value : "";
            value = ValueFormatter.stripDiacritics(value);
            value = "'" + value.replace("'", "''") + "'";
            formulaToSqlMap.put(key, value);
        }

        // Candidate fields
        {
            // All address keys are always put, even without a default geographic address, so every
            // @Candidate address placeholder is replaced (by NULL when absent) instead of
            // remaining in the SQL.
            GeographicAddress ga = masterPartyRole.getDefaultGeographicAddress();
            String value;
            String key = "@CandidateStreet";
            // Each text field goes through the same three steps: read, strip diacritics, quote and
            // escape, each step passing null through unchanged.
            value = (ga == null ? null : ga.getStreet());
            value = value != null ? ValueFormatter.stripDiacritics(value) : null;
            value = value != null ? "'" + value.replace("'", "''") + "'" : null;
            formulaToSqlMap.put(key, value);

            value = (ga == null ? null : ga.getHouseNumber());
            value = value != null ? ValueFormatter.stripDiacritics(value) : null;
            value = value != null ? "'" + value.replace("'", "''") + "'" : null;
            key = "@CandidateHouseNumber";
            formulaToSqlMap.put(key, value);

            value = (ga == null ? null : ga.getCity());
            value = value != null ? ValueFormatter.stripDiacritics(value) : null;
            value = value != null ? "'" + value.replace("'", "''") + "'" : null;
            key = "@CandidateCity";
            formulaToSqlMap.put(key, value);

            value = (ga == null ? null : ga.getPostalCode());
            value = value != null ? ValueFormatter.stripDiacritics(value) : null;
            value = value != null ? "'" + value.replace("'", "''") + "'" : null;
            key = "@CandidatePostalCode";
            formulaToSqlMap.put(key, value);

            // Identifier fields are numeric, so they are written as bare numbers without quotes or
            // diacritic stripping.
            Integer intValue;
            intValue = (ga == null ? null : ga.getPostId());
            value = intValue != null ? intValue.toString() : null;
            key = "@CandidatePostId";
            formulaToSqlMap.put(key, value);

            intValue = (ga == null ? null : ga.getCountyId());
            value = intValue != null ? intValue.toString() : null;
            key = "@CandidateCountyId";
            formulaToSqlMap.put(key, value);

            intValue = (ga == null ? null : ga.getSubprovinceId());
            value = intValue != null ? intValue.toString() : null;
            key = "@CandidateSubprovinceId";
            formulaToSqlMap.put(key, value);

            intValue = (ga == null ? null : ga.getProvinceId());
            value = intValue != null ? intValue.toString() : null;
            key = "@CandidateProvinceId";
            formulaToSqlMap.put(key, value);

            intValue = (ga == null ? null : ga.getCountryId());
            value = intValue != null ? intValue.toString() : null;
            key = "@CandidateCountryId";
            formulaToSqlMap.put(key, value);
        }

        // Candidate fields
        {
            // Email, telecom number and web address each take the master's default entry and
            // follow the same null-preserving strip-and-quote steps as the address text fields.
            EmailAddress emailAddress = masterPartyRole.getDefaultEmailAddress();
            String value;
            String key = "@CandidateEmail";

            value = (emailAddress == null ? null : emailAddress.getEmail());
            value = value != null ? ValueFormatter.stripDiacritics(value) : null;
            value = value != null ? "'" + value.replace("'", "''") + "'" : null;
            formulaToSqlMap.put(key, value);
        }
        // Candidate fields
        {
            // The phone number is stripped of diacritics on this side, while @MasterTelecomNumber
            // compares the raw pr.PrimaryAddressTelecom column.
            TelecomAddress telecomAddress = masterPartyRole.getDefaultTelecomAddress();
            String value;
            String key = "@CandidateTelecomNumber";

            value = (telecomAddress == null ? null : telecomAddress.getNumber());
            value = value != null ? ValueFormatter.stripDiacritics(value) : null;
            value = value != null ? "'" + value.replace("'", "''") + "'" : null;
            formulaToSqlMap.put(key, value);
        }
        // Candidate fields
        {
            WebAddress webAddress = masterPartyRole.getDefaultWebAddress();
            String value;
            String key = "@CandidateWWW";

            value = (webAddress == null ? null : webAddress.getUrl());
            value = value != null ? ValueFormatter.stripDiacritics(value) : null;
            value = value != null ? "'" + value.replace("'", "''") + "'" : null;
            formulaToSqlMap.put(key, value);
        }

        // The map also serves as the object handed to the rule set evaluation in getRuleSql.
        return formulaToSqlMap;
    }


    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData parameters) throws Exception
    {
        // Delegates with no sort or filter managers.
        return this.getData(clientInformation, parameters, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData params, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        // The master party role is the first PartyRole element in the request parameters; the
        // query is built around its data.
        Entity partyRoleEntity = EntityType.PartyRole.getEntity();
        PartyRole masterPartyRole = (PartyRole)params.getFirstElement(partyRoleEntity);

        // Map, rule SQL and query must be built in this order, because the rule SQL is evaluated
        // with the map and getQueryTemplate substitutes that same map into it.
        Map<String, String> formulaToSqlMap = getFormulaToSqlMap(masterPartyRole);

        String ruleWhereSql = getRuleSql(masterPartyRole.getPartyRoleType().getMobileDeduplicationRuleSetId(), formulaToSqlMap);

        RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
        // The query text comes from the repository query provider keyed by this repository's
        // identifier, and must contain the #columns#, #where# and #joins# markers that
        // getQueryTemplate replaces.
        RepositoryQuery repositoryQuery =
            repositoryQueryInfo.getRepositoryQueryProvider().getQueryInfo(Repository.DuplicatedPartyRoleListRepository.getValue());
        DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
        // Passing false keeps the full result set and allows the layout's query hook to add
        // columns, joins and conditions.
        String queryTemplate = getQueryTemplate(query, repositoryQuery.isDynamic(), formulaToSqlMap, masterPartyRole, ruleWhereSql, false, clientInformation);
        query.setQueryTemplate(queryTemplate);

        // Parameters are bound after the template is set.
        prepareQueryParameters(query, masterPartyRole, repositoryQuery);

        // Every matching row is returned, wrapped as Data for the caller.
        DataTable dataTable = _connector.executeDataTable(query);
        Data data = new Data(dataTable);

        return data;
    }

    /**
     * Reports whether at least one duplicate exists, running the same rule SQL as getData but
     * reduced to a single-row existence check.
     */
    public boolean hasAnyDuplicatedPartyRole(PartyRole partyRole) throws Exception
    {
        Map<String, String> formulaToSqlMap = getFormulaToSqlMap(partyRole);

        String ruleWhereSql = getRuleSql(partyRole.getPartyRoleType().getMobileDeduplicationRuleSetId(), formulaToSqlMap);

        RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();

        RepositoryQuery repositoryQuery =
            repositoryQueryInfo.getRepositoryQueryProvider().getQueryInfo(Repository.DuplicatedPartyRoleListRepository.getValue());

        DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
        // oneRowLimit true appends limit 1 and skips the query hook, which is why the null client
        // information is never dereferenced here.
        String queryTemplate = getQueryTemplate(query,
                                                repositoryQuery.isDynamic(),
                                                formulaToSqlMap,
                                                partyRole,
                                                ruleWhereSql,
                                                true,
                                                null);
        query.setQueryTemplate(queryTemplate);

        prepareQueryParameters(query, partyRole, repositoryQuery);

        // Only the presence of a row matters; executeOneRow yielding null is read as no duplicate.
        DataRow dataRow = _connector.executeOneRow(query);

        return dataRow != null;
    }

    /**
     * Tells whether the deduplication rules compare locations, so a caller can decide whether
     * requested coordinates are needed.
     */
    public boolean hasRuleGeolocalizationParam(PartyRole partyRole) throws Exception
    {
        boolean hasGeoParam = false;

        Map<String, String> formulaToSqlMap = getFormulaToSqlMap(partyRole);

        String ruleWhereSql = getRuleSql(partyRole.getPartyRoleType().getMobileDeduplicationRuleSetId(), formulaToSqlMap);

        // The check runs on the unsubstituted rule SQL; @CandidateCoordinates has no map entry and
        // is expanded only inside getQueryTemplate.
        if (ruleWhereSql.contains("@CandidateCoordinates"))
        {
            hasGeoParam = true;
        }

        return hasGeoParam;
    }

    /**
     * Produces the final SQL from the stored template: substitutes placeholders in the rule SQL,
     * expands the coordinate condition, builds joins for referenced identifiers, optionally merges
     * the query hook, fills the three markers and, for existence checks, appends limit 1.
     */
    private String getQueryTemplate(DbExecuteSingleQuery query,
                                    boolean isQueryDynamic,
                                    Map<String, String> formulaToSqlMap,
                                    PartyRole partyRole,
                                    String whereRules,
                                    boolean oneRowLimit,
                                    ClientRequestInfo clientInformation)
        throws Exception
    {
        String queryString = query.getQueryTemplate();

        // Replace formula placeholders with their SQL expressions
        String where = whereRules;

        // Substitution is plain text replacement. Each key is replaced wherever it appears as a
        // substring of the rule SQL, so longer keys are replaced before shorter ones.
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>(formulaToSqlMap.entrySet());
        // Sorting by key length, longest first, matters because keys can be prefixes of one
        // another: replacing @MasterPID1 before @MasterPID12 would turn the latter into
        // masterP_ri_1.Identifier2.
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>()
        {
            @Override
            public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b)
            {
                // Equal-length keys keep no particular order, which is harmless because distinct
                // keys of the same length cannot contain each other.
                return b.getKey().length() - a.getKey().length();
            }
        });
        for (Map.Entry<String, String> entry : entries)
        {
            String key = entry.getKey();
            String value = entry.getValue();
            // A null map value becomes the SQL keyword NULL, so any rule comparing against missing
            // master data gets NULL there.
            value = value == null ? "NULL" : value;
            where = where.replace(key, value);
        }
        {
            // Expands @CandidateCoordinates into a MobileTouch_Coordinates_SameLocation call with
            // the requested longitude and latitude first and the coor row's longitude and latitude
            // second.
            StringBuilder coordinCondition = new StringBuilder();
            coordinCondition.append(" MobileTouch_Coordinates_SameLocation(");
            // A missing requested coordinate, or a missing longitude or latitude in the coor row
            // via ifnull, is replaced by NullCoordinates, so the function always receives four
            // numbers.
            Coordinate coor = partyRole.getRequestedCoordinates();
            coordinCondition.append(coor != null ? coor.getLongitude() : NullCoordinates).append(", ");
            coordinCondition.append(coor != null ? coor.getLatitude() : NullCoordinates).append(", ");
            coordinCondition.append("ifnull(coor.Longitude,").append(NullCoordinates).append("), ");
            coordinCondition.append("ifnull(coor.Latitude,").append(NullCoordinates).append("))");

            where = where.replace("@CandidateCoordinates", coordinCondition.toString());
        }

        // Generate joins for the registered identifiers referenced in the where clause
        StringBuilder joins = new StringBuilder();

        // Joins are generated only for identifier types whose column actually appears in the
        // substituted where clause, so unused types add no joins.
        Set<Integer> partyIdentifiersTypesList = partyRole.getPartyType().getRegisteredIdentifierTypeUseMap().keySet();

        for (Integer id : partyIdentifiersTypesList)
        {

            final String rowIdentifierIdFirstColumnName = "masterP_ri_";
            final String rowIdentifierFullIdColumnName = rowIdentifierIdFirstColumnName.concat(Integer.toString(id)).concat(".Identifier");

            // Detection runs after substitution because the rule SQL contains @MasterPID
            // placeholders, not column names.
            if (where.contains(rowIdentifierFullIdColumnName))
            {
                final String candidateCases = "dbo_RegisteredIdentifier ";
                final String left = "\n left join ";
                final String joinName = rowIdentifierIdFirstColumnName.concat(Integer.toString(id));
                final String joinText = " on ";
                final String partyInd = ".PartyId";
                final String equals = " = ";
                final String partPidRID = ".PartyId and ";
                final String rtId = ".RegisteredIdentifierTypeId";

                // For party type 5 this appends a line break followed by " left join
                // dbo_RegisteredIdentifier masterP_ri_5 on masterP_ri_5.PartyId = pr.PartyId and
                // masterP_ri_5.RegisteredIdentifierTypeId = 5". The left join keeps rows lacking
                // that identifier, with a NULL Identifier.
                joins.append(left).append(candidateCases).append(joinName).append(joinText).append(joinName).append(partyInd).append(equals).append("pr").append(partPidRID).
                    append(joinName).append(rtId).append(equals).append(id);

            }
        }

        // Party role identifier joins are built the same way under the masterR_ri_ prefix and are
        // also matched on pr.PartyId.
        Set<Integer> partyRoleIdentifiersTypesList = partyRole.getPartyRoleType().getRegisteredIdentifierTypeUseMap().keySet();

        for (Integer id : partyRoleIdentifiersTypesList)
        {
            final String rowIdentifierIdFirstColumnName = "masterR_ri_";
            final String rowIdentifierFullIdColumnName = rowIdentifierIdFirstColumnName.concat(Integer.toString(id)).concat(".Identifier");

            if (where.contains(rowIdentifierFullIdColumnName))
            {
                final String candidateCases = "dbo_RegisteredIdentifier ";
                final String left = "\n left join ";
                final String joinName = rowIdentifierIdFirstColumnName.concat(Integer.toString(id));
                final String joinText = " on ";
                final String partyInd = ".PartyId";
                final String equals = " = ";
                final String partPidRID = ".PartyId and ";
                final String rtId = ".RegisteredIdentifierTypeId";

                joins.append(left).append(candidateCases).append(joinName).append(joinText).append(joinName).append(partyInd).append(equals).append("pr").append(partPidRID).
                    append(joinName).append(rtId).append(equals).append(id);

            }
        }

        // Add columns, joins and where conditions from the layout's query hook

        String columns = "";
        String joinStatement = joins.toString();
        String whereStatement = where;

        // The hook only extends list queries from dynamic repositories, and only when the request
        // carries a column layout definition id.
        if (isQueryDynamic && !oneRowLimit)
        {
            // clientInformation must be non-null on this path; the existence check avoids it by
            // passing oneRowLimit true.
            Integer componentColumnLayoutDefinitionId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();

            if (componentColumnLayoutDefinitionId != null)
            {
                // Hook columns, joins and where text are appended verbatim after the generated
                // ones, so they must carry their own leading separators and connectors.
                QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(componentColumnLayoutDefinitionId.intValue());
                columns = columns + queryHook.getColumns();
                joinStatement = joinStatement + queryHook.getJoinClause();
                whereStatement = whereStatement + queryHook.getWhereClause();
            }
        }

        // An existence check needs no extra columns, so #columns# is cleared even though columns
        // is already empty on that path.
        if (oneRowLimit)
        {
            queryString = queryString.replace("#columns#", "");             // no extra columns needed for an existence check
        }
        else
        {
            queryString = queryString.replace("#columns#", columns);
        }
        // #where# and #joins# are filled the same way on both paths; only the columns and the
        // trailing limit differ.
        queryString = queryString.replace("#where#", whereStatement);
        queryString = queryString.replace("#joins#", joinStatement);

        StringBuilder queryBuilder = new StringBuilder(queryString);

        // limit 1 goes at the very end, so the template must end with a clause it can legally
        // follow.
        queryBuilder.append(oneRowLimit ? " limit 1 " : "");

        return queryBuilder.toString();
    }

    private String getRuleSql(Integer ruleSetId, Object entityData) throws LibraryException
    {
        RulesManager rulesManager = RulesManager.getInstance();

        // getRuleSet is dereferenced directly, so a rule set id with no rule set fails here.
        String ruleWhereSql = rulesManager.getRuleSet(ruleSetId).evaluateForSQL(entityData);
        return ruleWhereSql;
    }

    private void prepareQueryParameters(DbExecuteSingleQuery query,
                                        PartyRole masterPartyRole,
                                        RepositoryQuery repositoryQuery)
    {
        final String yesParamName = "@Yes";
        final String noParamName = "@No";

        final String userIdParamName = "@UserId";
        final String masterPartyRoleIdParamName = "@MasterPartyRoleId";
        final String masterPartyRoleTypeIdParamName = "@MasterPartyRoleTypeId";

        // Parameters are created from the query definition alone, with no entity data to fill
        // them.
        List<DbParameterSingleValue> parameters = QueryParametersCreator.createParameterList(repositoryQuery, (EntityData) null);
        // The loop walks the original list while removing from this copy, so removal does not
        // disturb the iteration; both lists hold the same parameter objects, so values added in
        // the loop reach the copy too.
        List<DbParameterSingleValue> parametersFinal = new ArrayList<DbParameterSingleValue>(parameters);

        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        Integer masterPartyRoleId = masterPartyRole.getId();
        Integer masterPartyRoleTypeId = masterPartyRole.getPartyRoleTypeId();

        // Each parameter is compared by exact name, and at most one branch applies, because every
        // match ends with continue.
        for (DbParameterSingleValue param : parameters)
        {
            if (param.getName().equals(noParamName)
                || param.getName().equals(yesParamName)
               )
            {
                // @Yes and @No are removed from the list handed to the query, leaving them unbound
                // by this code.
                parametersFinal.remove(param);
                continue;
            }

            if (param.getName().equals(userIdParamName))
            {
                // The user id comes from the application context, not from the party role.
                param.addValue(userId);
                continue;
            }

            if (param.getName().equals(masterPartyRoleIdParamName))
            {
                param.addValue(masterPartyRoleId);
                continue;
            }

            if (param.getName().equals(masterPartyRoleTypeIdParamName))
            {
                param.addValue(masterPartyRoleTypeId);
                continue;
            }
        }
        // Only the filtered list is attached, after all values have been added.
        query.addParameterListWithValue(parametersFinal);
    }


    /**
     * Value used in the coordinate condition wherever a longitude or latitude is missing, for both
     * the requested coordinate and the coor row.
     */
    private static float NullCoordinates = 1000.0f;
}
