/*
 * Runs one web-service request off the UI thread and reports the outcome to an
 * OnWebServiceResponse listener. The request is chosen by the first TaskType passed to execute.
 * doInBackground reads the login and password from the application info and picks a POST builder
 * for that type. It hands the request to getDataFromServer, which executes it, reads the body as
 * one string through getResponse and passes it to the matching parser. Parsers fill the result
 * fields and _errorMessage, and most types count as successful when _errorMessage stays null.
 * onPostExecute then calls onOk or onError, after which the getters expose the parsed data.
 */
package neon.core.synchronize;

import android.os.AsyncTask;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.BooleanTools;
import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import neon.core.Configuration;
import neon.core.component.ContainerWindowManager;
import neon.core.service.HttpClientCreator;
import neon.core.service.UserPreferences;
import neon.core.service.WebserviceAddressProvider;
import neon.core.synchronize.webservice.ChangeSuperUserParser;
import neon.core.synchronize.webservice.DatabaseListParser;
import neon.core.synchronize.webservice.LanguageListParser;
import neon.core.synchronize.webservice.UserListParser;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Takes TaskType parameters, reports no progress and yields a Boolean success flag for
 * onPostExecute.
 */
public class NetworkTask extends AsyncTask<NetworkTask.TaskType, Void, Boolean>
{
	//region Nested Types
	public enum TaskType
	{
		DatabaseList,
		UsersList,
		ChangeSuperUser,
		LanguageChange,
		ErrorSend,
		/**
		 * PasswordChange and PasswordPolicy share one request builder and one parser; they differ
		 * only in how getDataFromServer judges success.
		 */
		PasswordChange,
		PasswordPolicy,
	}
	//endregion

	//region Constants
	private static final String SERVER_URL = "https://sync-init.example/touchdata/";
	private static final String LANGUAGE_SERVER_URL = "https://dictionary.example/ApplicationDictionaryHandler.ashx";

	/**
	 * XML element names read by parsePassword, each compared with the name of a closing tag.
	 */
	private static final String ExceptionInfoNode = "ExceptionInfo";
	private static final String ExceptionCodeNode = "ExceptionCode";
	private static final String PasswordExpirationDateNode = "PasswordExpirationDate";
	private static final String MaximumPasswordAgeNode = "MaximumPasswordAge";
	private static final String IsPasswordChangedNode = "IsPasswordChanged";

	/**
	 * Sent only with the language-list request.
	 */
	private static final int ApplicationPlatformId = 4;

	/**
	 * Values of the ExceptionCode element that setupPasswordErrorMessages turns into translated
	 * messages.
	 */
	private static final int PasswordOrLoginInvalidErrorCode = 1;
	private static final int PasswordExpiredErrorCode = 2;
	private static final int UnknownErrorCode = 3;
	private static final int InvalidPasswordErrorCode = 4;
	private static final int BlockedAccountErrorCode = 5;

	/**
	 * Resolved once, when the class is loaded, through the shared Dictionary, so the dictionary
	 * must be usable before NetworkTask is first touched.
	 */
	private static final String BlockedAccountTranslation = Dictionary.getInstance().translate("62f32128-6e33-4e51-9e9a-73798c6a12bc", "Konto zablokowane.", ContextType.UserMessage);
	private static final String InvalidPasswordTranslation = Dictionary.getInstance().translate("803f8507-e6d6-4e0e-a1cb-7bf5f74e7e33", "Nie można zaktualizować hasła. Podana wartość nowego hasła nie spełnia wymagań domeny dotyczących długości, złożoności lub historii hasła.", ContextType.UserMessage);
	private static final String PasswordExpiredTranslation = Dictionary.getInstance().translate("ca456b0b-3f40-4bc1-af94-56213a1cf46a", "Twoje hasło wygasło.", ContextType.UserMessage);
	private static final String PasswordOrLoginInvalidTranslation = Dictionary.getInstance().translate("f3e75c5c-7826-46a3-88e1-e5b863d9d31d", "Nazwa użytkownika lub hasło nie jest poprawne. Spróbuj ponownie.", ContextType.UserMessage);
	private static final String UnknownErrorTranslation = Dictionary.getInstance().translate("b476501e-6420-46ec-9d29-2421f14ce445", "Nieznany błąd.", ContextType.UserMessage);

