package neon.core;

/**
 * Stałe z identyfikatorami danych binarnych.
 */
public class BinaryDataIdentifiers
{
	/**
	 * Identyfikator danych binarnych dla ikonki przycisku dodawania zdjęcia, na pasku akcji.
	 */
	public static final int ActionBarAddImageId = 1647;

	/**
	 * Identyfikator danych binarnych dla ikonki z przycisku usuwania.
	 */
	public static final int DeleteIconBinaryDataId = 1514;
	
	/**
	 * Identyfikator danych binarnych dla ikony na przycisku informującej że uzywamy informacji GPS o lokalizacji.
	 */
	public static final int MapRefreshPositionImageId = 1248;
	
	/**
	 * Identyfikator danych binarnych zawierajacych obrazki ikonek roli przedstawiciela prawnego/opiekuna.
	 */
	public static final int PartyRoleCardImageId = 1170;
	
	/**
	 * Identyfikator danych binarnych zawierających obrazki czerwonej strzałki w prawo (zadaniowcy).
	 */
	public static final int SurveyArrowValidImageId = 1570;

	/**
	 * Identyfikator danych binarnych zawierających obrazki szarej strzałki w prawo (zadaniowcy).
	 */
	public static final int SurveyArrowInvalidImageId = 1571;
	
	/**
	 * Identyfikator danych binarnych zawierających obrazki przycisku usuwania sekcji ankiety.
	 */
	public static final int SurveyRemoveSectionImageId = 1773;
	
	/**
	 * Identyfikator danych binarnych zawierających obrazki kontenera ankiety, kiedy sekcja jest dodana z definicji.
	 */
	public static final int SurveySectionManualAddedImageId = 1777;
	
	/**
	 * Identyfikator obrazka oznaczającego gotowe połączenie z serwerem jeszcze bez podłączonego serwisu komunikacji.
	 */
	public static final int CommunicationReadyMarker = 1890;

	/**
	 * Identyfikator obrazka oznaczającego niegotowe połączenie z serwerem jeszcze bez podłączonego serwisu komunikacji.
	 */
	public static final int CommunicationNotReadyMarker = 1891;
}
