package neon.core.service;

import android.util.Base64;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.exception.ExceptionHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import neon.core.Configuration;
import neon.core.ExternalServiceAddressProvider;
import neon.core.exception.ErrorLog;
import neon.core.exception.ErrorLogRepository;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceAddressProvider
{
    private static final String PARAM_HTTP_BEGIN_SEPARATOR = "?";
    
    private static final String PARAM_HTTP_SEPARATOR = "&";
    
    /**
     * Separator pomiędzy parametrami w ścieżce. 
     */
    private static final String PARAM_SEPARATOR = "/";
    
    /**
     * Separator wartości parametru ścieżki.
     */
    private static final String PARAM_VALUE_SEPARATOR = "=";
      
    /**
     * Nazwa parametru wartości ścieżki.
     */
    private static final String PARAM_DATA = "data";
    
    /**
     * Parametr przekazywany w ścieżce - nazwa aplikacji kliencka.
     */
    private static final String PARAM_APP_NAME = "app";
      
    /**
     * Identyfikator użytkownika aplikacji.
     */
    private static final String PARAM_APP_USER_ID = "appUserId";
      
    /**
     * Identyfikator aplikacji.
     */
    private static final String PARAM_APPLICATION_ID = "applicationId";
    
    /**
     * Parametr przekazywany w ścieżce - wersja.
     */
    private static final String PARAM_APP_VERSION = "ver";
    
    
    /**
     * Parametr przekazywany w ścieżce - numer seryjny urządzenia.
     */
    private static final String PARAM_SERIAL_NUMBER = "serialNumber";
    
    /**
     * Parametr przekazywany w ścieżce - data logu błedu.
     */
    private static final String PARAM_DATE = "createDate";
    
    /**
     * Nagłówek - numer seryjny urządzenia.
     */
    private static final String PARAM_DEVICE_NUMBER = "deviceNumber";
    
    /**
     * Parametr przekazywany w ścieżce - opis błędu.
     */
    private static final String PARAM_MESSAGE = "message";
    
    /**
     * Wartość parametru DATA.
     */
    private static final String DATA_REPLICABLESYSTEMS = "replicablesystems";
    
    /**
     * Wartość parametru DATA.
     */
    private static final String DATA_CHECKSUPERUSER = "checksuperuser";
    
    /**
     * Wartość parametru DATA.
     */
    private static final String DATA_APPUSERS = "appusers";
    
    /**
     * Parametr przekazywany w ścieżce - nazwa aplikacji kliencka.
     */
    private static final String APP_NAME = "AndroidClient";
    
    /**
     * Parametr - wersja wydania aplikacji.
     */
    private static final String PARAM_RELASE_VERSION_ID = "releaseVersion";
    
    /**
     * Parametr przekazywany w ścieżce - systemId.
     */
    private static final String PARAM_SYSTEM_ID = "systemId";
    
    /**
     * Parametr - identyfikator obiektu.
     */
    private static final String PARAM_ENTITY_ID = "entityId";
    
    /**
     * Parametr - identyfikator pola obiektu.
     */
    private static final String PARAM_ENTITY_ELEMENT_ID = "entityElementId";
    
    /**
     * Parametr - identyfikator wersji aplikacji.
     */
    private static final String PARAM_VERSION_ID = "versionId";
    
    private static final String PARAM_USER_REMARKS = "userRemarks";

    /** Schemat autoryzacji. */
    private static final String AUTHORIZATION_SCHEMA = "Touch ";
    
    /** Pole Login. */
    private static final String JSON_LOGIN = "Login";
    
    /** Pole Hasło. */
    private static final String JSON_PASS = "Pass";
    
    /** Pole Nowe hasło. */
    private static final String JSON_NEW_PASS = "NewPass";
    
    private static final String PARAM_CHANGE_PASSWORD = "changePassword";
    
    /** Reguła polityki bezpieczeństwa. */
    private static final String PARAM_PASSWORD_POLICY = "getPasswordPolicy";

    /** Nagłówek, w którym przekazana jest nazwa użytkownika oraz hasło. */
    public static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Tworzy żądanie typu POST dla synchronizacji danych.
     * 
     * @param userLogin Login.
     * @param password Hasło.
     * @param version Wersja produktu.
     * @param serialNumber Numer seryjny urządzenia.
     * @param serverUrl Adres serwera.
     * 
     * @return Żądanie typu POST.
     * 
     * @throws JSONException JSONException
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    private static HttpPost buildAddress(String userLogin, String password, String version, String serialNumber, String serverUrl) throws JSONException, UnsupportedEncodingException{
        StringBuilder params = new StringBuilder(serverUrl);
       
        params.append(PARAM_DATA);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(DATA_REPLICABLESYSTEMS);
        
        params.append(PARAM_SEPARATOR);
        
        params.append(PARAM_APP_NAME);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(APP_NAME );
        
        params.append(PARAM_SEPARATOR);
        
        params.append(PARAM_APP_VERSION);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(version);
        
        params.append(PARAM_SEPARATOR);
        
        params.append(PARAM_SERIAL_NUMBER);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(serialNumber);

        HttpPost result = new HttpPost(params.toString());
        
        String authorization = createEncryptedJSON(userLogin, password, null);

        result.addHeader(HEADER_AUTHORIZATION, authorization);
        
        return result;
    }
    
    /**
     * Buduje ścieżkę do pobierania danych binarne.
     * 
     * @param entityId Identyfikator obiektu opisanego w metadanych.
     * @param entityElementId Pole obiektu, definiujące wartość.
     * @param systemId Identyfikator systemu. 
     * @param serverUrl Adres serwera.
     * 
     * @return Ścieżka.
     */
    private static String buildBinaryDataAddress(Integer entityId, Integer entityElementId, Integer systemId, String serverUrl){
        StringBuilder uri = new StringBuilder(serverUrl);
        
        uri.append(PARAM_HTTP_BEGIN_SEPARATOR);
        uri.append(PARAM_ENTITY_ID);
        uri.append(PARAM_VALUE_SEPARATOR);
        uri.append(entityId);
        
        uri.append(PARAM_HTTP_SEPARATOR);
        uri.append(PARAM_ENTITY_ELEMENT_ID);
        uri.append(PARAM_VALUE_SEPARATOR);
        uri.append(entityElementId);
        
        uri.append(PARAM_HTTP_SEPARATOR);
        uri.append(PARAM_SYSTEM_ID);
        uri.append(PARAM_VALUE_SEPARATOR);
        uri.append(systemId);
        
        String result = uri.toString();
        
        return result;
    }
    
    /**
     * Tworzy żądanie zmiany super użytkownika.
     * 
     * @param userLogin Login.
     * @param password Hasło.
     * @param systemId Identyfikator systemu.
     * @param serverUrl Adres serwera.
     * 
     * @return Żądanie typu POST.
     * 
     * @throws JSONException JSONException
     */
    private static HttpPost buildChangeSuperUserAddress(String userLogin, String password, Integer systemId, String serverUrl) throws JSONException{
        StringBuilder params = new StringBuilder(serverUrl);
        
        params.append(PARAM_DATA);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(DATA_CHECKSUPERUSER);
            
        params.append(PARAM_SEPARATOR);
        
        params.append(PARAM_SYSTEM_ID);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(systemId);

        HttpPost result = new HttpPost(params.toString());
        
        String authorization = createEncryptedJSON(userLogin, password, null);

        result.addHeader(HEADER_AUTHORIZATION, authorization);
        
        return result;
    }
    
    /**
     * Tworzy żądanie pobierania listy języków.
     * 
     * @param serverUrl Adres serwera.
     * @param applicationId Identyfikator produktu.
     * @param systemId Identyfikator systemu.
     * @param userLogin Login.
     * @param password Hasło.
     * 
     * @return Żądanie typu POST.
     * 
     * @throws JSONException JSONException
     */
    private static HttpPost buildLanguageListAddress(String serverUrl, int applicationId, int systemId, String userLogin, String password) throws JSONException {
        StringBuilder params = new StringBuilder(serverUrl);        
        
        params.append(PARAM_HTTP_BEGIN_SEPARATOR);
        params.append(PARAM_APPLICATION_ID);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(applicationId);
        
        params.append(PARAM_HTTP_SEPARATOR);
        params.append(PARAM_SYSTEM_ID);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(systemId);
        
        HttpPost result = new HttpPost(params.toString());
        
        String authorization = createEncryptedJSON(userLogin, password, null);

        result.addHeader(HEADER_AUTHORIZATION, authorization);

        return result;
    }
    
    /**
     * Buduje końcową postać loginu.
     * @param login Login.
     * @return Finalna postać loginu.
     * @throws UnsupportedEncodingException Wyjątek.
     */
    public static String buildLogin(String login) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        
        String[] strings = login.split("\\\\");
    	
        if(strings.length == 2){
    		String domainName = strings[0].toLowerCase();
    	
    		if(domainName.equalsIgnoreCase("abs"))
    			result.append(strings[1]).append("@corp.example");
    		else if(domainName.endsWith("asp"))
    			result.append(strings[1]).append("@hosted.example");
    		else
    			result.append(strings[1]);
    	}
    	else if(strings.length == 1)
    		result.append(strings[0]).append("@hosted.example");
    	else
    		result.append(login);
        
        return result.toString();
    }

    /**
     * Tworzy żądanie pobierania listy uzytkowników systemu.
     * 
     * @param userLogin Login.
     * @param password Hasło.
     * @param systemId Identyfikator syst.
     * @param serverUrl Adres serwera.
     * 
     * @return Żądanie typu POST.
     * 
     * @throws JSONException JSONException
     */
    private static HttpPost buildSuperUserAddress(String userLogin, String password, Integer systemId, String serverUrl) throws JSONException {
        StringBuilder params = new StringBuilder(serverUrl);
        
        params.append(PARAM_DATA);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(DATA_APPUSERS);
            
        params.append(PARAM_SEPARATOR);
        
        params.append(PARAM_APP_NAME);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(APP_NAME);

        params.append(PARAM_SEPARATOR);
        
        params.append(PARAM_SYSTEM_ID);
        params.append(PARAM_VALUE_SEPARATOR);
        params.append(systemId);

        HttpPost result = new HttpPost(params.toString());
        
        String authorization = createEncryptedJSON(userLogin, password, null);

        result.addHeader(HEADER_AUTHORIZATION, authorization);
        
        return result;
    }
    
    /**
     * Tworzy żądanie synchronizacji danych.
     * 
     * @param login Login.
     * @param password Hasło.
     * @param version Wersja.
     * @param serialNumber Numer seryjny.
     * @param serverUrl Adres serwera.
     * 
     * @return Żądanie typu POST.
     * 
     * @throws JSONException JSONException
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    public static HttpPost createAddress(String login, String password, String version, String serialNumber, String serverUrl) throws JSONException, UnsupportedEncodingException{
        String buildedLogin = buildLogin(login);     
        String buildedPassword = encodeText(password, buildedLogin);
    	
        return buildAddress(buildedLogin, buildedPassword, version, serialNumber, serverUrl);
    }
    
    /**
     * Buduje ścieżkę do pobierania danych binarne.
     * 
     * @param entityId Identyfikator obiektu opisanego w metadanych.
     * @param entityElementId Pole obiektu, definiujące wartość.
     * @param systemId Identyfikator systemu. 
     * @param serverUrl Adres serwera.
     * 
     * @return Ścieżka.
     */
    public static String createBinaryDataAddress(Integer entityId, Integer entityElementId, Integer systemId, String serverUrl){
 	   String result = buildBinaryDataAddress(entityId, entityElementId, systemId, serverUrl);
 	   
 	   return result;
    }
    
    /**
     * Tworzy żądanie zmiany super użytkownika.
     * 
     * @param login Lgin.
     * @param password Hasło.
     * @param systemId Idntyfikator systemu.
     * @param serverUrl Adres serwera.
     * 
     * @return Żądanie typu POST.
     * 
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     * @throws JSONException JSONException
     */
    public static HttpPost createChangeSuperUserAddress(String login, String password, Integer systemId, String serverUrl) throws UnsupportedEncodingException, JSONException{
        String buildedLogin = buildLogin(login);
        String buildedPassword = encodeText(password, buildedLogin);
    	
        return buildChangeSuperUserAddress(buildedLogin, buildedPassword, systemId, serverUrl);
    }
    
    /**
     * Tworzy nagłówek autoryzacji z danymi logowania w postaci JSON zakodowanego w Base64.
     * 
     * @param login Login.
     * @param pass Hasło.
     * @param newPass Nowe hasło.
     * 
     * @return Wartość nagłówka autoryzacji.
     * @throws JSONException JSONException
     */
    public static String createEncryptedJSON(String login, String pass, String newPass) throws JSONException{
    	JSONObject data = new JSONObject();
    	
    	data.put(JSON_LOGIN, login);
    	data.put(JSON_PASS, pass);
    	
    	if(newPass != null)
    		data.put(JSON_NEW_PASS, newPass);
    	
    	String jsonString = data.toString();
    	
    	String result = AUTHORIZATION_SCHEMA + Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);
        
        return result;
    }
    
    /**
     * Tworzy żądanie Post do przesłania logu błędów.
     * 
     * @param userLogin Login.
     * @param password Hasło.
     * @param systemId Identyfikator systemu.
     * @param serialNumber Numer seryjny.
     * 
     * @return Żądanie typu Post.
     */
    public static HttpPost createErrorLogAddress(String userLogin, String password, Integer systemId, String serialNumber){
        HttpPost result = null;
        
        ExternalServiceAddressProvider addressProvider = ExternalServiceAddressProvider.getInstance();
        String errorUrl= addressProvider.get(ExternalServiceAddressProvider.AddressType.Error);
        
        StringBuilder address = new StringBuilder(errorUrl);
        
        try{
            ErrorLogRepository repository = new ErrorLogRepository();
            ErrorLog errorLog = repository.findLastErrorLog();
            
            if(errorLog != null){
                result= new HttpPost(address.toString());
                
                String buildedLogin = buildLogin(userLogin);
                String buildedPassword= encodeText(password, buildedLogin);
                
                result.addHeader(PARAM_DEVICE_NUMBER, serialNumber);
                
                String authorization = createEncryptedJSON(buildedLogin, buildedPassword, null);

                result.addHeader(HEADER_AUTHORIZATION, authorization);
                
                HttpParams params = new BasicHttpParams();
                
                StringBuilder postParams = new StringBuilder();
                postParams.append(PARAM_APPLICATION_ID);
                postParams.append(PARAM_VALUE_SEPARATOR);
                postParams.append(Configuration.getApplicationId());                
                
                postParams.append(PARAM_HTTP_SEPARATOR);
                postParams.append(PARAM_VERSION_ID);
                postParams.append(PARAM_VALUE_SEPARATOR);
                postParams.append(Configuration.getApplicationVersionId());
                
                postParams.append(PARAM_HTTP_SEPARATOR);
                postParams.append(PARAM_APP_USER_ID);
                postParams.append(PARAM_VALUE_SEPARATOR);
                postParams.append(ApplicationContext.getInstance().getApplicationInfo().getUserId());
                
                
                postParams.append(PARAM_HTTP_SEPARATOR);
                postParams.append(PARAM_RELASE_VERSION_ID);
                postParams.append(PARAM_VALUE_SEPARATOR);
                postParams.append(Configuration.getCodeVersionName());
                
                postParams.append(PARAM_HTTP_SEPARATOR);
                Date date = errorLog.getCreateDate();
                String sqlDate = SqlDateFormatter.format(date);
                postParams.append(PARAM_DATE);
                postParams.append(PARAM_VALUE_SEPARATOR);
                
                postParams.append(sqlDate);
                
                postParams.append(PARAM_HTTP_SEPARATOR);
                postParams.append(PARAM_SYSTEM_ID);
                postParams.append(PARAM_VALUE_SEPARATOR);
                postParams.append(systemId);
                
                postParams.append(PARAM_HTTP_SEPARATOR);
                String message = errorLog.getMessage(); 
                postParams.append(PARAM_MESSAGE);
                postParams.append(PARAM_VALUE_SEPARATOR);             
                
                message= URLEncoder.encode(message, "UTF-8");                
                postParams.append(message);
                
                String userRemarks = errorLog.getUserRemarks();
                
                postParams.append(PARAM_HTTP_SEPARATOR);
                postParams.append(PARAM_USER_REMARKS);
                postParams.append(PARAM_VALUE_SEPARATOR);
                
                if(userRemarks != null){                
                    userRemarks = URLEncoder.encode(userRemarks, "UTF-8");    
                    postParams.append(userRemarks);
                }
                
                String stringParams = postParams.toString();
                
                StringEntity baseEntity = setupStringEntity(stringParams);
                
                result.setEntity(baseEntity);
                
                result.setParams(params);
            }
        }catch(Exception ex){        
            // Błąd budowania żądania jest pomijany.
            result = null;
        }
        
        return result;
    }
    
    /**
     * Tworzy żądanie pobierania listy języków.
     * 
     * @param serverUrl Adres serwera.
     * @param applicationId Identyfikator produktu.
     * @param systemId Identyfikator systemu.
     * @param userLogin Login.
     * @param userPassword Hasło.
     * 
     * @return Żądanie typu Post.
     * 
     * @throws JSONException JSONException
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    public static HttpPost createLanguageListAddress(String serverUrl, int applicationId, int systemId, String userLogin, String userPassword) throws UnsupportedEncodingException, JSONException {
        String login = buildLogin(userLogin);
        
        String buildedPassword = encodeText(userPassword, login);
    	
        return buildLanguageListAddress(serverUrl, applicationId, systemId, login, buildedPassword);
    }
    
    /**
     * Tworzy żądanie zmiany hasła lub pobrania reguły polityki bezpieczeństwa.
     * 
     * @param login Login.
     * @param password Hasło.
     * @param passwords Para {stare hasło, nowe hasło}, wykorzystywana podczas zmiany hasła. Null, gdy pobieranie reguły bezpieczeństwa.
     * 
     * @return Żądanie przetwarzające zmianę hasła.
     * 
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     * @throws JSONException JSONException
     */
    public static HttpPost createPasswordAddress(String login, String password, Object passwords) throws UnsupportedEncodingException,
	    JSONException {
	    String serviceUrl = ExternalServiceAddressProvider.getInstance().get(
		    ExternalServiceAddressProvider.AddressType.Password);

	    HttpPost result = new HttpPost("" + serviceUrl);
	
	    String buildedLogin = buildLogin(login);
	    
	    StringBuilder postParams = new StringBuilder();
	    String buildedOldPassword;
	    String buildedPassword = null;
	
	    if (passwords != null) {
		    @SuppressWarnings("unchecked")
		    Pair<String, String> par = (Pair<String, String>) passwords;
		
		    buildedOldPassword = encodeText(par.first, buildedLogin);
		    buildedPassword = encodeText(par.second, buildedLogin);
		
		    postParams.append(PARAM_CHANGE_PASSWORD);
		    postParams.append(PARAM_VALUE_SEPARATOR);
		    postParams.append(true);
	    }
	    else {
		    buildedOldPassword = encodeText(password, buildedLogin);
		    postParams.append(PARAM_PASSWORD_POLICY);
		    postParams.append(PARAM_VALUE_SEPARATOR);
		    postParams.append(true);
	    }
	
	    String authorization = createEncryptedJSON(buildedLogin, buildedOldPassword, buildedPassword);
	
	    result.addHeader(HEADER_AUTHORIZATION, authorization);
	
	    HttpParams params = new BasicHttpParams();
	
	    String stringParams = postParams.toString();
	
	    StringEntity baseEntity = setupStringEntity(stringParams);
	
	    result.setEntity(baseEntity);
	
	    result.setParams(params);
	
	    return result;
    }

    /**
     * Tworzy żądanie pobierania listy uzytkowników systemu.
     * 
     * @param userLogin Login.
     * @param userPassword Hasło.
     * @param systemId Identyfikator systemu.
     * @param serverUrl Adres serwera.
     * 
     * @return Żądanie typu Post.
     * 
     * @throws JSONException JSONException
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
    public static HttpPost createSuperUserAddress(String userLogin, String userPassword, Integer systemId, String serverUrl) throws UnsupportedEncodingException, JSONException {
        String login = buildLogin(userLogin);
        
        String buildedPassword = encodeText(userPassword, login);
        
        return buildSuperUserAddress(login, buildedPassword, systemId, serverUrl);
    }
    
    /**
     * Szyfruje tekst.
     * 
     * @param plainText Tekst źródłowy.
     * @param salt Tekst, z którego wyznaczany jest wektor inicjujący.
     * 
     * @return Tekst zaszyfrowany.
     */
    public static String encodeText(String plainText, String salt)
    {
    	String result = "";
    	
    	try{
    		CryptLib cryptLib = new CryptLib();
    		
    		String sesionGUID = "<PASSWORD_SALT>";
    		
    		String key = CryptLib.SHA256(sesionGUID, 32);
    	    String iv = CryptLib.SHA256(salt, 16);
    		
    	    result = cryptLib.encrypt(plainText, key, iv);
    	}
    	catch(Exception e){
    		ExceptionHandler.handleException(e);
    	}
    	
    	return result;
    }
    
    /**
     * Tworzy treść żądania w postaci formularza.
     * 
     * @param entityBaseParamsString Parametry formularza.
     * 
     * @return Treść żądania.
     */
    private static StringEntity setupStringEntity(String entityBaseParamsString){
        StringEntity result= null;
        
        try {
      	   result = new StringEntity(entityBaseParamsString, "UTF-8");
      	   
      	   result.setContentType("application/x-www-form-urlencoded");
        } 
        catch (UnsupportedEncodingException e) {        	
            ExceptionHandler.handleException(e);
        }
        
        return result;
     }
}
