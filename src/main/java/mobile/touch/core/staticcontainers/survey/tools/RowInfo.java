package mobile.touch.core.staticcontainers.survey.tools;

import android.view.View;

import zallatia.controls.Panel;

import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.SurveySectionEntry;

/**
 * <pre>
 * RowInfo zawiera informacje o obiekcie zawierającym dane edycji/wyświetlania elementu ankiety.
 * </pre>
 */
public class RowInfo
{
    private final Panel _row;
    private final String _title;
    private final String _sectionTitle;
    private final View _editControl;
    private final SurveySectionEntry _entry;
    private final AttributeValueType _valueType;
    /**
     * May be null. It is stored and passed to the entry as is.
     */
    private final Integer _sectionPresentationModeId;

    /**
     * <pre>
     * Konstruktor.
     * </pre>
     *
     * @param row Obiekt zawierający interfejs edycji wartości
     * @param title Tytuł elementu ankiety
     * @param sectionTitle Tytuł sekcji, do której należy element ankiety
     * @param editControl Kontrolka edycyjna
     * @param entry Odpowiedź na pytanie zawarte w wierszu
     * @param valueType Typ wartości odpowiedzi
     * @param sectionPresentationModeId Tryb prezentacji sekcji
     */
    public RowInfo(Panel row, String title, String sectionTitle, View editControl, SurveySectionEntry entry, AttributeValueType valueType, Integer sectionPresentationModeId)
    {
        _row = row;
        _title = title;
        _sectionTitle = sectionTitle;
        _editControl = editControl;
        _entry = entry;
        _valueType = valueType;
        _sectionPresentationModeId = sectionPresentationModeId;
        // Constructing a RowInfo writes the section presentation mode into the entry. If several
        // RowInfo objects share one entry, the last one built decides the mode.
        setPresentationModeOnEntry(sectionPresentationModeId);
    }

    /**
     * Metoda zwracająca kontrolkę edycyjną.
     */
    public View getEditControl()
    {
        return _editControl;
    }

    /**
     * Metoda zwracająca wpis ankiety.
     */
    public SurveySectionEntry getEntry()
    {
        return _entry;
    }

    /**
     * Metoda zwracająca komórkę z edytowaną wartością atrybutu.
     */
    public Panel getRow()
    {
        return _row;
    }

    /**
     * Metoda zwracająca tryb prezentacji sekcji.
     */
    public Integer getSectionPresentationModeId()
    {
        return _sectionPresentationModeId;
    }

    /**
     * Metoda zwracająca tytuł sekcji.
     */
    public String getSectionTitle()
    {
        return _sectionTitle;
    }

    /**
     * Metoda zwracająca tytuł elementu ankiety.
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * Metoda zwracająca typ wartości.
     */
    public AttributeValueType getValueType()
    {
        return _valueType;
    }

    /**
     * A null entry is allowed and nothing is written. A null mode is still written to a non-null
     * entry.
     */
    private void setPresentationModeOnEntry(Integer sectionPresentationModeId)
    {
        if(_entry != null)
        {
            _entry.setSectionPresentationModeId(sectionPresentationModeId);
        }
    }
}
