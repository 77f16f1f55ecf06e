/*
 * Builds an in-memory phrase dictionary that maps Polish interface phrases to Translation objects.
 * Each Translation holds one UUID tied to an English text marked as a user message. Nothing is
 * filled until initialize is called; it registers general login, menu and dialog phrases itself,
 * then calls the replication, date and replication-error helpers in that order. Every entry goes
 * through the overridden put, which merges a repeated Polish key into the Translation already
 * stored instead of replacing it. Because of that merge, the call order decides which Translation
 * object ends up holding each shared key.
 */
package neon.core;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.DictionaryTranslation;
import zallatia.common.dictionary.Translation;
import zallatia.common.dictionary.TranslationInfo;

import java.util.UUID;

/**
 * The class adds no state of its own: all entries live in the storage inherited from
 * DictionaryTranslation, reached through get and super.put.
 */
public class StaticDictionary extends DictionaryTranslation
{
	/**
	 * Pins the Java serialization stream identity of this class, so serialized instances only read
	 * back while this value and the field layout stay compatible.
	 */
	private static final long serialVersionUID = 2054047609475462109L;
	
	/**
	 * Nothing in the class calls this from a constructor, so a new StaticDictionary stays empty
	 * until initialize runs. A second call finds every key already present and sends every new
	 * Translation through the add branch of put, so no stored entry is replaced. The three helper
	 * calls at the end run after the phrases registered here. This matters for keys repeated
	 * across groups, such as Proszę czekać, Błąd, Anuluj, Inny błąd and Ostrzeżenie, whose first
	 * registration happens in this method.
	 */
	public void initialize()
	{
		// Each block follows one pattern: build a Translation with a single UUID-to-English entry,
		// then register it under the Polish phrase. For example, Użytkownik ends up mapped to a
		// Translation whose only entry links UUID dc09006b-46ef-440c-8f46-3846d1c01a70 to the text
		// User with ContextType.UserMessage.
		Translation userTranslation = createTranslation("dc09006b-46ef-440c-8f46-3846d1c01a70", "User");
		put("Użytkownik", userTranslation);
		
		Translation passwordTranslation = createTranslation("6227aab7-e5f6-4da1-b35d-cb65e0bd46fc", "Password");
		put("Hasło", passwordTranslation);
		
		Translation loginTranslation = createTranslation("62a52c67-3409-48e7-ac1f-4a41b8a635cd", "Login");
		put("Zaloguj", loginTranslation);
		
		// The Polish key is the whole sentence, so lookups must supply the exact phrase, including
		// diacritics, for this entry to be found.
		Translation dumpDatabaseTranslation = createTranslation("2abf8d4e-9278-4a9b-9f16-c4f129423dd0", "Dump database to memory card");
		put("Zrzuć bazę danych na kartę pamięci", dumpDatabaseTranslation);

		Translation dumpCrashReportTranslation = createTranslation("ea8c47f7-b326-439e-968e-7c39eeee6f99", "Dump crash report to memory card");
		put("Zrzuć raport o błędach na kartę pamięci", dumpCrashReportTranslation);

		Translation exitApplicationTranslation = createTranslation("a435bd3a-5424-41a5-9a22-6efcf671bcc7", "Exit from application");
		put("Wyjście z aplikacji", exitApplicationTranslation);
		
		Translation exitAppicationAskTranslation = createTranslation("68076d4a-c7c6-48a1-8055-4ec06f483c95", "Are you sure to exit application?");
		put("Czy na pewno chcesz wyjść z aplikacji?", exitAppicationAskTranslation);
		
		Translation yesTranslation = createTranslation("4d50c7f5-58e5-4679-8f9e-bfd6a75445bf", "Yes");
		put("Tak", yesTranslation);
		
		Translation noTranslation = createTranslation("ddeefdf5-3451-46c7-bb56-527cfcf401e1", "No");
		put("Nie", noTranslation);
		
		Translation enterUserPassTranslation = createTranslation("341de9d6-73de-417e-a958-7769838239e4", "Enter username and password");
		put("Proszę podać nazwę użytkownika i hasło", enterUserPassTranslation);
		
		Translation waitTranslation = createTranslation("a3d53273-c583-4e00-850e-096306b058e5", "Please wait");
		// Proszę czekać is registered here first, so this Translation becomes the stored entry.
		// initializeReplicationTranslations later puts the same key with the same UUID
		// a3d53273-c583-4e00-850e-096306b058e5, and that second object is passed to this one's
		// add.
		put("Proszę czekać", waitTranslation);
		
		Translation noAuthorizationTranslate = createTranslation("7fea43c8-839e-4bf7-bf84-347987b488ed", 
			"User has no authorization to this application");
		put("Użytkownik nie posiada autoryzacji dla tej aplikacji", noAuthorizationTranslate);
		
		Translation cancelTranslation = createTranslation("48836360-6fed-11e4-9803-0800200c9a66", "Cancel");
		// Anuluj is stored here first; initializeReplicationErrorsTranslation registers the same
		// key and the same UUID again through addTranslation, which reaches this object's add.
		put("Anuluj", cancelTranslation);

		Translation webserviceErrorTranslation = createTranslation("19daec71-0ab2-4214-9b39-f0cb02aaaeb5",
				"Error while connecting to remote server");
		put("Błąd podczas łączenia z serwerem", webserviceErrorTranslation);
		
		Translation internalErrorTranslation = createTranslation("2243c4c6-7c90-4c69-baf0-478d51d6e8f6",
				"Internal error");
		put("Błąd wewnętrzny", internalErrorTranslation);

		Translation userNotFoundTranslation = createTranslation("4e2a0dfb-4ade-46ef-9cdc-354ad3f599f7",
				"User not found");
		put("Nie znaleziono użytkownika", userNotFoundTranslation);

		Translation accountLockedTranslation = createTranslation("62f32128-6e33-4e51-9e9a-73798c6a12bc",
				"Account locked");
		put("Konto zablokowane", accountLockedTranslation);

		Translation accountDisabledTranslation = createTranslation("e6c0081d-f40b-4f45-8122-857fde28bb73",
				"Account disabled");
		put("Konto wyłączone", accountDisabledTranslation);

		Translation incorrectPasswordTranslation = createTranslation("735fe09f-b4fa-437c-815d-c9688441aa67",
				"Incorrect password");
		put("Błędne hasło", incorrectPasswordTranslation);

		Translation otherErrorTranslation = createTranslation("edb36e81-7ae4-4ed7-b357-1436bc068040",
				"Other error");
		// Inny błąd is stored here with the text Other error.
		// initializeReplicationErrorsTranslation later puts the same key with a different UUID and
		// the text Miscellaneous error, which is merged into this Translation rather than creating
		// a new entry.
		put("Inny błąd", otherErrorTranslation);
		
		Translation parseErrorTranslation = createTranslation("d31b09c3-315a-4ac0-8de1-f6dad4c0e507",
				"Error while processing data");
		put("Błąd podczas przetwarzania danych", parseErrorTranslation);
		
		Translation emptyUserListErrorTranslation = createTranslation("6f3e14f0-ae21-4f7a-a17c-2b33a1940bce",
			"Empty user list");
		put("Pusta lista uzytkowników", emptyUserListErrorTranslation);
		
		Translation illegalSerialNumberErrorTranslation = createTranslation("1d07a896-21a4-4b50-8af4-7d3a928aa483", 
			"Incorrect serial number");
		put("Błędny numer seryjny", illegalSerialNumberErrorTranslation);
		
		Translation emptyDatabaseListErrorTranslation = createTranslation("dc98b37b-bc5c-43ad-bc46-d0692b811baf", "Empty database list");
	    put("Pusta lista baz danych", emptyDatabaseListErrorTranslation);
	    
	    // Ostrzeżenie is stored here first. initializeReplicationErrorsTranslation later puts the
	    // same key with the same UUID 7196c2e5-1a00-45d1-ad30-377b8d91d57b and a different English
	    // text. The outcome of that merge is decided by Translation.add.
	    Translation systemClockGuardActivityTitle = createTranslation("7196c2e5-1a00-45d1-ad30-377b8d91d57b", "Waring");
	    put("Ostrzeżenie", systemClockGuardActivityTitle);
	    
	    Translation deleteDatabaseTitle = createTranslation("a96a0c73-fbbd-4b4b-9b3b-7cebb1d9054b",
				"Database version error");
		put("Błąd wersji bazy danych", deleteDatabaseTitle);

		// Both texts are concatenated from literals, so the key is the full joined sentence. Any
		// change to wording or to the spaces at the join points produces a different key.
		Translation deleteDatabaseContent = createTranslation("1e3cda02-5170-4c64-acb1-d3b3edc55d9c",
				"Application version is not compatible with mobile database "
				+ "version. Continuing work will erease all data. Do you want to continue?");
		put("Wersja aplikacji jest niezgodna z wersją mobilnej bazy danych. Kontynuowanie "
				+ "pracy wyczyści wszystkie dane. Czy chcesz kontynuować?", deleteDatabaseContent);

		// The concatenated Polish sentence is the key. Changing either half, or the space before
		// the split point, makes this entry unreachable under the old phrase.
		Translation uninstallOldApp = createTranslation("2e20ac9f-5b00-4ba4-b44c-fd82fb78b7ff",
				"In order to continue update process you need to remove old version of "
				+ "application. Do you want to continue?");
		put("W celu kontynuowania procesu aktualizacji, konieczne jest "
				+ "usunięcie starszej wersji aplikacji. Czy chcesz kontynuować?", uninstallOldApp);
		
		Translation saveTranslation = createTranslation("4890a0dc-991d-4923-b446-0fa43c70c7e1", "Save");
		put("Zapisz", saveTranslation);
		
		Translation connectionConfigurationTranslation = createTranslation("716e471a-33ba-44b7-af10-c02534988017", 
			"Connection configuration");
		put("Konfiguracja połączenia", connectionConfigurationTranslation);
		
		Translation addressTranslation = createTranslation("9d1f73bc-1bbc-4815-8400-8259e0d11ec2", "Address");
		put("Adres", addressTranslation);
		
		Translation portTranslation = createTranslation("f6a3973b-bcf3-4e6b-a6cf-ae1ea9d2a44e", "Port");
		// Key and English text happen to be identical. The key is still only the Polish-side
		// phrase, and the English text lives inside the Translation.
		put("Port", portTranslation);
		
		Translation restartInfo = createTranslation("776f1552-a257-42c2-88ae-0da0e2a94668",
				"Due to the change of language is necessary to restart the application. Press OK.");
		put("Z powodu zmiany języka konieczne jest ponowne uruchomienie aplikacji. Wciśnij OK", restartInfo);
		
		Translation passwordOrLoginInvalid = createTranslation("f3e75c5c-7826-46a3-88e1-e5b863d9d31d",
				"User name or password are incorrect. Try again.");
		put("Nazwa użytkownika lub hasło nie jest poprawne. Spróbuj ponownie", passwordOrLoginInvalid);

		Translation passwordExpired = createTranslation("ca456b0b-3f40-4bc1-af94-56213a1cf46a",
				"Your password has expired.");
		put("Twoje hasło wygasło", passwordExpired);

		Translation unknownError = createTranslation("b476501e-6420-46ec-9d29-2421f14ce445",
				"Unknown error");
		put("Nieznany błąd", unknownError);
		
	    // The blank line after this statement does not split the pair. The put below still
	    // registers this Translation under the concatenated Polish sentence.
	    Translation invalidPassword = createTranslation("803f8507-e6d6-4e0e-a1cb-7bf5f74e7e33", "Cannot update password. Provided value of new "
				+ "password does not meet the domain requirements concerning the password length, complexity or history");

		put("Nie można zaktualizować hasła. Podana wartość nowego hasła nie spełnia wymagań domeny dotyczących długości, "
			+ "złożoności lub historii hasła", invalidPassword);
		
	    Translation errorBottomBar = createTranslation("d8effe43-7625-405c-9c9a-51f8b6398fd6", "Form contains errors");
		put("Formularz zawiera błędy", errorBottomBar);
		
		Translation information = createTranslation("4005624d-8b0a-49ef-8df5-dd81dbfdfe93", "Information");
		put("Informacja", information);
		
		Translation errorTranslation = createTranslation("17f43f3e-f8a9-4a17-aed8-f5a2bb5d8d56", "Error");
		// Błąd is stored here first. initializeReplicationTranslations later puts the same key
		// with a different UUID, 3710e773-c142-41ee-8f9f-eb19c5d58832, and the same English text,
		// which goes to this object's add.
		put("Błąd", errorTranslation);
		
		Translation googlePlayServicesOutdated = createTranslation("2f827f8b-bad8-448c-829d-d1a0a7bcf153", "Google Play services are not up-to-date. "
				+ "Update Google Play Services and restart the application");
		put("Usługi Google Play są nieaktualne. Zaktualizuj Usługi Google Play i uruchom ponownie aplikację", googlePlayServicesOutdated);
		
		Translation googlePlayServicesNotAvailable = createTranslation("20c98a2c-3010-4885-ab0b-0e04d6a92e8e", "Google Play services are not available. "
				+ "Install or enable Google Play Services and restart the application");
		put("Usługi Google Play są niedostępne. Zainstaluj lub włącz Usługi Google Play i uruchom ponownie aplikację", googlePlayServicesNotAvailable);
		
		// The order is significant for shared keys. The replication group runs first and merges
		// into Proszę czekać and Błąd from above. Date phrases follow, storing dni before the
		// error group merges another dni into it. The error group runs last, so all its repeated
		// keys land in existing Translations.
		initializeReplicationTranslations();
		initializeDateTransaltions();
		initializeReplicationErrorsTranslation();
	}
	