	/**
	 * Stored as the password expiration date in place of any value listed in ImmortalPasswords.
	 */
	protected static final String FirstJanuaryTwoThousandFiftyYear = "2050-01-01 00:00:00";
	/**
	 * Expiration dates that parsePassword swaps for FirstJanuaryTwoThousandFiftyYear before saving
	 * them to UserPreferences.
	 */
	protected static final List<String> ImmortalPasswords = Arrays.asList( "1899-12-30 00:00:00", "1970-01-01 00:00:00");
	//endregion

	//region Fields
	private OnWebServiceResponse _responseListener;

	/**
	 * Device id read once at construction and sent with the database-list and error-log requests.
	 */
	private final String _serialNumber;
	private TaskType _taskType;
	/**
	 * Set by the list and password parsers or by the catch in getDataFromServer; null means no
	 * error, which is how most task types judge success.
	 */
	private String _errorMessage;
	/**
	 * Only parsePassword assigns this, so other task types pass null to onError.
	 */
	private Integer _errorCode;
	/**
	 * Forwarded to DatabaseListParser.parse; nothing else reads it.
	 */
	private boolean _isTestUser;
	/**
	 * Filled only by a ChangeSuperUser request.
	 */
	private boolean _changeSuperUser;
	/**
	 * Optional constructor argument handed to the password request builder; other task types
	 * ignore it.
	 */
	private Object _extraParam;
	//endregion

	//region Properties
	private List<UserIdentity> _usersList;
	private List<Pair<Integer, String>> _languageList;
	private List<SynchronizationServerInfo> _serversInfo;

	/**
	 * Message used whenever executing, reading or parsing throws inside getDataFromServer.
	 */
	private String WebserviceErrorText = Dictionary.getInstance().translate("19daec71-0ab2-4214-9b39-f0cb02aaaeb5", "Błąd podczas łączenia z serwerem", ContextType.UserMessage);

	//endregion

	//region Constructors
	public NetworkTask(OnWebServiceResponse listener, Boolean isTestingUser)
	{
		this._serialNumber = Configuration.getDeviceId();
		this._responseListener = listener;
		this._isTestUser = isTestingUser;
	}

	public NetworkTask(OnWebServiceResponse listener, Boolean isTestingUser, Object extraParam)
	{
		this(listener, isTestingUser);
		this._extraParam = extraParam;
	}
	//endregion

	//region Methods
	public List<Pair<Integer, String>> getLanguageList()
	{
		// Null until a LanguageChange request has parsed, so read it after onOk.
		return _languageList;
	}

	public List<SynchronizationServerInfo> getServersInfo() {
		return _serversInfo;
	}

	public void setServersInfo(List<SynchronizationServerInfo> serversInfo) {
		this._serversInfo = serversInfo;
	}

	public List<UserIdentity> getUsersList()
	{
		return _usersList;
	}

	public void setUsersList(List<UserIdentity> usersList)
	{
		this._usersList = usersList;
	}

	public boolean isChangeSuperUser()
	{
		return _changeSuperUser;
	}

	@Override
	protected Boolean doInBackground(TaskType... params)
	{
		// Only the first task type is used, and this line sits outside the try block, so calling
		// with no arguments throws here uncaught.
		_taskType = params[0];
		Boolean isOk = false;
		try
		{
			// Without application info nothing is sent and the listener gets onError with a null
			// message.
			ApplicationInfo info = ApplicationContext.getInstance().getApplicationInfo();
			if(info != null)
			{
				String login = info.getLogin();
				String pass = info.getPassword();
				// The version string is the code divided by 10 with a dot inserted after the first
				// character, e.g. 1234 -> 123 -> "1.23"; a quotient below 10 such as 5 gives "5.".
				int versionCode = Configuration.getApplicationVersionId();
				StringBuilder sb = new StringBuilder();
				sb.append(versionCode / 10);
				sb.insert(1, '.');

				String version = sb.toString();

				HttpPost httpPost = null;
				ISynchronizationManager serverManager = ContainerWindowManager.getInstance().getSynchManager();
				// The selected server is read for every type, though DatabaseList and the password
				// tasks never use it; if it is null, the types that need its id throw and the
				// catch below leaves the result false.
				SynchronizationServerInfo selectedServer = serverManager.getSelectedServer();

				switch (_taskType)
				{
					case DatabaseList:
						httpPost = WebserviceAddressProvider.createAddress(login, pass, version, _serialNumber, SERVER_URL);
						break;
					case UsersList:
						httpPost = WebserviceAddressProvider.createSuperUserAddress(login, pass, selectedServer.getId(), SERVER_URL);
						break;
					case ChangeSuperUser:
						httpPost = WebserviceAddressProvider.createChangeSuperUserAddress(login, pass, selectedServer.getId(), SERVER_URL);
						break;
					case LanguageChange:
						httpPost = WebserviceAddressProvider.createLanguageListAddress(LANGUAGE_SERVER_URL, ApplicationPlatformId, selectedServer.getId(), login, pass);
						break;
					case ErrorSend:
						httpPost = WebserviceAddressProvider.createErrorLogAddress(login, pass, selectedServer.getId(), _serialNumber);
						break;
					case PasswordPolicy:
					case PasswordChange:
						httpPost = WebserviceAddressProvider.createPasswordAddress(login, pass, _extraParam);
						break;
					default:
						break;
				}

				// httpPost stays null only for a type no case matches, and then false is returned.
				if(httpPost != null)
					isOk = getDataFromServer(httpPost);
			}
		}
		catch (Exception ex)
		{
			// An exception here leaves isOk false and _errorMessage untouched, so onError may
			// receive null.
			ExceptionHandler.handleException(ex);
		}
		return isOk;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		try
		{
			// result is never null, because doInBackground always returns a boxed boolean.
			if(result)
				_responseListener.onOk();
			else
				_responseListener.onError(_errorMessage, _errorCode);
		}
		catch (Exception ex)
		{
			// Exceptions thrown by the listener stop here and are not rethrown.
			ExceptionHandler.handleException(ex);
		}
	}

