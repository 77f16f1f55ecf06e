package mobile.touch.service.printing;

/**
 * Stages PrintTask reports through progress updates. PrintTask itself never publishes LoadingPrint
 * or Error.
 */
public enum PrintStep
{
    /** Żaden etap drukowania nie został jeszcze podjęty. */
    None,

    /** Etap ładowania wydruku. */
    LoadingPrint,
    
    /** Etap sprawdzenia połączenia. */
    ConnectionCheck,
    
    /** Etap łączenia. */
    Connecting,
    
    /** Etap przygotowania do dukowania. */
    PreparingPrint,
    
    /** Etap drukowania */
    Printing,
    
    /** Etap wydrukowane. */
    Finished,
    
    /** Etap odłączania. */
    Disconnecting,
    
    /** Etap błędu. */
    Error,
}
