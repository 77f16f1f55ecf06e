/*
 * Turns the server's XML reply into a list of SynchronizationServerInfo entries, or into a
 * translated error text. parse builds a DOM with DTDs turned off and hands the document's first
 * child to processTouchNode. That method either maps the touch element's error attribute, or walks
 * every system descendant through parseSystemNode and each of that system's synch descendants
 * through parseHostNode. parse then may append a test entry and flags an empty result; callers
 * read the outcome through getServerList and getErrorMessage.
 */
package neon.core.synchronize.webservice;

import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import neon.core.synchronize.SynchronizationServerHost;
import neon.core.synchronize.SynchronizationServerInfo;
import neon.core.synchronize.translations.LanguageType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DatabaseListParser
{

  public DatabaseListParser()
  {
  }

  /**
   * Not cleared by parse: a reused instance keeps an earlier error, which also suppresses the
   * empty-list check, and the test entry can be appended to a list left from a previous call.
   */
  private String _errorMessage;
  private List<SynchronizationServerInfo> _serverList;

  public String getErrorMessage()
  {
    return _errorMessage;
  }

  public List<SynchronizationServerInfo> getServerList()
  {
    return _serverList;
  }

  /**
   * Null data skips the XML step but still runs the test-entry and empty checks, so a non-test
   * user ends with the empty-server-list text and a test user with a one-entry list.
   */
  public void parse(String data, boolean isTestUser)
  {
    try
    {
      if (data != null)
      {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DTDs so no external entities are resolved; not every parser knows this feature.
        try
        {
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException ignored)
        {
        }
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(data)));
        if (doc != null)
        {
          Node touchNode = doc.getFirstChild();
          processTouchNode(touchNode);
        }
      }
      // Runs after the server entries are collected, so the test entry comes last; it is added
      // even when the reply carried an error attribute.
      addSandPit(isTestUser);
      // The empty-list text is set only when no earlier error exists, so an error reported by the
      // server is not overwritten.
      if (_errorMessage == null && (_serverList == null || _serverList.isEmpty()))
      {
        _errorMessage = getErrorTranslation("EmptyServerList");
      }
    }
    catch (Exception e)
    {
      // Reached by malformed XML and by NumberFormatException from the id, port or userLang
      // attributes; the list is assigned only after the loop and addSandPit runs after parsing, so
      // a failure leaves _serverList as it was and adds no test entry.
      _errorMessage = ParseErrorText;
    }
  }

  /**
   * Builds a fixed entry with id -1, the default language and a single host on port 50010.
   */
  private void addSandPit(Boolean isTestUser)
  {
    if (isTestUser)
    {
      SynchronizationServerInfo sandPitInfo = new SynchronizationServerInfo();
      sandPitInfo.setId(-1);
      sandPitInfo.setName("SandPit");
      sandPitInfo.setIsSuperUser(false);
      sandPitInfo.setLanguageType(DefaultLanguage);

      SynchronizationServerHost host = new SynchronizationServerHost();
      host.setHost("sandpit.example");
      host.setPort(50010);

      List<SynchronizationServerHost> hosts = new ArrayList<SynchronizationServerHost>();
      hosts.add(host);

      sandPitInfo.setHostsList(hosts);

      // The list is still null when no touch list was parsed, for example on null data, on an
      // error attribute or on a root with another name.
      if (_serverList == null)
      {
        _serverList = new ArrayList<SynchronizationServerInfo>();
      }
      _serverList.add(sandPitInfo);
    }
  }

  /**
   * Exact, case-sensitive match on the error code; parse also passes EmptyServerList itself, and
   * any unknown code maps to the other-error text.
   */
  private String getErrorTranslation(String errorMessage)
  {
    String result = null;
    if (errorMessage.equals("InternalError"))
    {
      result = InternalErrorErrorText;
    }
    else if (errorMessage.equals("UserNotFound"))
    {
      result = UserNotFoundErrorText;
    }
    else if (errorMessage.equals("AccountLocked"))
    {
      result = AccountLockedErrorText;
    }
    else if (errorMessage.equals("AccountDisabled"))
    {
      result = AccountDisabledErrorText;
    }
    else if (errorMessage.equals("IncorrectPassword"))
    {
      result = IncorrectPasswordErrorText;
    }
    else if (errorMessage.equals("EmptyServerList"))
    {
      result = EmptyServerListErrorText;
    }
    else if (errorMessage.equals("ParseError"))
    {
      result = ParseErrorText;
    }
    else if (errorMessage.equals("IllegalSerialNumber"))
    {
      result = IllegalSerialNumberText;
    }
    else
    {
      result = OtherErrorText;
    }
    return result;
  }

  private SynchronizationServerHost parseHostNode(Node node)
  {
    SynchronizationServerHost result = null;
    if (node instanceof Element)
    {
      result = new SynchronizationServerHost();
      Element synchElement = (Element) node;
      String host = synchElement.getAttribute("host");
      String ip = synchElement.getAttribute("ip");
      // A missing port gives an empty string, and parseInt then throws NumberFormatException,
      // which parse turns into the parse-error text; host and ip may simply stay empty.
      String port = synchElement.getAttribute("port");
      Integer portNumber = Integer.parseInt(port);

      result.setHost(host);
      result.setIp(ip);
      result.setPort(portNumber);
    }
    return result;
  }

  private SynchronizationServerInfo parseSystemNode(Node node)
  {
    SynchronizationServerInfo result = null;
    if (node instanceof Element)
    {
      result = new SynchronizationServerInfo();
      Element systemElement = (Element) node;
      // A warning on a system is only logged at debug level and does not change the entry or the
      // error message.
      if (systemElement.hasAttribute("warning"))
      {
        String warning = systemElement.getAttribute("warning");
        Logger.logMessage(Logger.LogType.Debug, warning);
      }
      String id = systemElement.getAttribute("id");
      String name = systemElement.getAttribute("name");
      String userLang = systemElement.getAttribute("userLang");
      String version = systemElement.getAttribute("version");
      String superUser = systemElement.getAttribute(SuperUserAttribute);
      String trainingUser = systemElement.getAttribute(TrainingUserAttribute);

      // Only the exact value "1" sets a flag; a missing attribute or "0" leaves it false, and the
      // isEmpty checks add no case beyond that.
      boolean isSuperUser = false;
      if (!superUser.isEmpty())
      {
        isSuperUser = (superUser.compareTo("1") == 0) ? true : false;
      }
      
      boolean isTrainingUser = false;
      if (!trainingUser.isEmpty())
      {
        isTrainingUser = (trainingUser.compareTo("1") == 0) ? true : false;
      }

      result.setIsSuperUser(isSuperUser);
      result.setIsTrainingUser(isTrainingUser);
      result.setName(name);
      // id is required: an empty or non-numeric value throws and fails the whole parse.
      result.setId(Integer.parseInt(id));

      // An empty userLang or "?" gives English; "1" gives Polish and "3" Deutch, while a number
      // with no constant, such as "7", makes getType return null, and that null is stored as the
      // language.
      LanguageType langType = DefaultLanguage;
      if (!userLang.isEmpty() && !userLang.equals("?"))
      {
        int dictionaryId = Integer.parseInt(userLang);
        langType = LanguageType.getType(dictionaryId);
      }
      result.setLanguageType(langType);
      result.setVersion(version);
      List<SynchronizationServerHost> hosts = new ArrayList<SynchronizationServerHost>();

      // Searches all descendants of this system in document order, not only its direct children.
      NodeList synchNodes = systemElement.getElementsByTagName(HostNode);

      int amount = synchNodes.getLength();
      for (int i = 0; i < amount; i++)
      {
        Node synchNode = synchNodes.item(i);
        SynchronizationServerHost host = parseHostNode(synchNode);
        hosts.add(host);
      }
      result.setHostsList(hosts);
    }

    return result;
  }

  private void processTouchNode(Node touchNode)
  {
    if (touchNode.getNodeName().equals(TouchNode))
    {
      if (touchNode instanceof Element)
      {
        Element touchElement = (Element) touchNode;
        String error = null;
        if (touchElement.hasAttribute(ErrorAttribute))
        {
          error = touchElement.getAttribute(ErrorAttribute);
        }
        if (error != null)
        {
          _errorMessage = getErrorTranslation(error);
        }
        else
        {
          List<SynchronizationServerInfo> result = new ArrayList<SynchronizationServerInfo>();
          // Also matches nested system elements at any depth, and a synch inside a nested system
          // is also counted for the outer system.
          NodeList systemNodes = touchElement.getElementsByTagName(SystemNode);

          int amount = systemNodes.getLength();
          for (int i = 0; i < amount; i++)
          {
            Node systemNode = systemNodes.item(i);
            SynchronizationServerInfo serverInfo = parseSystemNode(systemNode);
            // Systems with no synch hosts are dropped; for three systems where one has none, the
            // list holds two.
            if (!serverInfo.getHostsList().isEmpty())
            {
              result.add(serverInfo);
            }
          }
          // Replaces any earlier list only after every system has been parsed without an
          // exception.
          _serverList = result;
        }
      }
    }
  }

  private static final String ErrorAttribute = "error";
  private static final String HostNode = "synch";
  private static final String SuperUserAttribute = "isSuperuser";
  private static final String SystemNode = "system";
  private static final String TouchNode = "touch";
  private static final String TrainingUserAttribute = "isTrainingUser";
  /**
   * Public, unlike the other texts; all of them are translated once at class initialization, in
   * the language Dictionary had then.
   */
  public static final String ParseErrorText = Dictionary.getInstance().translate("d31b09c3-315a-4ac0-8de1-f6dad4c0e507",
      "Błąd podczas przetwarzania danych.", ContextType.UserMessage);
  private static final String AccountDisabledErrorText = Dictionary.getInstance().translate("e6c0081d-f40b-4f45-8122-857fde28bb73",
      "Konto wyłączone.", ContextType.UserMessage);
  private static final String AccountLockedErrorText = Dictionary.getInstance().translate("62f32128-6e33-4e51-9e9a-73798c6a12bc",
      "Konto zablokowane.", ContextType.UserMessage);
  /**
   * Used for the test entry and whenever userLang is missing or "?".
   */
  private static final LanguageType DefaultLanguage = LanguageType.English;
  private static final String EmptyServerListErrorText = Dictionary.getInstance().translate("dc98b37b-bc5c-43ad-bc46-d0692b811baf",
      "Pusta lista baz danych.", ContextType.UserMessage);
  private static final String IllegalSerialNumberText = Dictionary.getInstance().translate("1d07a896-21a4-4b50-8af4-7d3a928aa483",
      "Błędny numer seryjny.", ContextType.UserMessage);
  private static final String IncorrectPasswordErrorText = Dictionary.getInstance().translate("735fe09f-b4fa-437c-815d-c9688441aa67",
      "Błędne hasło.", ContextType.UserMessage);
  private static final String InternalErrorErrorText = Dictionary.getInstance().translate("44450ed5-65d2-4ba9-afcf-003c06287f42",
      "Błąd wewnętrzny.", ContextType.UserMessage);
  private static final String OtherErrorText = Dictionary.getInstance().translate("edb36e81-7ae4-4ed7-b357-1436bc068040",
      "Inny błąd.", ContextType.UserMessage);
  private static final String UserNotFoundErrorText = Dictionary.getInstance().translate("4e2a0dfb-4ade-46ef-9cdc-354ad3f599f7",
      "Nie znaleziono użytkownika.", ContextType.UserMessage);

}