	/**
	 * Keeps one Translation per Polish key. The first put of a key inserts through the superclass.
	 * Any later put of the same key hands the new Translation to the stored one's add, and the map
	 * entry itself is never replaced. The caller gets back whatever super.put returns on first
	 * insert, or the existing stored Translation on a repeat. Callers in this class ignore the
	 * returned value.
	 */
	@Override
	public Translation put(String key, Translation value)
	{
		Translation result;
		// The lookup uses the inherited get. A key only counts as present if get returns a
		// non-null Translation.
		result = get(key);

		// A null from get means the key is new, so the value is inserted as is. Otherwise the
		// stored object absorbs the value, which is how repeated phrases accumulate UUIDs under
		// one key.
		if (result == null)
			result = super.put(key, value);
		else
			result.add(value);
		
		return result;
	}

	
	/**
	 * The argument order differs from put: the UUID comes first, then the English text, and the
	 * Polish key comes last. Swapping the last two would register the English text as the key.
	 */
	private void addTranslation(String uuid, String translationText, String phrase)
	{
		Translation translation = createTranslation(uuid, translationText);			
		put(phrase, translation);
	}
	
	/**
	 * Every Translation in the dictionary is built here, so each one starts with exactly one UUID
	 * entry and always uses ContextType.UserMessage. UUID.fromString throws
	 * IllegalArgumentException on a malformed string, which would abort initialize partway and
	 * leave only the entries already put.
	 */
	private Translation createTranslation(String uuid, String translation)
	{
		Translation result;
		result = new Translation();	
		TranslationInfo translationInfo = new TranslationInfo(translation,ContextType.UserMessage);
		result.put(UUID.fromString(uuid), translationInfo);
		return result;
	}
	
