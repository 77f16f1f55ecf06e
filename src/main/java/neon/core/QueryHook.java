package neon.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.data.sqlclient.DbExecuteSingleQuery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Hook zapytania. Reprezentuje modyfikator do zapytania (joiny, warunki, nowe kolumny etc).
 */
public class QueryHook {
    /**
     * Key is the column alias, value the column expression. LinkedHashMap keeps insertion order,
     * so extra columns appear in the query in the order they were added.
     */
    private final LinkedHashMap<String, String> _columnList = new LinkedHashMap<String, String>();

    private String _joinClause;
    private String _orderByClause;
    private String _whereClause;


    /**
     * Konstruktor.
     */
    public QueryHook(String joinClause, String whereClause) {
        _joinClause = joinClause;
        _whereClause = whereClause;
    }


    /**
     * Konstruktor.
     */
    public QueryHook(String joinClause, String whereClause, String orderByClause, LinkedHashMap<String, String> columnList) {
        _joinClause = joinClause;
        _whereClause = whereClause;
        _orderByClause = orderByClause;
        // Entries are copied, so later changes to the passed map do not reach the hook. A null map
        // throws NullPointerException.
        _columnList.putAll(columnList);
    }


    /**
     * Konstruktor.
     */
    public QueryHook(String joinClause, String whereClause, LinkedHashMap<String, String> columnList) {
        _joinClause = joinClause;
        _whereClause = whereClause;
        _columnList.putAll(columnList);
    }


    /**
     * Konstruktor domyślny. Pusty QueryHook. Nic nie zmienia w zapytaniu.
     */
    public QueryHook() {
        // Join and where are empty strings; order by stays null, but its getter returns "".
        this("", "");
    }


    /**
     * Metoda dodająca odpowiednie dane do zapytania.
     *
     * @param dbExecuteSingleQuery Zapytanie, którego szablon ma zostać przerobiony.
     */
    public void applyToQuery(@NonNull DbExecuteSingleQuery dbExecuteSingleQuery) {
        String queryText = dbExecuteSingleQuery.getQueryTemplate();
        queryText = applyToQuery(queryText);

        dbExecuteSingleQuery.setQueryTemplate(queryText);
    }


    /**
     * Dodaje do zapytania z haków odpowiednie pola w miejsca oznaczenia w stringu.
     */
    @NonNull
    public String applyToQuery(@NonNull String queryText) {
        return applyToQuery(queryText, "#columns#", "#joins#", "#where#", "#orders#");
    }


    /**
     * Dodaje do zapytania z haków odpowiednie pola w miejsca oznaczenia w stringu.
     *
     * @param queryText     Zapytanie, które ma zostać przerobione.
     * @param columnHash    TAg w query oznaczający miejse kolumn.
     * @param joinHash      Tag w query oznaczający miejsce joinów.
     * @param whereHash     TAg oznaczający miejsce warunków.
     * @param orderbyHash   TAg oznaczający miejsce posortowania
     * @return Query z dodatkami.
     */
    @NonNull
    public String applyToQuery(@NonNull String queryText, @Nullable String columnHash,
                               @Nullable String joinHash, @Nullable String whereHash, @Nullable String orderbyHash) {
        // String.replace substitutes every occurrence of a tag. A null tag skips that part, and a
        // tag absent from the template leaves it unchanged.
        String result = queryText;
        String columnQuery = getColumns();
        String joinQuery = getJoinClause();
        String whereQuery = getWhereClause();
        String orderByQuery = getOrderByClause();

        if (columnHash != null) {
            // Each column is prefixed with ", ", so the tag must stand right after the last base
            // column. Example: {a: "x.A", b: "y.B"} gives ", x.A, y.B".
            result = result.replace(columnHash, columnQuery);
        }

        if (joinHash != null) {
            result = result.replace(joinHash, joinQuery);
        }

        if (whereHash != null) {
            result = result.replace(whereHash, whereQuery);
        }

        if (orderbyHash != null) {
            result = result.replace(orderbyHash, orderByQuery);
        }

        return result;
    }


    /**
     * Zwraca kolekcję aliasów kolumn dla zapytania.
     */
    public Set<String> getColumnAliasesCollection() {
        // Live key view: later setColumnList or merge calls show through it.
        return _columnList.keySet();
    }


    /**
     * Zwraca liczbę dodatkowych kolumn.
     */
    public int getColumnCount() {
        return _columnList.size();
    }


    /**
     * Zwraca kolumne z kolekcji na podstawie aliasu.
     */
    public String getColumnQuery(String columnAlias) {
        return _columnList.get(columnAlias);
    }


    /**
     * Zwraca zapytanie o dodatkowe kolumny w postaci gotowej dla zapytani sql.
     */
    public String getColumns() {
        StringBuilder result = new StringBuilder();

        // Aliases are not emitted here; use getColumnsWithAliases when the template needs them.
        for (String columnQuery : _columnList.values()){
            result.append(", ");
            result.append(columnQuery);
        }

        return result.toString();
    }


    /**
     * Zwraca zapytanie o dodatkowe kolumny wraz z aliasami w postaci gotowej dla zapytani sql.
     */
    @NonNull
    public String getColumnsWithAliases() {
        StringBuilder result = new StringBuilder();

        // Example: {Total: "t.Sum"} gives ", \nt.Sum AS Total".
        for (Map.Entry<String, String> currentParts : _columnList.entrySet()){
            result.append(", ");
            result.append("\n");
            result.append(currentParts.getValue());
            result.append(" AS ");
            result.append(currentParts.getKey());
        }

        return result.toString();
    }


    /**
     * Getter dla clause joina.
     */
    @NonNull
    public String getJoinClause() {
        String result = _joinClause;

        if (result == null) {
            result = "";
        }

        return result;
    }


    /**
     * Zwraca część zapytania odpowedzialnego za posrtowanie.
     */
    @NonNull
    public String getOrderByClause() {
        String result = _orderByClause;

        if (result == null) {
            result = "";
        }

        return result;
    }


    /**
     * Getter dla clause where.
     */
    @NonNull
    public String getWhereClause() {
        String result = _whereClause;

        if (result == null) {
            result = "";
        }

        return result;
    }


    /**
     * Mergowanie joinów, warunków i kolumn.
     *
     * @param queryHook Hak który ma być mergowany.
     */
    public void merge(QueryHook queryHook) {
        // Join and where parts are joined with a newline, the merged hook's part after this one's.
        // Order by is not merged. A column whose alias already exists takes the merged expression
        // but keeps its position.
        StringBuilder nuller = new StringBuilder();
        nuller.append(getJoinClause());
        nuller.append('\n');
        nuller.append(queryHook.getJoinClause());
        _joinClause = nuller.toString();
        nuller.setLength(0);
        nuller.append(getWhereClause());
        nuller.append('\n');
        nuller.append(queryHook.getWhereClause());
        _whereClause = nuller.toString();
        nuller.setLength(0);

        _columnList.putAll(queryHook._columnList);
    }


    /**
     * Setter dla listy kolumn.
     */
    public void setColumnList(LinkedHashMap<String, String> columnList) {
        // Replaces all columns rather than adding to them.
        _columnList.clear();
        _columnList.putAll(columnList);
    }
}
