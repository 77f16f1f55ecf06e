package mobile.touch.domain.entity.budget;

/**
 * Plain int constants 1 to 3 rather than an enum, so no getType lookup exists for them.
 */
public class BudgetUseTriggerOperationType
{
    //region Constants

    /// <summary>
    /// Zatwierdzenie budżetu.
    /// </summary>
    public static final int BudgetApproval = 1;
    /// <summary>
    /// Zdjęcie rezerwacji.
    /// </summary>
    public static final int CancelReservation = 2;
    /// <summary>
    /// Utworzenie rezerwacji.
    /// </summary>
    public static final int CreateReservation = 3;

    //endregion
}
