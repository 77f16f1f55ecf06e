/*
 * Runs scripts stored as repository queries in an embedded JavaScript engine. Each instance keeps
 * one JSContext and one exception handler across calls. Before every run, the "mobileTouch" global
 * is rebound to a JSMobileTouch over the current context elements. The script text is then fetched
 * by the identity's id, and its placeholders are replaced with escaped field values from those
 * elements. executeOperation reports success by whether the handler recorded a script error.
 * executeOperationWithResult instead reads a status and an optional message from the array the
 * script evaluates to.
 */
package mobile.touch.repository.javascript;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.repository.DbEntityOperationRepository;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.service.javascript.JSMobileTouch;

import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.repository.RepositoryQueryParameter;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSValue;

public class JSEntityOperationRepository extends DbEntityOperationRepository
{
    /**
     * Global name under which scripts reach the JSMobileTouch bridge.
     */
    private static final String MOBILE_TOUCH_PROPERTY = "mobileTouch";
    
    /**
     * Reused for every call, so top-level variables a script defines remain visible to later
     * scripts on this instance.
     */
    private final JSContext _jsContext;
    
    /**
     * Records the most recent script error; executeOperation reads and clears its field.
     */
    private final JSExceptionHandler _exceptionHandler = new JSExceptionHandler();
    
    /**
     * Messages are translated once when the class loads; the second argument is the fallback text.
     */
    private static final String ERROR_EMPTY_VALUE = Dictionary.getInstance().translate("654fab2f-cdd6-486b-88b8-0d3d42acf5dc", "Błąd podczas wykonywania " +
            "wtyczki walidacyjnej. Zwracana wartość jest pusta.", ContextType.UserMessage);
    private static final String ERROR_NO_RETURN_VALUE = Dictionary.getInstance().translate("3bcdb0e3-2a0f-4c63-847e-4e950c2552ea",  "Błąd podczas wykonywania " +
            "wtyczki walidacyjnej. Wtyczka walidacyjna nie zwróciła wartośći.", ContextType.UserMessage);
    private static final String ERROR_STATUS_REQUIRED = Dictionary.getInstance().translate("33c1af43-6298-4dc9-8e60-8209211605f1",  "Błąd podczas wykonywania " +
            "wtyczki walidacyjnej. Wymagany jest status.", ContextType.UserMessage);
    
    public JSEntityOperationRepository()
    {
        _jsContext = new JSContext(JSContext.class);
        // Installed before any evaluation so that every script error on this context reaches the
        // handler.
        _jsContext.setExceptionHandler(_exceptionHandler);
    }
    
    @Override
    public boolean executeOperation(@NonNull RepositoryIdentity identity, @Nullable IEntityElement... context) throws Exception
    {
        // Rebound on each call so the script sees this call's context elements, not those of an
        // earlier call.
        _jsContext.property(MOBILE_TOUCH_PROPERTY, new JSMobileTouch(_jsContext, context));
        // The stored query's text is the script, and its parameter list drives placeholder
        // substitution.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());
        
        String javaScriptCode = bindScriptParameters(repositoryQuery, context);
        
        // Cleared first so an error left over from an earlier call does not mark this run as
        // failed.
        _exceptionHandler._lastException = null;
        this._jsContext.evaluateScript(javaScriptCode);
        // Returns true unless the script raised an error. The script's value is ignored.
        return _exceptionHandler._lastException == null;
    }

    @Override
    @NonNull
    public Pair<Integer, String> executeOperationWithResult(@NonNull RepositoryIdentity identity, @Nullable IEntityElement... context) throws Exception
    {
        _jsContext.property(MOBILE_TOUCH_PROPERTY, new JSMobileTouch(_jsContext, context));
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());
        
        String javaScriptCode = bindScriptParameters(repositoryQuery, context);
        
        // The outcome here is judged only from the returned value: a script ending in [0, 'ok']
        // gives (0, "ok"), and [2] gives (2, null).
        JSValue jsValue = this._jsContext.evaluateScript(javaScriptCode);
        
        if (jsValue == null || !jsValue.isArray())
        {
            throw new LibraryException(ERROR_NO_RETURN_VALUE);
        }

        JSBaseArray<JSValue> jsArray = jsValue.toJSArray();
        if (jsArray.size() < 1)
        {
            throw new LibraryException(ERROR_EMPTY_VALUE);
        }
        
        JSValue statusVal = jsArray.get(0);
        if (statusVal == null || !statusVal.isNumber())
        {
            throw new LibraryException(ERROR_STATUS_REQUIRED);
        }
        // Numbers are truncated toward zero, so a status of 1.9 becomes 1.
        Integer status = statusVal.toNumber().intValue();

        String message = null;
        // The message is optional; a missing or non-string second item leaves it null.
        if (jsArray.size() > 1)
        {
            JSValue messageVal = jsArray.get(1);
            if (messageVal != null && messageVal.isString())
            {
                message = messageVal.toString();
            }
        }
        
        return new Pair<Integer, String>(status, message);
    }

    @NonNull
    private String bindScriptParameters(@NonNull RepositoryQuery repositoryQuery, @Nullable IEntityElement... context) throws Exception
    {
        String javaScriptCode = repositoryQuery.getQuery();
        
        // With no context elements, the script text is returned with its placeholders unchanged.
        if (context != null)
        {
            List<RepositoryQueryParameter>  parameters = repositoryQuery.getParameters();
            
            for (RepositoryQueryParameter parameter : parameters)
            {
                // The value is read from whichever context element matches the parameter's entity
                // type, following the parameter's entity mapping.
                Object value = QueryParametersCreator.getValueFromContextEntities(EntityType.getType(parameter.getEntityId()).getEntity(), parameter.getEntityMapping(), context);
                
                String strValue = getStringValue(value);
                
                // Plain text replacement of every occurrence of the placeholder, not a regular
                // expression.
                javaScriptCode = javaScriptCode.replace(parameter.getMapping(), strValue);
            }
        }
        
        return javaScriptCode;
    }
    
    @NonNull
    private String getStringValue(Object value) throws Exception
    {
        String str;
        
        // Booleans are written as 1 or 0, and null as the script keyword null. Any other value is
        // escaped as the content of a script string literal, so quotes, backslashes and line
        // breaks in it stay data inside the literal that holds the placeholder.
        if (value instanceof Boolean)
        {
            if ((Boolean) value)
            {
                str = "1";
            }
            else
            {
                str = "0";
            }
        }
        else if (value != null)
        {
            // For example, O'Neil becomes O\'Neil, and a newline becomes the two characters \n.
            str = ValueFormatter.getStringValue(value, null).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                    .replace("`", "\\`").replace("$", "\\$").replace("\n", "\\n").replace("\r", "\\r")
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        }
        else
        {
            str = "null";
        }

        return str;
    }

    /**
     * Keeps the last script error for executeOperation and also reports every error through the
     * application's ExceptionHandler.
     */
    private static final class JSExceptionHandler implements JSContext.IJSExceptionHandler
    {
        private JSException _lastException;
        
        @Override
        public void handle(JSException e)
        {
            // Stored before reporting so the flag is set even if reporting fails.
            _lastException = e;
            LibraryException libExp = new LibraryException(e.toString());
            ExceptionHandler.handleException(libExp);
        }
    }
}
