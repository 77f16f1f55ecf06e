/*
 * Reads an XML reply saying whether a user is a super user, and keeps either a boolean or a
 * translated error text. parse builds a DOM with DTDs turned off and passes the document's first
 * child to processTouchNode. If that touch root has an error attribute, the attribute goes through
 * getErrorTranslation; otherwise its first element child goes to process, which reads the
 * isSuperuser flag. Callers run parse and then read getValue and getErrorMessage.
 */
package neon.core.synchronize.webservice;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ChangeSuperUserParser
{

  public ChangeSuperUserParser()
  {
  }

  /**
   * Neither field is reset by parse, so a reused instance keeps values from an earlier call; a
   * fresh instance starts with null and false.
   */
  private String _errorMessage;
  private boolean _value;

  public String getErrorMessage()
  {
    return _errorMessage;
  }

  public boolean getValue()
  {
    return _value;
  }

  /**
   * Null data does nothing, so both getters keep their previous values.
   */
  public void parse(String data)
  {
    if (data != null)
    {
      try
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
          // Only the document's first child is examined; if a comment or processing instruction
          // comes before the root element, that node is not named touch and nothing is set.
          Node touchNode = doc.getFirstChild();
          processTouchNode(touchNode);
        }
      }
      catch (Exception e)
      {
        // Any failure here, including malformed XML and exceptions thrown while reading nodes,
        // sets the parse-error text; _value is left as it was.
        _errorMessage = ParseErrorText;
      }
    }
  }

  /**
   * Matches the server's error code exactly and case-sensitively; any code not listed here yields
   * the other-error text.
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
    else if (errorMessage.equals("EmptyUserList"))
    {
      result = EmptyUserListErrorText;
    }
    else if(errorMessage.equals("ParseError"))
    {
      result = ParseErrorText;
    }
    else
    {
      result = OtherErrorText;
    }
    return result;
  }

  private void process(Node node)
  {
    // A first element with any other name leaves _value unchanged and sets no error.
    if (node.getNodeName().equals("user"))
    {
      if (node instanceof Element)
      {
        // getAttribute returns an empty string for a missing attribute, so only the exact value
        // "1" gives true; an absent attribute, "0" or "true" all give false.
        _value = ((Element)node).getAttribute(SuperUserAttribute).equals("1");
      }
    }
  }

  private void processTouchNode(Node touchNode)
  {
    // A root with another name is ignored silently: no value and no error message are set.
    if (touchNode.getNodeName().equals(TouchNode))
    {
      if (touchNode instanceof Element)
      {
        Element touchElement = (Element) touchNode;
        String error = null;
        // hasAttribute tells a missing attribute from an empty one, so error="" still counts as an
        // error and maps to the other-error text.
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
          // Non-element nodes before the first element child are skipped. No element child at all
          // makes process fail on null, which ends in the parse-error text.
          Node identitiesNode = touchElement.getFirstChild();
          while (identitiesNode != null && !(identitiesNode instanceof Element))
          {
            identitiesNode = identitiesNode.getNextSibling();
          }
          process(identitiesNode);
        }
      }
    }
  }

  private static final String ErrorAttribute = "error";
  private static final String SuperUserAttribute = "isSuperuser";
  private static final String TouchNode = "touch";
  private static final String UserNode = "user";
  /**
   * These texts are translated once, when the class is initialized, so they keep the language
   * Dictionary had at that moment.
   */
  private static final String AccountDisabledErrorText = Dictionary.getInstance().translate("e6c0081d-f40b-4f45-8122-857fde28bb73",
      "Konto wyłączone.", ContextType.UserMessage);
  private static final String AccountLockedErrorText = Dictionary.getInstance().translate("62f32128-6e33-4e51-9e9a-73798c6a12bc",
      "Konto zablokowane.", ContextType.UserMessage);
  private static final String EmptyUserListErrorText = Dictionary.getInstance().translate("6f3e14f0-ae21-4f7a-a17c-2b33a1940bce",
      "Pusta lista użytkowników.", ContextType.UserMessage);
  private static final String IncorrectPasswordErrorText = Dictionary.getInstance().translate("735fe09f-b4fa-437c-815d-c9688441aa67",
      "Błędne hasło.", ContextType.UserMessage);
  private static final String InternalErrorErrorText = Dictionary.getInstance().translate("2243c4c6-7c90-4c69-baf0-478d51d6e8f6",
      "Błąd wewnętrzny.", ContextType.UserMessage);
  private static final String OtherErrorText = Dictionary.getInstance().translate("edb36e81-7ae4-4ed7-b357-1436bc068040",
      "Inny błąd.", ContextType.UserMessage);
  private static final String ParseErrorText = Dictionary.getInstance().translate("d31b09c3-315a-4ac0-8de1-f6dad4c0e507",
      "Błąd podczas przetwarzania danych.", ContextType.UserMessage);
  private static final String UserNotFoundErrorText = Dictionary.getInstance().translate("4e2a0dfb-4ade-46ef-9cdc-354ad3f599f7",
      "Nie znaleziono użytkownika.", ContextType.UserMessage);

}
