/*
 * Parses an XML language-list reply into (id, name) pairs and an error message for the caller to
 * read afterwards. parse builds a DOM and hands its first node to processTouchNode. That method
 * either translates the touch element's error attribute or passes the element to process, which
 * collects every language element below it through parseLanguageItem and replaces the stored list.
 * Both results live in instance fields, so getLanguageList and getErrorMessage are read after
 * parse and show what the latest call left. Any exception raised while parsing becomes the
 * localized parse-error text.
 */
package neon.core.synchronize.webservice;

import android.util.Pair;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class LanguageListParser
{        
    private final static String TouchNode = "touch";
    private final static String ErrorAttribute = "error";
            
    private final static String IdentityNode = "language";
    private final static String LangudeId = "languageId";
    private final static String LanguageName = "languageName";
        
    /**
     * Always holds localized text, never a raw server code. parse leaves it null only when the
     * list is non-empty and the value before the call was also null.
     */
    private String _errorMessage;
    /**
     * Replaced only inside process. A call that never reaches process (null data, a first node
     * other than touch, or a server error) keeps the list from an earlier call.
     */
    private List<Pair<Integer, String>> _languageList;
    
    public LanguageListParser() { }
    
    public String getErrorMessage()
    {
        return _errorMessage;
    }
    
    public List<Pair<Integer, String>> getLanguageList()
    {
        return _languageList;
    }
    
    public void parse(String data)
    {        
        // The earlier message is saved so that a call ending with a non-empty list can hand it
        // back. Clearing the field lets the check below tell whether this call set an error of its
        // own.
        String previousError = _errorMessage;
        _errorMessage = null;
        
        try
        {
            // With null data nothing is parsed, and the outcome depends only on the list an
            // earlier call left.
            if (data != null)
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                
                // External entities resolve to empty input
                builder.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                
                Document doc = builder.parse(new InputSource(new StringReader(data)));
                                
                if (doc != null)
                {
                    // getFirstChild returns the first node of any kind. A comment or doctype
                    // before the root therefore reaches processTouchNode, fails the touch name
                    // check and changes nothing.
                    Node touchNode = doc.getFirstChild();
                    processTouchNode(touchNode);
                }
            }

            // Example: a touch element with two language children and no error leaves a list of
            // two and restores previousError. A touch with no language children leaves an empty
            // list and the empty-list text.
            if (_errorMessage == null)
            {
                if ((_languageList == null) || (_languageList.isEmpty()))
                    _errorMessage = getErrorTranslation("EmptyLanguageList");
                else
                    _errorMessage = previousError;
            }
        }
        catch (Exception e)
        {
            // Covers malformed XML and a missing or non-numeric languageId. The stored list keeps
            // its earlier value, because process assigns it only after every item has parsed.
            _errorMessage = ParseErrorText;
        }
    }
    
    /**
     * Maps a server code to its localized text by exact, case-sensitive match. Any unlisted code,
     * including an empty attribute value, falls back to OtherErrorText.
     */
    private String getErrorTranslation(String errorMessage)
    {
        String result;
     
        if (errorMessage.equals("InternalError"))
            result = InternalErrorErrorText;
        else if (errorMessage.equals("UserNotFound"))
            result = UserNotFoundErrorText;
        else if (errorMessage.equals("AccountLocked"))
            result = AccountLockedErrorText;
        else if (errorMessage.equals("AccountDisabled"))
            result = AccountDisabledErrorText;
        else if (errorMessage.equals("IncorrectPassword"))
            result = IncorrectPasswordErrorText;
        else if (errorMessage.equals("EmptyLanguageList"))
            result = EmptyLanguageListErrorText;
        else if (errorMessage.equals("ParseError"))
            result = ParseErrorText;
        else
            result = OtherErrorText;
        
        return result;
    }
    
    /**
     * Returns null for a non-element node. For an element, languageName is taken as is and is an
     * empty string when the attribute is absent.
     */
    private Pair<Integer, String> parseLanguageItem(Node node)
    {
        Pair<Integer, String> result = null;

        if (node instanceof Element)
        {
            Element languageElement = (Element)node;

            String languageIdText= languageElement.getAttribute(LangudeId);
            String languageName = languageElement.getAttribute(LanguageName);

            if (languageIdText != null)
            {                
                // A missing attribute arrives here as "", which Integer.parseInt rejects along
                // with text such as "12a"; parse then reports ParseErrorText. "7" becomes 7.
                Integer languageId = Integer.parseInt(languageIdText);
                
                result = new Pair<Integer, String>(languageId, languageName);
            }
        }

        return result;
    }
    
    private void process(Node node)
    {
        // The cast is unchecked; processTouchNode only calls this after its instanceof Element
        // test.
        Element identitiesElement = (Element)node;

        List<Pair<Integer, String>> result = new ArrayList<Pair<Integer, String>>();
        
        // getElementsByTagName searches all descendants in document order, so language elements at
        // any depth are collected, not only direct children.
        NodeList identities = identitiesElement.getElementsByTagName(IdentityNode);
        
        int amount = identities.getLength();
        
        for (int i = 0; i < amount; i++)
        {
            Node identity = identities.item(i);

            Pair<Integer, String> languageItem = parseLanguageItem(identity);

            result.add(languageItem);
        }         
        
        _languageList = result;
    }
    
    /**
     * Acts only when the first node is an element named touch. Otherwise nothing is set here, and
     * parse decides the message from the stored list alone.
     */
    private void processTouchNode(Node touchNode)
    {
        if (touchNode.getNodeName().equals(TouchNode))
        {
            if (touchNode instanceof Element)
            {
                String error = null;
                
                Element touchElement = (Element)touchNode;
                
                // hasAttribute is tested first because getAttribute returns an empty string, not
                // null, for a missing attribute. An error attribute that is present but empty
                // still counts as a server error and maps to OtherErrorText.
                if (touchElement.hasAttribute(ErrorAttribute))
                    error = touchElement.getAttribute(ErrorAttribute);
                
                if (error != null)
                    _errorMessage = getErrorTranslation(error);
                else
                    process(touchElement);
            }
        }
    }
    
    //#region Translations
      
    private static final String InternalErrorErrorText = Dictionary.getInstance().translate("2243c4c6-7c90-4c69-baf0-478d51d6e8f6", "Błąd wewnętrzny.", ContextType.UserMessage);    
    /**
     * These texts are looked up once, when the class loads, so Dictionary.getInstance must already
     * be usable at the first use of this parser.
     */
    private static final String UserNotFoundErrorText = Dictionary.getInstance().translate("4e2a0dfb-4ade-46ef-9cdc-354ad3f599f7", "Nie znaleziono użytkownika.", ContextType.UserMessage);
    private static final String AccountLockedErrorText = Dictionary.getInstance().translate("62f32128-6e33-4e51-9e9a-73798c6a12bc", "Konto zablokowane.", ContextType.UserMessage);
    private static final String AccountDisabledErrorText = Dictionary.getInstance().translate("e6c0081d-f40b-4f45-8122-857fde28bb73", "Konto wyłączone.", ContextType.UserMessage);
    private static final String IncorrectPasswordErrorText = Dictionary.getInstance().translate("735fe09f-b4fa-437c-815d-c9688441aa67", "Błędne hasło.", ContextType.UserMessage);
    private static final String EmptyLanguageListErrorText = Dictionary.getInstance().translate("699c2449-a428-4cea-941c-b0c45a4abaa5", "Pusta lista języków.", ContextType.UserMessage);    
    private static final String ParseErrorText = Dictionary.getInstance().translate("d31b09c3-315a-4ac0-8de1-f6dad4c0e507", "Błąd podczas przetwarzania danych.", ContextType.UserMessage);
    private static final String OtherErrorText = Dictionary.getInstance().translate("edb36e81-7ae4-4ed7-b357-1436bc068040", "Inny błąd.", ContextType.UserMessage);
            
    //#endregion
}