	private Boolean getDataFromServer(HttpPost post)
	{
		Boolean result = false;
		if (post != null)
		{
			try
			{
				// A new client is created for each request.
				HttpClient client = HttpClientCreator.getNewHttpClient();
				HttpResponse httpResponse = client.execute(post);

				// The whole body is read into one string before any parser runs, so parsers never
				// see the stream.
				String response = getResponse(httpResponse);
				switch (_taskType)
				{
					case DatabaseList:
						parseDatabaseList(response);
						// These parsers set _errorMessage themselves, and success means they left
						// it null.
						result = _errorMessage == null;
						break;
					case UsersList:
						parseUserList(response);
						result = _errorMessage == null;
						break;
					case ChangeSuperUser:
						// This parser sets no message, so ChangeSuperUser succeeds whenever
						// parsing does not throw.
						parseChangeSuperUser(response);
						result = _errorMessage == null;
						break;
					case LanguageChange:
						parseLanguageList(response);
						result = _errorMessage == null;
						break;
					case ErrorSend:
						// Success is a plain substring check on the raw text, and a failed reply
						// leaves _errorMessage null.
						result = response.contains("isSuccess=\"1\"");
						break;
					case PasswordPolicy:
					{
						parsePassword(response);
						result = _errorMessage == null;
						break;
					}
					case PasswordChange:
					{
						Boolean isPasswordChanged = parsePassword(response);
						// A reply without a usable IsPasswordChanged value yields null, which
						// counts as failure even when no error was reported.
						result = (_errorMessage == null) && Boolean.TRUE.equals(isPasswordChanged);
						break;
					}
					default:
						break;
				}
			}
			catch (Exception e)
			{
				// Any failure in executing, reading or parsing replaces the message with the
				// generic connection text and leaves result false; this includes a non-numeric
				// value in a password reply.
				_errorMessage = WebserviceErrorText;
				Logger.logMessage(Logger.LogType.Error, _errorMessage);
			}
		}

		return result;
	}

	private String getResponse(HttpResponse response)
		throws IOException
	{
		String result = "";

		// A response without an entity gives an empty string.
		HttpEntity httpEntity = response.getEntity();
		if (httpEntity != null)
		{
			// utf-8 is used unless the entity's content type names a charset.
			String encoding = "utf-8";
			String contentCharset = EntityUtils.getContentCharSet(httpEntity);
			if (contentCharset != null)
				encoding = contentCharset;
			StringBuilder stringBuilder = new StringBuilder();

			InputStream contentStream = httpEntity.getContent();
			try
			{
				InputStreamReader reader = new InputStreamReader(contentStream, encoding);
				BufferedReader buffer = new BufferedReader(reader);

				// readLine drops line breaks, so lines are joined with nothing between them, e.g.
				// "a\nb" becomes "ab".
				while (true)
				{
					String cur = buffer.readLine();
					if (cur == null)
						break;
					stringBuilder.append(cur);
				}

				buffer.close();
			}
			finally
			{
				// The stream is closed even when decoding or reading throws.
				contentStream.close();
			}

			result = stringBuilder.toString();
		}

		return result;
	}