	/**
	 * Runs second among the helpers. Its dni entry is stored first, so the later dni from
	 * initializeReplicationErrorsTranslation, with UUID 84d8fe81-6f14-11e4-9803-0800200c9a66, is
	 * merged into this Translation.
	 */
	private void initializeDateTransaltions(){
		Translation daysTranslation = createTranslation("0e4c1d10-667b-44f1-bfd0-e43549e3216d", "days");
		put("dni", daysTranslation);
		
		Translation hoursTranslation = createTranslation("3f1a448e-8254-4069-896b-c1af3bc3ec07", "hours");
		put("godzin", hoursTranslation);
		
		Translation minutesTranslation = createTranslation("e60dcc0a-7f26-4f81-9168-24d2452299e2", "minutes");
		put("minut", minutesTranslation);
		
		Translation secondsTranslation = createTranslation("18850362-f653-42f2-8009-244465cb44e5", "seconds");
		put("sekund", secondsTranslation);
	}
	
	/**
	 * Runs last, after every other group. It mixes explicit createTranslation and put pairs with
	 * addTranslation calls, and several of its keys already exist. Examples are Ostrzeżenie, Inny
	 * błąd, Anuluj and dni, so those calls take the add branch of put instead of inserting.
	 */
	private void initializeReplicationErrorsTranslation(){
		Translation errorCodeTranslation = createTranslation("179b1ef4-5318-4e56-8aba-9e8c92cd6fd8",
				"Error code");
		// Replication error entries follow the same single-UUID pattern. Their Polish keys differ
		// from similar general messages, such as Błąd bazy danych versus Błąd związany z bazą
		// danych, so each gets its own entry.
		put("Kod błędu", errorCodeTranslation);
		
		Translation unsupportedVersionTranslation = createTranslation("baa9299c-cb7c-4d38-adf6-d3cc82110ad2",
				"Unsupported version");
		put("Nieobsługiwana wersja aplikacji", unsupportedVersionTranslation);
		
		Translation unknownDeviceTranslation = createTranslation("0ceae85f-aec2-4ea5-967b-138d9146440c",
				"Unknown device");
		put("Nieznane urządzenie", unknownDeviceTranslation);
		
		Translation authenticationErrorTranslation = createTranslation("e733eedd-e2aa-4e92-81c1-80e20e7fa2d8",
				"Unknown user or password");
		put("Nieznany użytkownik lub hasło", authenticationErrorTranslation);
		
		Translation permissionDeniedTranslation = createTranslation("5b718883-2b5d-4073-b599-5fe98b97daed",
				"No authorization to application");
		put("Brak uprawnień do aplikacji", permissionDeniedTranslation);
		
		Translation deviceNotRegisteredTranslation = createTranslation("5fbb35d0-6d14-4c05-95d5-e8a732d20593",
				"Device is not registered. "
						+ "Contact the software manufacturer");
		put("Urządzenie nie jest zarejestrowane. Skontaktuj się z producentem oprogramowania", deviceNotRegisteredTranslation);
		
		Translation userNotRegisteredTranslation = createTranslation("56107dc8-f846-46cd-8029-aee071ffc481",
				"User not registered in the system");
		put("Użytkownik nie jest zarejestrowany w systemie", userNotRegisteredTranslation);
		
		Translation sqlErrorTranslation = createTranslation("ab3d54c5-bd02-4675-b999-e9306de6d8a2",
				"Database error. Contact administrator");
		put("Błąd bazy danych. Skontaktuj się z Administratorem", sqlErrorTranslation);
		
		Translation connectionErrorTranslation = createTranslation("f301d7c6-f750-40d0-9168-8181c8dc3f91",
				"Connection error");
		put("Błąd połączenia", connectionErrorTranslation);
		
		Translation certificateErrorTranslation = createTranslation("bbbeaf6b-8c0d-4bbf-b539-8ddea7816c1e",
				"Certificate error");
		put("Błąd certyfikatu dla połączenia", certificateErrorTranslation);
		
		Translation comunicationErrorTranslation = createTranslation("677d4419-78c5-491b-b1bd-922366c055fc",
				"Communication error");
		put("Błąd komunikacji", comunicationErrorTranslation);
		
		Translation timeOutErrorTranslation = createTranslation("fe1d940e-5888-433b-97db-731299fb41f9",
				"Exceeded time for server response");
		put("Przekroczony czas oczekiwania na odpowiedź z serwera", timeOutErrorTranslation);
		
		Translation userBreakErrorTranslation = createTranslation("9e91ed73-8513-4f57-ba03-5ced6045a714",
				"Replication interrupted by the user");
		put("Replikacja przerwana przez użytkownika", userBreakErrorTranslation);
		
		Translation badResponseErrorTranslation = createTranslation("a0355db4-1a70-4a0c-9ae2-4302bac254da",
				"Incorrect server answer");
		put("Błędna odpowiedź z serwera", badResponseErrorTranslation);
		
		Translation removeTriggersErrorTranslation = createTranslation("9fd3f207-1f7d-45ed-b128-2628a48ee9cc",
				"Triggers deletion error");
		put("Błąd usuwania trigerów", removeTriggersErrorTranslation);
		
		Translation restoreTriggersErrorTranslation = createTranslation("99384ebf-79a8-4c3d-ab4a-69a07b8f6a78",
				"Triggers retrieval error");
		put("Błąd przywracania trigerów", restoreTriggersErrorTranslation);
		
		Translation afterUploadErrorTranslation = createTranslation("117004cb-36ab-4309-9cc5-4b473ee4ad88",
				"Error while marking records as synchronized");
		put("Błąd oznaczania rekordów jako zsynchronizowane", afterUploadErrorTranslation);
		
		Translation afterDownloadErrorTranslation = createTranslation("df38896b-44dd-49da-98f0-4e51ecf5cebf",
				"Error while setting synchronization date");
		put("Błąd ustawiania daty synchronizacji", afterDownloadErrorTranslation);
		
		Translation databaseErrorTranslation = createTranslation("ca2ffeb7-05b1-43c0-9c4a-5622e5d2d8e2",
				"Database error");
		put("Błąd bazy danych", databaseErrorTranslation);
		
		// Ostrzeżenie already exists from initialize with this same UUID. This Translation is
		// therefore passed to the stored one's add rather than becoming a new entry.
		Translation warningTranslation = createTranslation("7196c2e5-1a00-45d1-ad30-377b8d91d57b",
				"Warning");
		put("Ostrzeżenie", warningTranslation);
		
		Translation systemErrorTranslation = createTranslation("df0c117a-f632-4d86-a76a-4e92599eb257",
				"System error. Contact administrator");
		put("Błąd systemu. Skontaktuj się z Administratorem", systemErrorTranslation);
		
		// Inny błąd already exists from initialize under a different UUID. This Translation is
		// merged into that stored object, which then carries both UUIDs.
		Translation otherErrorTranslation = createTranslation("d60465ef-1cca-4c40-bdf7-20df014435a1",
				"Miscellaneous error");
		put("Inny błąd", otherErrorTranslation);
		
		Translation demoVersionEndErrorTranslation = createTranslation("9f0d8ac8-4991-4ea4-8c41-835a701ea724",
				"Demo version expired");
		put("Koniec ważności wersji demo", demoVersionEndErrorTranslation);

		Translation licenseAmountOverrunErrorTranslation = createTranslation("c2a54164-37db-469c-80c7-e977a39c838e",
				"Licences limit has been exceeded");
		put("Przekroczona liczba licencji programu", licenseAmountOverrunErrorTranslation);
		
		Translation centralConsoleOutdaterVersionErrorTranslation = createTranslation("23adb271-f345-4f28-96c9-26d93dbc1adf",
				"Outdated Central Console version");
		put("Nieaktualna wersja aplikacji centralnej", centralConsoleOutdaterVersionErrorTranslation);
		
		// The remaining entries use addTranslation, which reads UUID, then English text, then
		// Polish key. Each call builds a fresh Translation and routes it through put.
		addTranslation("5d121ac1-0517-4b36-ab8b-8be799da78f5", 
				"Database delete failed", 
				"Nie udało się usunąć bazy danych");
		
		addTranslation("0841d835-567d-4353-8a9e-5712b0c3acff", 
				"If the problem repeats, contact system administrator", 
				"Jeśli problem będzie się powtarzał, skontaktuj się z producentem oprogramowania");
		
		addTranslation("b13102f0-b955-4dbd-afa2-5093822488d4", 
				"Application error occurred",
				"Wystąpił błąd w aplikacji");
		
		addTranslation("e83886ef-0471-43c1-a899-960dfae235cf", 
				"Unspecified error",
				"Błąd nieokreślony");
		
		addTranslation("5f2de730-7767-4856-bcbe-4753d3c61890", 
				"Back",
				"Wróć");
		
		addTranslation("5a7c8309-86d9-4777-b3b6-7daab08b7855", 
				"Expected value missing",
				"Brak oczekiwanej wartości");
		
		addTranslation("a1fa48f6-b940-4ec2-97d8-e24dc449c0ba", 
				"Application structure error",
				"Błąd w strukturze aplikacji");
		
		addTranslation("a7fa5876-8439-4f79-9e6f-304d890d35d3", 
				"Date format error",
				"Błąd w formacie daty");
		
		addTranslation("918e02c1-caa1-4ad6-9d1a-ce8912de8332", 
				"Data access error",
				"Błąd przy próbie dostępu do danych");
		
		addTranslation("f5c661ac-fdd4-4287-83ea-907e29f0d045", 
				"Data conversion error",
				"Błąd przy probie konwersji danych");
		
		// The Polish key differs from the earlier Błąd bazy danych, so this is a separate entry
		// even though both English texts read Database error.
		addTranslation("8da07473-1421-4960-aac8-b6690f99ef90", 
				"Database error",
				"Błąd związany z bazą danych");
		
		addTranslation("23a59dbb-0555-4819-b0c8-df7aa30084a5", 
				"Miscalculation",
				"Błąd w obliczeniach");
		
		addTranslation("8c6ed8da-46aa-4e16-954b-7132d0ae2efc", 
				"Data saving error",
				"Błąd przy próbie zapisu danych do bazy");
		
		addTranslation("1d64b8f0-6fed-11e4-9803-0800200c9a66", 
				"Password change",
				"Zmiana hasła");
		
		addTranslation("daa3b942-ecdd-4858-9715-05a485302fb2", 
				"Current password",
				"Aktualne hasło");
		
		addTranslation("058e3eac-b96e-47a1-902d-32ae7a262dec", 
				"New password",
				"Nowe hasło");
		
		addTranslation("4e66944d-a307-4f91-845c-177f9f2aaee9", 
				"Confirm new password",
				"Potwierdź nowe hasło");
		
		addTranslation("812882de-6020-41f0-82d3-5e0decc17d92", 
				"New entered passwords do not match",
				"Nowe hasła które zostały podane nie są zgodne");
		
		addTranslation("fff710a2-1aa8-4d38-9ee4-3f8cc981e68e", 
				"Your password has expired and must be changed",
				"Twoje hasło wygasło i musi zostać zmienione");
		
		addTranslation("a7edea13-8432-47e8-8859-a7b68a1f1f41", 
				"Previous password required",
				"Poprzednie hasło jest wymagane");
		
		addTranslation("51eefea8-039c-48ef-b202-5f6d3a5a5f2e", 
				"Your password expires today",
				"Twoje hasło wygasa dziś");
		
		addTranslation("0cfa09e0-3939-4d3f-9196-048fd6e69426", 
				"Your password has expired",
				"Twoje hasło już wygasło");
		
		addTranslation("ed942980-756e-11e4-82f8-0800200c9a66", 
				"Do you want to change it now?",
				"Czy chcesz je teraz zmienić?");
		
		addTranslation("482d39b0-6f14-11e4-9803-0800200c9a66", 
				"To continue working with the application, change the password for new",
				"Aby kontynuować pracę z aplikacją należy zmienić hasło na nowe");
		
		addTranslation("1b8b2390-6f14-11e4-9803-0800200c9a66", 
				"Your password will expire in",
				"Twoje hasło wygasa za");
		
		addTranslation("6815b680-6f14-11e4-9803-0800200c9a66", 
				"day",
				"dzień");
		
		// dni was stored by initializeDateTransaltions, so this Translation, with a different UUID
		// from the one stored there, merges into that entry.
		addTranslation("84d8fe81-6f14-11e4-9803-0800200c9a66", 
				"days",
				"dni");
		
		addTranslation("a5820c31-6f14-11e4-9803-0800200c9a66", 
				"Change password",
				"Zmień hasło");
		
		addTranslation("f355c364-29f5-461f-a2ba-9af9836e05a4", 
				"Password expiration",
				"Wygaśnięcie hasła");
		
		addTranslation("7e4ffa80-73d0-11e4-82f8-0800200c9a66", 
				"Error while changing your password",
				"Błąd przy zmianie hasła");
		
		// Anuluj was stored by initialize with this same UUID, so this call reaches that object's
		// add.
		addTranslation("48836360-6fed-11e4-9803-0800200c9a66", 
				"Cancel",
				"Anuluj");
		
		addTranslation("4fcc2a30-6fed-11e4-9803-0800200c9a66", 
				"Change",
				"Zmień");
		
		addTranslation("7e8f077c-5501-47ce-a330-748c43d9a8e8", 
				"User is inactive",
				"Użytkownik nie jest aktywny");
		
		addTranslation("4d06b333-e940-49df-a440-f18b2be54cfa", 
				"Confirm",
				"Zatwierdź");
		
		addTranslation("bf95d4be-b8bd-46cd-bf81-40b4880bf31b", 
				"Enter password",
				"Podaj hasło");
		
		addTranslation("0f2575c0-c867-4719-aa56-8b8fd9399651", 
				"Your password has been changed",
				"Twoje hasło zostało zmienione");
		
		// This repeats the same UUID, English text and Polish key as the earlier call for Twoje
		// hasło wygasa dziś in this method. The repeat goes to the add of the Translation stored
		// by that first call.
		addTranslation("51eefea8-039c-48ef-b202-5f6d3a5a5f2e", 
				"Your password expires today",
				"Twoje hasło wygasa dziś");
		
		addTranslation("af842dfb-8c88-4baa-88c0-a3aadbeaa6e5", 
				"Please enter the correct password to proceed with replication",
				"Wprowadź poprawne hasło aby kontynuować replikację");
		
		// The symbols inside the text are ordinary characters; nothing in this class treats them
		// as a format pattern.
		addTranslation("be699375-5946-4e9c-aef6-efbf9adbd456", 
				"Password should contain at least 8 characters and a combination of numbers, uppercase and lowercase letters and symbols (eg #%^&@)",
				"Hasło powinno zawierać minimum 8 znaków oraz zawierać kombinację cyfr, wielkich i małych liter oraz symboli (np. #%^&@)");
		
		addTranslation("0c6598e4-e8f9-4ec6-82c8-00b0e045d35e", 
				"Error when updating records synchronization markers. The application will be closed",
				"Błąd przy uaktualnianiu znaczników synchronizacji rekordów. Aplikacja zostanie zamknięta");

		addTranslation("18bdbfa0-8766-11e4-b4a9-0800200c9a66", 
				"Unknown user or password. If the password has been changed, please log in again with a new password", 
				"Nieznany użytkownik lub hasło. Jeżeli hasło zostało zmienione to zaloguj się ponownie z nowym hasłem.");

		addTranslation("7e5e4d9c-80e6-4400-9927-767915746963", 
				"Database file has been copied to memory card", 
				"Plik z bazą danych skopiowany na kartę");
				
		addTranslation("d5f2d5b3-8699-4b2f-92da-3e582a8e4466", 
				"Crash report file has been copied to memory card", 
				"Plik raportu o błędach skopiowany na kartę");
		
		addTranslation("a43f651e-70be-4442-9942-e64f40e86392", 
				"Delete database", 
				"Wyczyść bazę danych");
		
		addTranslation("87ddc894-4f6e-45fe-a611-2cda44d93918", 
				"Restore database from memory card", 
				"Przywróć bazę danych z karty pamięci");
		
		addTranslation("ea9b157a-32b8-4b0d-aa06-54368bd72557", 
				"Max amount of users is replicating at this moment. Please try again later", 
				"Obecnie replikuje się maksymalna ilość użytkowników. Spróbuj ponownie później");
		
		addTranslation("119b157a-12b8-4b0d-1a06-14368bd12557",				 
				"Replication is blocked", 
				"Blokada replikacji");
		
		addTranslation("219b157b-22b8-2b2d-2a06-24368bd12153",				 
				"Complete replication is required", 
				"Wymuszenie replikacji całościowej");
		
		addTranslation("59c85aa5-d16f-4970-8432-75e560638c3c", 
				"No active Internet connection. Please try again when Internet connection is available",
				"Brak aktywnego połączenia z internetem. Spróbuj ponownie przy aktywnym połączeniu internetowym");
		
		// This is the final entry of the last helper, so after it runs the dictionary holds every
		// phrase built in this class.
		addTranslation("16a800be-7c61-4890-b74f-dc966474cb8a", 
				"Login or password is incorrect", 
				"Błąd logowania. Login lub hasło jest nieprawidłowe");
	}
	
