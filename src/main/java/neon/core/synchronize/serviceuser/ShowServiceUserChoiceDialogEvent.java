package neon.core.synchronize.serviceuser;

/**
 * Komunikat pokazania listy wyboru użytkownika
 */
public class ShowServiceUserChoiceDialogEvent
{
    /**
     * No data is carried. The receiving dialog fetches the user list itself.
     */
    public ShowServiceUserChoiceDialogEvent()
    {
    }
}
