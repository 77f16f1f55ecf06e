/*
 * Builds a user-facing message for a ReplicationState: a translated error-code label, the state's
 * numeric value, then a translated description picked by a switch over the state. Each text comes
 * from Dictionary.getInstance().translate with a fixed key, a Polish text, the UserMessage context
 * and an optional DictionaryTranslation passed through from the caller.
 */
package neon.core.synchronize.translations;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.dictionary.DictionaryTranslation;
import zallatia.replication.ReplicationState;

public class ReplicationErrorsTranslations
{
  /**
   * Convenience overload that passes a null DictionaryTranslation, so every translate call below
   * receives null as its last argument.
   */
  public static String getTranslation(ReplicationState state)
  {
    return getTranslation(state, null);
  }

  /**
   * The result has the shape label, colon, code, period, newline, description; for a state whose
   * getValue is 12 it reads "<label>: 12. \n<description>". A null state throws
   * NullPointerException at the first line, before the switch is reached.
   */
  public static String getTranslation(ReplicationState state, DictionaryTranslation dictionary)
  {
    Integer errorCode = state.getValue();
    // Translated on every call rather than cached, so the label always follows the dictionary
    // argument of this call.
    final String errorCodeMessage = Dictionary.getInstance().translate(
        "179b1ef4-5318-4e56-8aba-9e8c92cd6fd8", "Kod błędu", ContextType.UserMessage, dictionary);
    StringBuilder textBuilder = new StringBuilder(errorCodeMessage);
    textBuilder.append(": ");
    // Appending the Integer writes its decimal form; a null value would be written as the text
    // null.
    textBuilder.append(errorCode);
    // The newline puts the description on its own line after the code.
    textBuilder.append(". \n");

    // Every branch, including default, overwrites this, so the empty string never reaches the
    // output.
    String text = "";
    // Each case makes its own translate call with its own key; states that share a message are
    // grouped as fall-through labels on one call.
    switch (state)
    {
      case ApplicationVersionUnsupported:
        text = Dictionary.getInstance().translate("baa9299c-cb7c-4d38-adf6-d3cc82110ad2",
            "Nieobsługiwana wersja aplikacji", ContextType.UserMessage, dictionary);
        break;
      case DeviceUnknown:
        text = Dictionary.getInstance().translate("0ceae85f-aec2-4ea5-967b-138d9146440c", "Nieznane urządzenie",
            ContextType.UserMessage, dictionary);
        break;
      // Authentication failures get a longer text that also tells the user to sign in again if the
      // password was changed.
      case AuthenticationError:
        text = Dictionary
            .getInstance()
            .translate("18bdbfa0-8766-11e4-b4a9-0800200c9a66",
                "Nieznany użytkownik lub hasło. Jeżeli hasło zostało zmienione to zaloguj się ponownie z nowym hasłem.",
                ContextType.UserMessage, dictionary);
        break;
      case PermissionDenied:
        text = Dictionary.getInstance().translate("5b718883-2b5d-4073-b599-5fe98b97daed", "Brak uprawnień do aplikacji",
            ContextType.UserMessage, dictionary);
        break;
      case DeviceNotRegistered:
        text = Dictionary
            .getInstance()
            .translate("5fbb35d0-6d14-4c05-95d5-e8a732d20593",
                "Urządzenie nie jest zarejestrowane. Skontaktuj się z producentem oprogramowania.",
                ContextType.UserMessage, dictionary);
        break;
      case UserNotRegistered:
        text = Dictionary.getInstance().translate("56107dc8-f846-46cd-8029-aee071ffc481",
            "Użytkownik nie jest zarejestrowany w systemie", ContextType.UserMessage, dictionary);
        break;
      // This state and MaxConnectionsError further down both ask the user to try again later.
      case ReplicationIsStillOngoing:
        text = Dictionary
            .getInstance()
            .translate("435c50e5-82c4-4a32-bda1-8ea728696872",
                "Poprzednia replikacja użytkownika jeszcze się nie zakończyła. Spróbuj ponownie później.",
                ContextType.UserMessage, dictionary);
        break;
      case DemoVersionEndError:
        text = Dictionary.getInstance().translate("9f0d8ac8-4991-4ea4-8c41-835a701ea724", "Koniec ważności wersji demo",
            ContextType.UserMessage, dictionary);
        break;
      case LicenseAmountOverrunError:
        text = Dictionary.getInstance().translate("c2a54164-37db-469c-80c7-e977a39c838e", "Przekroczona liczba licencji programu",
            ContextType.UserMessage, dictionary);
        break;
      case CentralConsoleOutdatedVersionError:
        text = Dictionary.getInstance().translate("23adb271-f345-4f28-96c9-26d93dbc1adf", "Nieaktualna wersja aplikacji centralnej",
            ContextType.UserMessage, dictionary);
        break;
      // Fifteen protocol, script, request and server-side states share one generic system-error
      // text that refers the user to an administrator.
      case UnknownDataProtocol:
      case UnknownCommunicationProtocol:
      case NoScriptForEvent:
      case ScriptReturnNoData:
      case IllegalArgumentCount:
      case IllegalArgumentType:
      case IncorrectClientRequest:
      case CommunicationProtocolError:
      case SystemError:
      case LogicalServerError:
      case ComunicationTypeError:
      case ProviderTypeError:
      case UnknownCommandType:
      case DataTransferProtocolVersionError:
      case CommunicationProtocolVersionError:
        text = Dictionary.getInstance().translate("df0c117a-f632-4d86-a76a-4e92599eb257",
            "Błąd systemu. Skontaktuj się z Administratorem.", ContextType.UserMessage, dictionary);
        break;
      // Both SQL states share one database text; DatabaseError further down uses a different key
      // and a shorter text.
      case SqlError:
      case SqlRollbackError:
        text = Dictionary.getInstance().translate("ab3d54c5-bd02-4675-b999-e9306de6d8a2",
            "Błąd bazy danych. Skontaktuj się z Administratorem", ContextType.UserMessage, dictionary);
        break;

      case ConnectionError:
        text = Dictionary.getInstance().translate("f301d7c6-f750-40d0-9168-8181c8dc3f91", "Błąd połączenia",
            ContextType.UserMessage, dictionary);
        break;

      case CertificateError:
        text = Dictionary.getInstance().translate("bbbeaf6b-8c0d-4bbf-b539-8ddea7816c1e",
            "Błąd certyfikatu dla połączenia", ContextType.UserMessage, dictionary);
        break;

      // Both spellings of the communication-error constant map to the same key, so either constant
      // yields the same message.
      case ComunicationError:
      case CommunicationError:
        text = Dictionary.getInstance().translate("677d4419-78c5-491b-b1bd-922366c055fc", "Błąd komunikacji",
            ContextType.UserMessage, dictionary);
        break;
      case TimeOutError:
        text = Dictionary.getInstance().translate("fe1d940e-5888-433b-97db-731299fb41f9",
            "Przekroczony czas oczekiwania na odpowiedź z serwera", ContextType.UserMessage, dictionary);
        break;
      case UserBreakError:
        text = Dictionary.getInstance().translate("9e91ed73-8513-4f57-ba03-5ced6045a714",
            "Replikacja przerwana przez użytkownika", ContextType.UserMessage, dictionary);
        break;
      case BadResponseError:
        text = Dictionary.getInstance().translate("a0355db4-1a70-4a0c-9ae2-4302bac254da", "Błędna odpowiedź z serwera",
            ContextType.UserMessage, dictionary);
        break;
      // Trigger removal and trigger restoration failures have separate keys and texts.
      case RemoveTriggersError:
        text = Dictionary.getInstance().translate("9fd3f207-1f7d-45ed-b128-2628a48ee9cc", "Błąd usuwania trigerów",
            ContextType.UserMessage, dictionary);
        break;
      case RestoreTriggersError:
        text = Dictionary.getInstance().translate("99384ebf-79a8-4c3d-ab4a-69a07b8f6a78", "Błąd przywracania trigerów",
            ContextType.UserMessage, dictionary);
        break;
      // Per their texts, AfterUploadError concerns marking records as synchronized and
      // AfterDownloadError concerns setting the synchronization date.
      case AfterUploadError:
        text = Dictionary.getInstance().translate("117004cb-36ab-4309-9cc5-4b473ee4ad88",
            "Błąd oznaczania rekordów jako zsynchronizowane", ContextType.UserMessage, dictionary);
        break;
      case AfterDownloadError:
        text = Dictionary.getInstance().translate("df38896b-44dd-49da-98f0-4e51ecf5cebf", "Błąd ustawiania daty synchronizacji",
            ContextType.UserMessage, dictionary);
        break;
      case DatabaseError:
        text = Dictionary.getInstance().translate("ca2ffeb7-05b1-43c0-9c4a-5622e5d2d8e2", "Błąd bazy danych",
            ContextType.UserMessage, dictionary);
        break;
      // Warning goes through the same path as the errors, so its message still starts with the
      // error-code label.
      case Warning:
        text = Dictionary.getInstance().translate("7196c2e5-1a00-45d1-ad30-377b8d91d57b", "Ostrzeżenie", ContextType.UserMessage,
            dictionary);
        break;
      case InactiveAccount:
        text = Dictionary.getInstance().translate("7e8f077c-5501-47ce-a330-748c43d9a8e8", "Użytkownik nie jest aktywny",
            ContextType.UserMessage, dictionary);
        break;
      case MaxConnectionsError:
        text = Dictionary
            .getInstance()
            .translate("ea9b157a-32b8-4b0d-aa06-54368bd72557",
                "Obecnie replikuje się maksymalna ilość użytkowników. Spróbuj ponownie później", ContextType.UserMessage,
                dictionary);
        break;
      case ReplicationBlocked:
          text = Dictionary.getInstance().translate("119b157a-12b8-4b0d-1a06-14368bd12557",
              "Blokada replikacji", ContextType.UserMessage,
              dictionary);
          break;
      case FullReplicationNeeded:
          text = Dictionary.getInstance().translate("219b157b-22b8-2b2d-2a06-24368bd12153",
              "Wymuszenie replikacji całościowej", ContextType.UserMessage,
              dictionary);
          break;
      // Any state without its own case, such as a constant added to ReplicationState later, gets
      // the generic other-error text.
      default:
        text = Dictionary.getInstance().translate("d60465ef-1cca-4c40-bdf7-20df014435a1", "Inny błąd", ContextType.UserMessage,
            dictionary);
        break;
    }

    // The description always follows the newline, so the label and the code stay on the first
    // line.
    textBuilder.append(text);
    final String result = textBuilder.toString();
    return result;
  }
}
