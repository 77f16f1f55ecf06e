package mobile.touch.service.emergencydispatch;

import java.io.File;

/**
 * Uploads a generated file. Instances come from FileSenderFactory.getSender.
 */
public interface IFileSender
{
  /**
   *
   * Metoda wysyłająca plik w ustawiony w metodzie getSender sposób.
   * @param file - Plik do wysłania.
   * @return true jeżeli się powiodło.
   */
  boolean uploadFile(File file) throws Exception;

  /**
   *
   * Metoda przerywająca transmisje pliku.
   */
  void abortUpload() throws Exception;
}