	private void parseChangeSuperUser(String response)
	{
		ChangeSuperUserParser parser = new ChangeSuperUserParser();
		parser.parse(response);
		// Only the parser's value is kept; no error message is taken from it.
		this._changeSuperUser = parser.getValue();
	}

	private void parseDatabaseList(String response)
	{
		DatabaseListParser parser = new DatabaseListParser();
		parser.parse(response, _isTestUser);
		_serversInfo = parser.getServerList();
		_errorMessage = parser.getErrorMessage();
	}

	private void parseLanguageList(String response)
	{
		LanguageListParser parser = new LanguageListParser();
		parser.parse(response);
		_languageList = parser.getLanguageList();
		_errorMessage = parser.getErrorMessage();
	}

	private Boolean parsePassword(String response)
		throws XmlPullParserException, IOException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();

		// The first character of the response is dropped before parsing; an empty response throws
		// here, and getDataFromServer then reports the connection error.
		String s = response.substring(1);
		StringReader in = new StringReader(s);
		parser.setInput(in);

		int event = parser.getEventType();

		Integer maximumPasswordAge = null;
		String passwordExpirationDate = null;
		Boolean isPasswordChanged = null;
		String text = null;
		Integer errorCode = null;
		
		// text holds the latest TEXT event since the last START_TAG and is applied when the next
		// END_TAG is reached.
		while (event != XmlPullParser.END_DOCUMENT)
		{
			// getName is read on every event but used only on END_TAG, where it is the closing
			// element's name.
			String name = parser.getName();
			switch (event)
			{
				case XmlPullParser.START_TAG:
					text = null;
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					// An end tag with no text, or whose text is exactly two spaces, is ignored.
					if (text == null || text.equals("  "))
						break;
					// Elements with other names are ignored, and a non-numeric value in either
					// numeric element throws NumberFormatException.
					if (name.equals(MaximumPasswordAgeNode))
						maximumPasswordAge = Integer.valueOf(text);
					else if (name.equals(ExceptionInfoNode))
						_errorMessage = text;
					else if (name.equals(ExceptionCodeNode))
						errorCode = Integer.valueOf(text);
					else if (name.equals(PasswordExpirationDateNode))
						passwordExpirationDate = ImmortalPasswords.contains(text) ? FirstJanuaryTwoThousandFiftyYear : text;
					else if (name.equals(IsPasswordChangedNode))
						isPasswordChanged = BooleanTools.getBooleanValue(text);
					break;
			}

			event = parser.next();
		}

		// An ExceptionCode replaces any ExceptionInfo text with a translated message, e.g. code 4
		// gives InvalidPasswordTranslation.
		this._errorCode = errorCode;
		if (errorCode != null)
			setupPasswordErrorMessages(errorCode);
		
		// Preferences are updated from whatever values the reply held, even when it also carried
		// an error.
		UserPreferences instance = UserPreferences.getInstance();
		if (passwordExpirationDate != null)
			instance.setPasswordExpirationDate(passwordExpirationDate);

		if (maximumPasswordAge != null)
			instance.setPasswordMaximumAge(maximumPasswordAge);

		// Null when the reply had no IsPasswordChanged element with text.
		return isPasswordChanged;
	}

	private void parseUserList(String response)
	{
		UserListParser parser = new UserListParser();
		parser.parse(response);
		// The parsed users replace any list set earlier through setUsersList.
		_usersList = parser.getServerList();
		_errorMessage = parser.getErrorMessage();
	}

	private void setupPasswordErrorMessages(Integer errorCode) {
		// A null code leaves _errorMessage as it was.
		if (errorCode != null)
			switch (errorCode) {
				case PasswordOrLoginInvalidErrorCode:
					_errorMessage = PasswordOrLoginInvalidTranslation;
					break;
				case PasswordExpiredErrorCode:
					_errorMessage = PasswordExpiredTranslation;
					break;
				case BlockedAccountErrorCode:
					_errorMessage = BlockedAccountTranslation;
					break;
				case InvalidPasswordErrorCode:
					_errorMessage = InvalidPasswordTranslation;
					break;
				case UnknownErrorCode:
				// UnknownErrorCode and any unlisted code, e.g. 9, share the fallback text.
				default:
					_errorMessage = UnknownErrorTranslation;
					break;
			}
	}
	//endregion
}
