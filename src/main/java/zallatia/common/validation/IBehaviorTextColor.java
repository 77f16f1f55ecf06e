package zallatia.common.validation;

/**
 * Interfejs zdefiniowany dla kontrolek, ktore są w stande
 * zmieniac kolor teksu na podany z zewnątrz
 */
public interface IBehaviorTextColor {
    /**
     * Receives the object value of a TextColor behavior, which may be null.
     */
    public void setBehaviorTextColor(Integer color);
}
