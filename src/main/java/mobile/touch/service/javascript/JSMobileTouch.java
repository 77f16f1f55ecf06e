/*
 * Exposes database and repository access to JavaScript running in a JavaScriptCore context. Three
 * methods run raw SQL through the shared connector from DataBaseManager: one discards the result,
 * one returns a single value, and one returns every row as a JSON object. A fourth method pulls
 * data for a repository query, first mapping parameters supplied by the script onto entity data.
 * Both row-returning paths share one converter that lower-cases the first letter of each column
 * name to form JSON keys and return the array as a JSON string. Any exception is rethrown into the
 * script as a JSException, and the Java method then returns null.
 */
package mobile.touch.service.javascript;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.repository.RequestContext;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.IDataRepository;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.RepositoryFactory;

import neon.core.component.DataSourceProvider;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.repository.RepositoryQueryParameter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSDate;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

/**
 * JavaScript object giving scripts access to the database and to repository data.
 */
public class JSMobileTouch extends JSObject
{
    /**
     * Matches each literal @ in a query parameter mapping so it can be stripped before looking up
     * the parameter name the script used.
     */
    private static final Pattern MARKER_PATTERN = Pattern.compile("@", Pattern.LITERAL);

    public JSMobileTouch(@NonNull JSContext jsContext, @Nullable IEntityElement... context)
    {
        // Passing this class to the JSObject base lets scripts call its public methods as
        // properties of the object.
        super(jsContext, JSMobileTouch.class);
    }

    public void executeNonQuery(@NonNull String sql)
        throws JSException
    {
        try
        {
            DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery(sql);
            query.setCanBeCached(false);

            dbConnector.executeNonQuery(query);
        }
        catch (Exception exception)
        {
            // Turns any failure, from the connection or the SQL, into a JavaScript exception
            // raised in the calling script, with the Java exception's text as its message.
            this.getContext().throwJSException(new JSException(this.getContext(), exception.toString()));
        }
    }

    @Nullable
    public String executeRows(@NonNull String sql)
        throws JSException
    {
        // Stays null when an exception is raised below.
        String result = null;

        try
        {
            DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery(sql);
            query.setCanBeCached(false);

            DataTable dataTable = dbConnector.executeDataTable(query);

            // Each row becomes one JSON object, so a column CustomerId appears under the key
            // customerId.
            JSONArray jsonArray = this.dataTableToJSONArray(new JSONArray(), dataTable);
            result = this.toJSONString(jsonArray);
        }
        catch (Exception exception)
        {
            this.getContext().throwJSException(new JSException(this.getContext(), exception.toString()));
        }

        return result;
    }

    @Nullable
    public Object executeScalar(@NonNull String sql)
        throws JSException
    {
        Object result = null;

        try
        {
            DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery(sql);
            query.setCanBeCached(false);

            // Whatever object the connector yields is handed back to the script unconverted.
            result  = dbConnector.executeScalar(query);
        }
        catch (Exception exception)
        {
            this.getContext().throwJSException(new JSException(this.getContext(), exception.toString()));
        }

        return result;
    }

    @Nullable
    public String getDataFromRepository(
        int repositoryQueryId,
        @Nullable Map<String, JSValue> parameters)
        throws JSException
    {
        String result = null;

        try
        {
            // The query id alone drives the request: the request context carries 0 and null, and
            // the repository is resolved from the repository id the request info derives.
            ClientRequestInfo clientRequestInfo = new ClientRequestInfo(repositoryQueryId, new RequestContext(0, null));
            RepositoryIdentity repositoryIdentity = new RepositoryIdentity(clientRequestInfo.getRepositoryId());
            IDataRepository dataRepository = RepositoryFactory.getInstance().getDataRepository(repositoryIdentity);

            // When no repository exists for that identity, the method returns null without raising
            // an exception.
            if(dataRepository != null)
            {
                RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(repositoryQueryId);

                EntityData entityData = new EntityData();

                // Without a parameter map, the entity data stays empty and the repository is
                // queried with no values set.
                if(parameters != null)
                {
                    List<RepositoryQueryParameter> queryParameters = repositoryQuery.getParameters();

                    for(RepositoryQueryParameter queryParameter : queryParameters)
                    {
                        String parameterName = queryParameter.getMapping();

                        if((parameterName == null) || (parameterName.isEmpty()))
                        {
                            continue;
                        }

                        // A mapping of @CustomerId becomes CustomerId, which is the key looked up
                        // in the script's parameter object.
                        parameterName = MARKER_PATTERN.matcher(parameterName).replaceAll(Matcher.quoteReplacement(""));

                        Entity entity = EntityType.getType(queryParameter.getEntityId()).getEntity();
                        String name = queryParameter.getEntityMapping();
                        // Parameters the script did not supply are left unset rather than set to
                        // null.
                        JSValue value = parameters.get(parameterName);

                        if(value != null)
                        {
                            Object objectValue = this.jSValueToObject(value);
                            entityData.setValue(entity, name, objectValue);
                        }
                    }
                }

                // Pulls the repository's data for this request using the collected parameter
                // values, then serialises its table the same way as the SQL path.
                IData repositoryData = DataSourceProvider.getInstance().pullData(clientRequestInfo, repositoryIdentity, entityData);
                JSONArray jsonArray = this.dataTableToJSONArray(new JSONArray(), repositoryData.getData());
                result = this.toJSONString(jsonArray);
            }
        }
        catch (Exception exception)
        {
            this.getContext().throwJSException(new JSException(this.getContext(), exception.toString()));
        }

        return result;
    }

    private JSONArray dataTableToJSONArray(@NonNull JSONArray jsonArray, @NonNull DataTable dataTable)
        throws JSONException
    {
        DataRowCollection rowCollection = dataTable.getRows();
        DataColumnCollection columnCollection = dataTable.getColumns();

        // One builder is reused for every column key and cleared with setLength, so no new builder
        // is allocated per cell.
        StringBuilder stringBuilder = new StringBuilder(256);

        for(DataRow row : rowCollection)
        {
            JSONObject jsonObject = new JSONObject();

            for(DataColumn column : columnCollection)
            {
                stringBuilder.setLength(0);
                // Only the first character is lower-cased and the rest is kept, so OrderDate gives
                // orderDate; this needs a column name of at least one character.
                stringBuilder.append(column.getName().substring(0, 1).toLowerCase());
                stringBuilder.append(column.getName().substring(1));

                jsonObject.put(stringBuilder.toString(), row.getValueAsObject(column));
            }

            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    private Object jSValueToObject(JSValue value)
    {
        Object result;

        // Numbers go through the decimal text of their Double, so 2.5 becomes BigDecimal 2.5 and 3
        // becomes 3.0, because Double.toString of 3.0 is "3.0".
        if(value.isNumber())
        {
            result = new BigDecimal(value.toNumber().toString());
        }
        else if(value.isBoolean())
        {
            result = value.toBoolean();
        }
        else if (value.isDate())
        {
            // A date is turned back into epoch milliseconds by parsing its JavaScript string form,
            // then wrapped in the application's Date type.
            JSObject jsDate = value.toObject();
            Long longVal = JSDate.parse(this.getContext(), jsDate.toString());
            result = new Date(longVal);
        }
        else
        {
            // Every other kind of value is passed on as its string form.
            result = value.toString();
        }

        return result;
    }

    private String toJSONString(JSONArray jsonArray)
    {
        return jsonArray.toString();
    }
}