	/**
	 * Runs first among the helpers, right after the general phrases. Proszę czekać and Błąd are
	 * already present at that point, so their entries here merge into the stored Translations.
	 */
	private void initializeReplicationTranslations()
	{
		Translation downloadTextTranslation = createTranslation("1ae25513-916b-43da-827b-7a6fdf7e8116", "Downloaded");
		put("Pobrano", downloadTextTranslation);
		
		Translation downloadSpeedTranslation = createTranslation("bac5bfcc-b54e-4599-a460-575e84934cfa", "Connection speed");
		put("Prędkość połączenia", downloadSpeedTranslation);
		
		// Different Polish keys may share an English text under different UUIDs. Pobrano and
		// Pobrane pakiety both read Downloaded but remain separate entries.
		Translation downloadPacketsTranslation = createTranslation("195cef08-9c70-47a5-a871-a7b3b7f3ceb8", "Downloaded");
		put("Pobrane pakiety", downloadPacketsTranslation);
		
		Translation noReplicationTranslation = createTranslation("39f8e23f-e910-4b23-b24e-176364209571", "Replication missing");
		put("Brak replikacji", noReplicationTranslation);
		
		Translation uploadTextTranslation = createTranslation("9a37f6a3-2fe3-48ab-8717-bb768702d340", "Uploaded");
		put("Wysłano", uploadTextTranslation);
		
		// Same situation as the download pair: Wysłano and Wysłane pakiety both read Uploaded
		// under distinct UUIDs and distinct keys.
		Translation uploadPacketsTranslation = createTranslation("735aad0f-f141-4162-91f3-052a3659862b", "Uploaded");
		put("Wysłane pakiety", uploadPacketsTranslation);
		
		Translation timeTranslation = createTranslation("80a6f20d-c5b8-489f-82f6-0a569c2060ca", "Time");
		put("Czas trwania", timeTranslation);
		
		Translation replicateTranslation = createTranslation("5fb0d8da-acaa-447a-91e2-44fedc9996b9", "Replicate");
		put("Replikuj", replicateTranslation);
		
		Translation clearDatabaseTranslation = createTranslation("abe9f898-c668-4cf3-88ca-60bd939fcc9d", "Delete database");
		put("Wyczyść bazę", clearDatabaseTranslation);
		
		Translation clearDatabaseTextTranslation = createTranslation("34f669f4-d709-4f50-af06-2d044289f164", "Are you sure to delete database?");
		put("Czy na pewno chcesz wyczyścić bazę danych?", clearDatabaseTextTranslation);
		
		Translation logoutTranslation = createTranslation("622313b6-cdc1-4094-9404-9ed2c2047d5b", "Log out");
		put("Wyloguj", logoutTranslation);

		Translation tableNameTranslation = createTranslation("88d12212-8abc-44f6-8f8f-fe6b819b7e35", "Downloading");
		put("Aktualnie pobieram", tableNameTranslation);
		
		Translation lastReplicationTranslation = createTranslation("079675ad-27c6-4ed1-b2f2-be798f12c2f3", "Last replication");
		put("Ostatnia replikacja", lastReplicationTranslation);
		
		Translation synchronizeFinishOkTranslation = createTranslation("f33ba2e0-484f-4712-9c02-882fca8fc707", "Replication successful");
		put("Replikacja zakończona sukcesem", synchronizeFinishOkTranslation);
		
		Translation updateFinishOkTranslation = createTranslation("8418c116-1de5-49b2-9971-73fc96a62854", "Update download successful");
		put("Pobieranie aktualizacji zakończone sukcesem", updateFinishOkTranslation);
		
		Translation synchronizeFinishErrorTranslation = createTranslation("18fd6ab2-096d-48e1-ad31-15383be00b36", "Replication failed");
		put("Replikacja zakończona niepowodzeniem", synchronizeFinishErrorTranslation);
		
		Translation updateFinishErrorTranslation = createTranslation("0c86d7ee-644d-4fdf-b43b-32100d305087", "Update download failed");
		put("Pobieranie aktualizacji zakończone niepowodzeniem", updateFinishErrorTranslation);
		
		Translation updateButtonTranslation = createTranslation("2556f4cc-a662-44c7-ac7e-50f9a559dd61", "Download");
		put("Zainstaluj", updateButtonTranslation);
		
		Translation updateTextTranslation = createTranslation("91ed2ddc-eb3b-43b6-ab3d-5ceabff4127a", "New version of the application");
		put("Nowa wersja aplikacji", updateTextTranslation);
		
		Translation permissionTitleTranslation = createTranslation("e19f6a94-d54f-4242-9eef-0115083b770a", "No permission to update");
		put("Brak uprawnień do aktualizacji", permissionTitleTranslation);
		
		// Both texts contain an embedded newline, and the Polish key must include it exactly for
		// the entry to match.
		Translation permissionTranslation = createTranslation("a9c00ff4-7dde-43d0-acd1-eec2da323641", "The update needs the option: unknown sources.\nSet the permission and try again");
		put("Aktualizacja wymaga włączonej opcji: nieznane źródła.\nUstaw odpowiednie uprawnienia i spróbuj ponownie", permissionTranslation);
		
		Translation replicationTitleTranslation = createTranslation("348cab8d-b955-4594-a251-e01706b25cba", "Replication");
		put("Replikacja", replicationTitleTranslation);
		
		Translation clearTranslation = createTranslation("34b8283e-4a6d-47da-acb6-ed3a777c70e4", "Delete");
		put("Wyczyść", clearTranslation);
		
		Translation chooseSystemTranslation = createTranslation("1f6d6507-15c2-43bb-8135-6f8982ccf217", "Select system");
		put("Wybierz system", chooseSystemTranslation);
		
		Translation configurationTranslation = createTranslation("63e86751-94c6-4be7-8649-8d4c983c7971", "Configuration");
		put("Konfiguracja", configurationTranslation);
		
		Translation tryAgainTranslation = createTranslation("19b7b532-d2da-4483-bfb9-6d7f91c57daf", "Retry");
		put("Spróbuj ponownie", tryAgainTranslation);
		
		Translation newUpdateTranslation = createTranslation("fc34c4e4-a0d0-47da-8035-aa48e16dcb3d", "New update");
		put("Nowa aktualizacja", newUpdateTranslation);
		
		Translation chooseUserTranslation = createTranslation("05e01063-b0ca-4da7-aa2b-7aa16c3485ba", "Select user");
		put("Wybierz użytkownika", chooseUserTranslation);
		
		// The key is the single letter z. It is matched as a whole phrase like every other key,
		// never as part of a longer one.
		Translation fromTranslation = createTranslation("c4c3ac69-1067-40ca-b3b3-e820e470eb89", "from");
		put("z", fromTranslation);

		Translation emptyDatabaseTranslation = createTranslation("ce53e391-4f03-4902-a8bb-c98ca747fd05", "Database is empty");
		put("Baza danych jest pusta", emptyDatabaseTranslation);
		
		Translation multimediaTranslation = createTranslation("24092fe7-5b23-4b2a-a275-c1c6994da7ce", "Replicate multimedia");
		put("Replikuj multimedia", multimediaTranslation);
		
		// Proszę czekać already exists from initialize with the same UUID, so this Translation
		// goes to the stored object's add.
		Translation pleaseWaitTranslation = createTranslation("a3d53273-c583-4e00-850e-096306b058e5", "Please wait");
		put("Proszę czekać", pleaseWaitTranslation);
		
		// Błąd already exists from initialize under a different UUID, so this Translation is
		// merged into that entry.
		Translation errorTranslation = createTranslation("3710e773-c142-41ee-8f9f-eb19c5d58832", "Error");
		put("Błąd", errorTranslation);
		
		Translation saveTranslation = createTranslation("991a8996-9316-4d46-86b8-f83288a4183f", "Select");
		put("Wybierz", saveTranslation);
		
		Translation connectingTranslation = createTranslation("7f2eb0ff-ba38-4329-8781-3fafa3897011", "connecting to server");
		put("trwa łączenie z serwerem", connectingTranslation);
		
		Translation updateWindowTitleTranslation = createTranslation("d71a0cfd-7ec8-4840-b775-92b3c7ec7d05", "Update");
		// This is the last replication entry; initialize continues with the date helper after this
		// method returns.
		put("Aktualizacja", updateWindowTitleTranslation);
	}
}
