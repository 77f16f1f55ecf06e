/*
 * Parses an XML user-list reply into UserIdentity objects plus a localized error message. parse
 * builds a DOM and passes its first node to processTouchNode. That method either records a
 * translated server error or finds the first element child of touch and hands it to process.
 * process accepts only availableIdentities and collects every identity element below it through
 * parseUserIdentity. The _serverError flag links these steps so a server error is not overwritten
 * by the empty-list text, and callers read getErrorMessage and getServerList after parse.
 */
package neon.core.synchronize.webservice;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import neon.core.synchronize.UserIdentity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UserListParser
{        
    private final static String TouchNode = "touch";
    private final static String ErrorAttribute = "error";
            
    private final static String IdentitiesNode = "availableIdentities";
    private final static String IdentityNode = "identity";
    private final static String FirstNameAttribute = "firstName";
    private final static String LastNameAttribute = "lastName";
    private final static String FullLoginAttribute = "fullLogin";
        
    /**
     * Holds localized text only. parse never clears it, so after a call that finds users it still
     * holds whatever an earlier call stored.
     */
    private String _errorMessage;
    /**
     * Replaced only by process. Null data, a server error or an unexpected first child all keep
     * the list from an earlier call.
     */
    private List<UserIdentity> _userList;
    
    /**
     * Set by processTouchNode when touch carries an error attribute, and reset at the start of
     * each parse. It stops parse from replacing the server message with the empty-list text.
     */
    private boolean _serverError;
    
    public UserListParser() { }
    
    public String getErrorMessage()
    {
        return _errorMessage;
    }
    
    public List<UserIdentity> getServerList()
    {
        return _userList;
    }
    
    public void parse(String data)
    {
        // Example: a touch element with error="AccountLocked" sets this flag and
        // AccountLockedErrorText, and the empty-list check below then leaves that message in
        // place.
        _serverError = false;
        
        try
        {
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
                
                // The default factory is not namespace aware, so the node-name comparisons later
                // match names exactly as written, prefix included.
                Document doc = builder.parse(new InputSource(new StringReader(data)));
                                
                if (doc != null)
                {
                    // A comment or doctype before the root is the first child here. It fails the
                    // touch name check, and the list is left unchanged.
                    Node touchNode = doc.getFirstChild();
                    processTouchNode(touchNode);
                }
            }
            
            // This branch ends with the empty-list message on null input, a first element child
            // other than availableIdentities, or no identity elements.
            if (!_serverError && ((_userList == null) || (_userList.isEmpty())))
                _errorMessage = getErrorTranslation("EmptyUserList");
        }
        catch (Exception e)
        {
            // Malformed XML and other runtime failures end here. The list keeps its earlier value,
            // because process assigns it only after the loop completes.
            _errorMessage = ParseErrorText;
        }
    }
    
    /**
     * Exact, case-sensitive lookup of a code. parse itself passes EmptyUserList, and any unlisted
     * code, including an empty error attribute, gives OtherErrorText.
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
        else if (errorMessage.equals("EmptyUserList"))
            result = EmptyUserListErrorText;
        else if (errorMessage.equals("ParseError"))
            result = ParseErrorText;
        else
            result = OtherErrorText;
        
        return result;
    }
    
    /**
     * getAttribute returns empty strings for missing attributes. A bare identity element therefore
     * yields a UserIdentity built from empty strings, not null. Null comes back only for
     * non-element nodes.
     */
    private UserIdentity parseUserIdentity(Node node)
    {
        UserIdentity result = null;

        if (node instanceof Element)
        {
            Element userElement = (Element)node;

            String fullLogin = userElement.getAttribute(FullLoginAttribute);
            String firstName = userElement.getAttribute(FirstNameAttribute);
            String lastName = userElement.getAttribute(LastNameAttribute);

            // The short login keeps only the text before the first '@', while fullLogin is passed
            // along unchanged; "abc@host" gives login "abc".
            String login = stripUserLogin(fullLogin);

            result = new UserIdentity(login, fullLogin, firstName, lastName);
        }

        return result;
    }
    
    private void process(Node node)
    {
        // A first element child with any other name is ignored, so the stored list stays as it
        // was.
        if (node.getNodeName().equals(IdentitiesNode))
        {
            if (node instanceof Element)
            {
                Element identitiesElement = (Element)node;

                List<UserIdentity> result = new ArrayList<UserIdentity>();
                
                // Matches identity elements at any depth below availableIdentities, in document
                // order.
                NodeList identities = identitiesElement.getElementsByTagName(IdentityNode);
                
                int amount = identities.getLength();
                
                for (int i = 0; i < amount; i++)
                {
                    Node identity = identities.item(i);

                    UserIdentity userIdentity = parseUserIdentity(identity);

                    result.add(userIdentity);
                } 
                
                // Assigned only after every identity is built, so an exception inside the loop
                // leaves the earlier list in place.
                _userList = result;
            }                       
        }        
    }
    
    private void processTouchNode(Node touchNode)
    {
        if (touchNode.getNodeName().equals(TouchNode))
        {
            if (touchNode instanceof Element)
            {
                String error = null;
                
                Element touchElement = (Element)touchNode;
                
                // getAttribute alone would return an empty string for a missing attribute, so
                // presence is tested with hasAttribute. An empty error value still marks a server
                // error.
                if (touchElement.hasAttribute(ErrorAttribute))
                    error = touchElement.getAttribute(ErrorAttribute);
                
                if (error != null)
                {
                    _serverError = true;
                    _errorMessage = getErrorTranslation(error);
                }
                else
                {
                    // Non-element nodes before availableIdentities are skipped. An empty touch
                    // passes null to process, which ends in the parse error text.
                    Node identitiesNode = touchElement.getFirstChild();
                    while (identitiesNode != null && !(identitiesNode instanceof Element))
                        identitiesNode = identitiesNode.getNextSibling();
                    process(identitiesNode);
                }
            }
            
        }
    }
    
    /**
     * Input without '@' is returned unchanged. With several, only the text before the first is
     * kept, so "a@b@c" gives "a".
     */
    private String stripUserLogin(String login)
    {
        String result = login;

        int index = login.indexOf('@');

        if (index != -1)
            result = login.substring(0, index);

        return result;
    }
    
    //#region Translations
      
    private static final String InternalErrorErrorText = Dictionary.getInstance().translate("2243c4c6-7c90-4c69-baf0-478d51d6e8f6", "Błąd wewnętrzny.", ContextType.UserMessage);    
    /**
     * Resolved once when the class loads, so Dictionary.getInstance must be usable before this
     * parser is first touched.
     */
    private static final String UserNotFoundErrorText = Dictionary.getInstance().translate("4e2a0dfb-4ade-46ef-9cdc-354ad3f599f7", "Nie znaleziono użytkownika.", ContextType.UserMessage);
    private static final String AccountLockedErrorText = Dictionary.getInstance().translate("62f32128-6e33-4e51-9e9a-73798c6a12bc", "Konto zablokowane.", ContextType.UserMessage);
    private static final String AccountDisabledErrorText = Dictionary.getInstance().translate("e6c0081d-f40b-4f45-8122-857fde28bb73", "Konto wyłączone.", ContextType.UserMessage);
    private static final String IncorrectPasswordErrorText = Dictionary.getInstance().translate("735fe09f-b4fa-437c-815d-c9688441aa67", "Błędne hasło.", ContextType.UserMessage);
    private static final String EmptyUserListErrorText = Dictionary.getInstance().translate("6f3e14f0-ae21-4f7a-a17c-2b33a1940bce", "Pusta lista użytkowników.", ContextType.UserMessage);    
    private static final String ParseErrorText = Dictionary.getInstance().translate("d31b09c3-315a-4ac0-8de1-f6dad4c0e507", "Błąd podczas przetwarzania danych.", ContextType.UserMessage);
    private static final String OtherErrorText = Dictionary.getInstance().translate("edb36e81-7ae4-4ed7-b357-1436bc068040", "Inny błąd.", ContextType.UserMessage);
            
    //#endregion
}
