package zallatia.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Klasa bazowa dla kolekcji kolumn danych.
 */
public class DataColumnCollection implements Collection<DataColumn>{

    /**
     * Keeps columns in insertion order. The map gives each name its list position, so name lookups
     * avoid scanning the list.
     */
    private final List<DataColumn> _columnList;
    private final Map<String,Integer> _nameIndexMap;

    /**
     * Konstruktor klasy kolekcji kolumn danych
     * @param columnCount  Liczba kolumn
     */
    public DataColumnCollection(int columnCount){
        // columnCount is only an initial capacity, and the collection still grows past it.
        _columnList = new ArrayList<>(columnCount);
        _nameIndexMap = new HashMap<>(columnCount);
    }

    /**
     * Konstruktor klasy kolekcji kolumn danych.
     * Ustawianie domyślnej liczby kolumn.
     */
    public DataColumnCollection(){
        this(0);
    }

    /**
     * Dodaje kolumnę do kolekcji
     * @param column Kolumna
     * @return Zwraca wartość typu boolean
     */
    @Override
    public final boolean add(DataColumn column){
        boolean result= _columnList.add(column);
        // The index is the position just appended, so the first column gets 0 and the third gets
        // 2.
        column.setIndex(_columnList.size()-1);
        // The column must be added to the list and indexed before its name is mapped.
        addNameIndexItem(column);
        return result;
    }

    @Override
    public final boolean addAll(@NonNull Collection<? extends DataColumn> collection){
        // Returns the result of the last add only. An empty argument returns false.
        boolean result=false;
        for (DataColumn item : collection){
            result=add(item);
        }
        return result;
    }

    /**
     * Wyczyszczenie kolekcji z kolumn
     */
    @Override
    public final void clear(){
        _columnList.clear();
        _nameIndexMap.clear();
    }

    /**
     * Sprawdzenie czy kolumna znajduje się w kolekcji.
     * @param object Kolumna
     * @return Zwraca wartość typu boolean jeśli kolumna jest w kolekcji
     */
    @Override
    public final boolean contains(Object object){
        // Matches by column name through DataColumn.equals, not by identity.
        return _columnList.contains(object);
    }

    @Override
    public final boolean containsAll(Collection<?> collection){
        return _columnList.containsAll(collection);
    }

    /**
     * Sprawdza czy kolumna o podanej nazwie znajduje się w kolekcji.
     * @param columnName Nazwa kolumny
     * @return Zwraca wartość typu boolean jeśli kolumna o podanej nazwie istnieje w kolekcji.
     */
    public final boolean containsColumn(String columnName){
        // Name lookups read only the map, never the list.
        Integer index=_nameIndexMap.get(columnName);
        return index!=null;
    }

    /**
     * Zwraca kolumnę z kolekcji znajdującą się pod podanym indeksem
     * @param i Numer indeksu
     * @return Zwraca kolumnę
     */
    public final DataColumn get(int i){
        return _columnList.get(i);
    }

    /**
     * Zwraca kolumnę o podanej nazwie
     * @param columnName Nazwa kolumny
     * @return Zwraca wartość typu DataColumn lub null jeśli kolumna nie istnieje
     */
    public final DataColumn get(String columnName){
        DataColumn column=null;
        Integer index=_nameIndexMap.get(columnName);
        if (index!=null)
            column= _columnList.get(index);
        return column;
    }

    /**
     * Pobiera indeks kolumny
     * @param columnName Nazwa kolumny
     * @return Zwraca numer indeksu kolumny lub -1 jeśli kolumna nie istnieje
     */
    public final int getColumnIndex(String columnName){
        int result=-1;
        // A null name yields -1.
        if (columnName!=null){
            Integer index=_nameIndexMap.get(columnName);
            if (index!=null)
                result=index;
        }
        return result;
    }

    /**
     * Sprawdza czy kolekcja z kolumnami jest pusta.
     * @return Zwraca true jeśli kolekcja nie zawiera żadnej kolumny.
     */
    @Override
    public final boolean isEmpty(){
        return _columnList.isEmpty();
    }

    @Override
    public final Iterator<DataColumn> iterator(){
        return _columnList.iterator();
    }

    @Override
    public final boolean remove(Object object){
        return _columnList.remove(object);
    }

    @Override
    public final boolean removeAll(@NonNull Collection<?> collection){
        return _columnList.removeAll(collection);
    }

    @Override
    public final boolean retainAll(@NonNull Collection<?> collection){
        return _columnList.retainAll(collection);
    }

    /**
     * Pobiera wielkość kolekcji
     * @return Zwraca wielkość kolekcji
     */
    @Override
    public final int size(){
        return _columnList.size();
    }

    /**
     * Konwersja kolekcji z kolumnami na tablice obiektów
     * @return Zwraca kolekcję kolumn jako obiekt klasy Object[]
     */
    @Override
    public final Object[] toArray(){
        return _columnList.toArray();
    }

    /**
     * Konwersja kolekcji z kolumnami na tablice obiektów
     * @param array tablica obiektów do konwersji
     * @return Zwraca kolekcję kolumn jako obiekt klasy T[]
     */
    @Override
    public final <T> T[] toArray(@NonNull T[] array){
        return _columnList.toArray(array);
    }

    /**
     * Dodaje powiązanie nazwy kolumny z jej indeksem
     * @param item Kolumna
     */
    private void addNameIndexItem(DataColumn item){
        int index=item.getIndex();
        String name=item.getName();
        // A duplicate name overwrites the earlier entry, so name lookups then find the newest
        // column while both stay in the list.
        _nameIndexMap.put(name,index);
    }
}
