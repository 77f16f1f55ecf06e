package neon.core;

/**
 * POJO, które ma charakter controllera i mają na celu odeanie klas widoków od zbyt dużej ilości logiki inicjalizującej ich kontrolki
 * oraz co ważniejsze przechowywania w inny obiektach referencji do elementów tej klasy niezbędnych do uruchomienia operacji inicjalizacji.
 */
public interface IInitializer {
    /**
     * Odpala operację inicjalizowania kontrolek danego levelu. Szczegóły implementacji pozostawia się obiektom implementującym.
     */
    void initializeElements(InitializeLevel initializeLevel) throws Exception;


    /**
     * Czys stan inicjalizatora.
     */
    void clear();
}
