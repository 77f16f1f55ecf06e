package mobile.touch.service.emergencydispatch;

import android.support.annotation.NonNull;

/**
 * Returns null for any method without a case. A null sendMethod makes the switch throw
 * NullPointerException.
 */
public class FileSenderFactory
{
  /**
   *
   * Metoda zwracająca obiekt wysyłający plik dla wskazanego sposobu wysyłania i uwierzytelnienia.
   * @return Obiekt do wysłania pliku lub null.
   * @param sendMethod - Sposób wysłania pliku.
   * @param onEmergencyDispatchStepChanged - Implementacja klasy OnEmergencyDispatchStepChanged.
   * @param emergencyDispatchStepInfo - Informacja o kroku wysyłki.
   * @param authorizationMethod - Sposób uwierzytelnienia.
   */
  public static IFileSender getSender(SendMethod sendMethod, OnEmergencyDispatchStepChanged onEmergencyDispatchStepChanged,
      EmergencyDispatchStepInfo emergencyDispatchStepInfo, AuthorizationMethod authorizationMethod) throws Exception
  {
    IFileSender fileSender = null;

    switch (sendMethod)
    {
      case Ftp:
        fileSender = createFTPFileSender(onEmergencyDispatchStepChanged, emergencyDispatchStepInfo, authorizationMethod);
        break;
    }

    return fileSender;
  }

  @NonNull
  private static IFileSender createFTPFileSender(OnEmergencyDispatchStepChanged onEmergencyDispatchStepChanged,
      EmergencyDispatchStepInfo emergencyDispatchStepInfo, AuthorizationMethod authorizationMethod) throws Exception
  {
    FTPFileSender ftpFileSender = new FTPFileSender(onEmergencyDispatchStepChanged, emergencyDispatchStepInfo, authorizationMethod);

    return ftpFileSender;
  }
}
