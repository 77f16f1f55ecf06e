package zallatia.data;

/**
 * Klasa bazowa dla kolumny danych.
 * Kolumna ma nazwę i indeks.
 *
 */
public class DataColumn{
    /**
     * Position in the owning DataColumnCollection. Its add method sets it, and it stays 0 until
     * then.
     */
    private int _colIndex;
    private String _name;

    /**
     *
     * @param name Nazwa kolumny
     */
    public DataColumn(String name){
        _name=name;
    }

    /**
     *
     * @param obj
     * @return Zwraca True, jeśli kolumny po nazwach są identyczne
     */
    @Override
    public final boolean equals(Object obj){
        // Only the name decides equality, not the index. A null name throws NullPointerException
        // here and in hashCode.
        if (obj instanceof DataColumn){
            return _name.equals(((DataColumn)obj)._name);
        }else{
            return false;
        }
    }

    /**
     *
     * @return Zwraca indeks kolumny.
     */
    public final int getIndex(){
        return _colIndex;
    }

    /**
     * Ustawia indeks kolumnie
     * @param index Indeks kolumny
     */
    final void setIndex(int index){
        _colIndex=index;
    }

    /**
     *
     * @return Zwraca nazwę kolumny
     */
    public final String getName(){
        return _name;
    }

    /**
     * Ustawia nazwę kolumnie
     * @param name Nazwa kolumny
     */
    public final void setName(String name){
        _name=name;
    }

    @Override
    public final int hashCode(){
        return _name.hashCode();
    }

    /**
     *
     * @return Zwraca nazwę kolumny
     */
    @Override
    public String toString(){
        return _name;
    }
}
