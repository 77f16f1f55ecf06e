package neon.core.service;

import android.content.SharedPreferences;

import zallatia.common.IUserPreferences;
import zallatia.common.print.PrinterType;

public class UserPreferences implements IUserPreferences
{
    private static volatile UserPreferences _instance;    
    
    /**
     * Login użytkownika.
     */
    private static final String LoginName = "login";
    
    /**
     * Adres serwera.
     */
    private static final String SynchronizationServerHostPreference = "SynchronizationServerHost";
    
    /**
     * Identyfikator języka.
     */
    private static final String SynchronizationServerLangPreference = "SynchronizationServerLang";
    
    /**
     * Unikalna nazwa serwera.
     */
    private static final String SynchronizationServerNamePreference = "SynchronizationServerName";
    
    /**
     * Hasło zdalne do systemu.
     */
    private static final String SynchronizationServerPasswordWebServicePreference = "SynchronizationServerPasswordWebService";
    
    /**
     * Port serwera.
     */
    private static final String SynchronizationServerPortPreference = "SynchronizationServerPort";
    
    /**
     * Flaga, informująca czy połączenie do serwera będzie odbywać się z 
     * uprawnieniami super użytkownika.
     */
    private static final String SynchronizationServerSuperUserPreference = "SynchronizationServerSuperUser";
    
    /**
     * Flaga, identyfikująca tryb szkoleniowy.
     */
    private static final String SynchronizationServerTrainingUserPreference = "SynchronizationServerTrainingUser";
    
    /**
     * Identyfikator systemu.
     */
    private static final String SynchronizationServerSystemIdPreference = "SynchronizationServerSystemId";
    
    /**
     * Status procesu wysyłki zmian.
     */
    private static final String UploadState = "UploadState";
    
    /**
     * Flaga informująca o wysyłaniu zmian.
     */
    private static final String UploadCommiting = "UploadCommiting";
    
    /**
     * Preferencje aplikacji.
     */
    private SharedPreferences _preferences;
        
    /** Identyfikator logu ostatniej synchronizacji. */
    private static final String LastSynchronizationLogId = "LastSynchronizationLogId";
    
    /** Identyfikator urządzenia. */
    private static final String DeviceId = "DeviceId";
       
    /** Ostatnio zalogowany użytkownik. */
    private static final String PreviousLogin = "PreviousLogin";
    
    /** Nazwa serwera ostatniego logowania. */
    private static final String PreviousSystemAddress = "PreviousSystemAddress";
    
    /** Typ połączenia do drukarki. */
    private static final String PrinterConnectionType = "PrinterConnectionType";
    
    /** Identyfikator typu drukarki. */
    private static final String PrinterTypeId = "PrinterTypeId";
    
    /** Parametry połączenia do drukarki. */
    private static final String PrinterConnectionString = "PrinterConnectionString";
    
    /** Nazwa drukarki. */
    private static final String PrinterName = "PrinterName";
    
    /** Data wygaśnięcia hasła. */
    private static final String PasswordExpirationDate = "PasswordExpirationDate";
    
    
    /** Maksymalny czas trwanie hasła. */
    private static final String MaximumPasswordAge = "MaximumPasswordAge";
    
    /**
     * Tworzy i pobiera instancję klasy.
     * 
     * @return Referencja do instancji.
     */
    public static UserPreferences getInstance()
    {
        if(_instance == null){
            synchronized(UserPreferences.class){
                if(_instance == null)
                    _instance = new UserPreferences();
            }            
        }
        
        return _instance;
    }
    
    /**
     * Tworzy instancje klasy.
     */
    private UserPreferences(){  }
    
    /**
     * Usuwa informacje o połączeniu z serwerem, login oraz identyfikator systemu.
     */
    public void clear(){
        SharedPreferences.Editor e = _preferences.edit();
        
        e.remove(LoginName);
        e.remove(SynchronizationServerNamePreference);
        e.remove(SynchronizationServerPortPreference);
        e.remove(SynchronizationServerHostPreference);
        e.remove(SynchronizationServerLangPreference);
        e.remove(SynchronizationServerSuperUserPreference);
        e.remove(SynchronizationServerTrainingUserPreference);
        e.remove(SynchronizationServerSystemIdPreference);
        e.remove(SynchronizationServerPasswordWebServicePreference);
        e.remove(PasswordExpirationDate);
        e.remove(MaximumPasswordAge);
        
        e.apply();
    }
    
    /**
     * Czyści identyfikator ostatniego logu synchronizacji.
     */
    @Override
    public void clearLastSynchronizationLogId(){
        SharedPreferences.Editor e = _preferences.edit();
        
        e.remove(LastSynchronizationLogId);
        
        e.apply();
    }
    
    /**
     * Pobiera identyfikator urządzenia.
     * 
     * @return Identyfikator
     */
    @Override
    public String getDeviceId(){
        return _preferences.getString(DeviceId, null);
    }
    
    /**
     * Pobiera identyifikator logu ostatniej synchronizacji.
     * 
     * @return Identyfikator
     */
    public Integer getLastSynchronizationLogId(){
        Integer result = null;
        int value = _preferences.getInt(LastSynchronizationLogId, 0);
        
        if(value != 0)
            result = value;        
        
        return result;
    }
    
    /**
     * Ustawia identyifikator logu ostatniej synchronizacji.
     * 
     * @param synchronizationLogId Identyfikator logur synchronizacji.
     */
    @Override
    public void setLastSynchronizationLogId(Integer synchronizationLogId){
        SharedPreferences.Editor e = _preferences.edit();
        
        e.putInt(LastSynchronizationLogId, synchronizationLogId);
        
        e.commit();
    }
    
    /**
     * Pobiera login użytkownika do aplikacji.
     * 
     * @return Login użytkownika.
     */
    public String getLogin(){
        return _preferences.getString(LoginName, "");
    }
    
    /**
     * Pobiera preferencje.
     * 
     * @return Data wygaśnięcia hasła.
     */
    public String getPasswordExpirationDate() {
        String result = _preferences.getString(PasswordExpirationDate, "");
        return result;
    }

    /**
     * Ustawia preferencje.
     * 
     * @param date Data wygaśnięcia hasła.
     */
    public void setPasswordExpirationDate(String date) {
        SharedPreferences.Editor editor = _preferences.edit();        
        editor.putString(PasswordExpirationDate, date);
        editor.apply();
    }
    
    /**
     * Pobiera preferencje.
     * 
     * @return Maksymalny okres ważności hasła
     */
    public int getPasswordMaximumAge() {
        int result = _preferences.getInt(MaximumPasswordAge, -1);
        return result;
    }
    
    /**
     * Ustawia preferencje.
     * 
     * @param passwordMaximumAge Maksymalny okres ważności hasła.
     */
    public void setPasswordMaximumAge(Integer passwordMaximumAge) {
        SharedPreferences.Editor editor = _preferences.edit();        
        editor.putInt(MaximumPasswordAge, passwordMaximumAge);
        editor.apply();
    }
    
    /**
     * Pobiera login ostatnio zalogowanego użytkownika.
     * 
     * @return Login
     */
    public String getPreviousLogin(){
        return _preferences.getString(PreviousLogin, "");
    }
    
    /**
     * Pobiera nazwę serwera, na który ostatnio logował się użytkownik.
     * 
     * @return Unikalna nazwa serwera.
     */
    public String getPreviousSystemAddress(){
        return _preferences.getString(PreviousSystemAddress, "");
    }
    
    /**
     * Pobiera informacje o połączeniu do drukarki.
     * 
     * @return Informacje o połączeniu do drukarki
     * @see PrinterConnectionType
     */
    public String getPrinterConnectionString(){
        String result;
        
        result = _preferences.getString(PrinterConnectionString, null);
        
        return result;
    }
    
    /**
     * Pobiera typ połączenia do drukarki.
     * 
     * @return Identyfikator typu połączenia do drukarki
     * @see PrinterConnectionType
     */
    public Integer getPrinterConnectionType(){
        Integer result;
        	
        result = _preferences.getInt(PrinterConnectionType, -1);        
        
        return result;        
    }
    
    /**
     * Pobiera nazwę drukarki.
     * 
     * @return Nazwa drukarki.
     */
    public String getPrinterName(){
		String result;
		
		result = _preferences.getString(PrinterName, null);
		
		return result; 
	}
    
    /**
     * Określa typ drukarki.
     * 
     * @return Identyfikator typu drukarki.
     * @see PrinterType 
     */
    public Integer getPrinterTypeId(){
        Integer result;        
        
        result = _preferences.getInt(
          	 PrinterTypeId, PrinterType.NONE.getValue());
        
        return result;
    }
    
    /**
     * Pobiera adres serwera.
     * 
     * @return Adres serwera.
     */
    public String getSynchronizationServerHost(){
    	return _preferences.getString(SynchronizationServerHostPreference, "");
    }
    
    /**
     * Pobiera identyfikator języka, aktualnego w systemie.
     * 
     * @return Identyfikator języka.
     */
    public Integer getSynchronizationServerLang(){
    	return _preferences.getInt(SynchronizationServerLangPreference, 0);
    }
    
    /**
     * Pobiera unikalną nazwę serwera.
     * 
     * @return Unikalna nazwa serwera.
     */
    public String getSynchronizationServerName(){
    	return _preferences.getString(SynchronizationServerNamePreference, "");
    }
    
    /**
     * Pobiera hasło zdalne do systemu.
     * 
     * @return Hasło zdalne do systemu.
     */
    public String getSynchronizationServerPasswordWebService(){
    	return _preferences.getString(SynchronizationServerPasswordWebServicePreference, "");
    }
    
    /**
     * Ustawia hasło zdalne do systemu.
     * 
     * @param passwordWebService Hasło zdalne do systemu.
     */
    public void setSynchronizationServerPasswordWebService(String passwordWebService)
    {
    	SharedPreferences.Editor editor= _preferences.edit();

    	editor.putString(SynchronizationServerPasswordWebServicePreference, passwordWebService);

    	editor.apply();
    }
    
    /**
     * Pobiera port serwera.
     * 
     * @return Port serwera.
     */
    public Integer getSynchronizationServerPort(){
    	return _preferences.getInt(SynchronizationServerPortPreference, 0);
    }

    /**
     * Pobiera informację czy logowanie będzie odbywać się z uprawnieniami
     * super użytkownika.
     * 
     * @return Super użytkownik.
     */
    public Boolean getSynchronizationServerSuperUser(){
    	return _preferences.getBoolean(SynchronizationServerSuperUserPreference, false);
    }
    
    /**
     * Pobiera identyfikator systemu.
     * 
     * @return Identyfikator systemu.
     */
    public Integer getSynchronizationServerSystemId(){
    	return _preferences.getInt(SynchronizationServerSystemIdPreference, 0);
    }
    
    /**
     * Ustawia identyfikator systemu.
     * 
     * @param systemId Identyfikator systemu.
     */
    public void setSynchronizationServerSystemId(Integer systemId){
    	SharedPreferences.Editor editor= _preferences.edit();

    	editor.putInt(SynchronizationServerSystemIdPreference, systemId);

    	editor.apply();
    }
    
    /**
     * Pobiera informację czy logowanie będzie odbywać się w trybie szkoleniowym.
     * 
     * @return Tryb szkoleniowy.
     */
    public Boolean getSynchronizationServerTrainingUser(){
    	return _preferences.getBoolean(SynchronizationServerTrainingUserPreference, false);
    }
    
    /**
     * Określa status wysyłki zmian.
     * 
     * @return Status wysyłki zmian.
     */
    @Override
    public int getUploadState(){
    	return _preferences.getInt(UploadState, 0);
    }
    
    /**
     * Zapisuje status wysyłki zmian.
     * 
     * @param uploadState Status wysyłki zmian.
     */
    @Override
    public void setUploadState(int uploadState){
    	SharedPreferences.Editor editor = _preferences.edit();

    	editor.putInt(UploadState, uploadState);

    	editor.commit();
    }
    
    /**
     * Inicjalizuje preferencje użytkownika.
     * 
     * @param preferences Preferencje użytkownika.
     */
    public void initialize(SharedPreferences preferences)
    {
    	_preferences = preferences;
    }
    
    /**
     * Określa czy aktualnie trwa wysyłanie zmian.
     * 
     * @return Flaga wskazująca uruchomienie wysyłki zmian.
     */
    public boolean isWhileCommitingUpload(){
    	return _preferences.getBoolean(UploadCommiting, false);
    }
    
    /**
     * Zapisuje login użytkownika do aplikacji.
     * 
     * @param login Login użytkownika do aplikacji.
     * @param isNewSuperUser Flaga zawierająca informację czy logujący nim super użytkownikiem.
     * 
     * @return Status zapisania.
     */
    public boolean saveLogin(String login, boolean isNewSuperUser){
    	boolean result;
    	
    	SharedPreferences.Editor editor = _preferences.edit();
        
    	editor.putString(LoginName, login);
    	
    	if(isNewSuperUser)
    	    editor.putBoolean(SynchronizationServerSuperUserPreference, true);
    	
    	result = editor.commit();
    	
    	return result;
    }
    
    /**
     * Zapisuje informacje o serwerze.
     * 
     * @param lang Język.
     * @param serverName Nazwa serwera.
     * @param hostName Adres serwera.
     * @param port Port serwera.
     * @param superUser Czy zalogowano z uprawnienimi super użytkownika.
     * @param trainingUser Czy tryb szkoleniowy.
     * @param systemId Identyfikator systemu.
     * @param passwordWebService Hasło webserwisu.
     * 
     * @return Status zapisania.
     */
    public boolean saveSynchronizationServer(Integer lang, String serverName, String hostName, Integer port, Boolean superUser, Boolean trainingUser, Integer systemId, String passwordWebService){
        boolean result;
        
    	SharedPreferences.Editor editor = _preferences.edit();
        
    	editor.putInt(SynchronizationServerLangPreference, lang);
        editor.putString(SynchronizationServerNamePreference, serverName);
        editor.putString(SynchronizationServerHostPreference, hostName);
        editor.putInt(SynchronizationServerPortPreference, port);        
        editor.putBoolean(SynchronizationServerSuperUserPreference, superUser);
        editor.putBoolean(SynchronizationServerTrainingUserPreference, trainingUser);
        editor.putInt(SynchronizationServerSystemIdPreference, systemId);
        editor.putString(SynchronizationServerPasswordWebServicePreference, passwordWebService);
        
        result = editor.commit();
        
        return result;
    }
    
    /**
     * Zapisuje dodatkowe ustawienia drukarki.
     * 
     * @param printerName Nazwa drukarki.     
     */
    public void setAdditionalPrinterSettings(String printerName){
    	SharedPreferences.Editor editor = _preferences.edit();
        
    	if (printerName == null || printerName.isEmpty())
    		editor.remove(PrinterName);
    	else
    		editor.putString(PrinterName, printerName);
    	
    	editor.apply();
    }
    
    /**
     * Zapisuje identyfikator urządzenia.
     * 
     * @param deviceId Identyfikator urządzenia.
     * 
     * @return Status zapisu.
     */
    @Override
    public boolean setDeviceId(String deviceId){
        SharedPreferences.Editor editor = _preferences.edit();
        
        editor.putString(DeviceId, deviceId);

        return editor.commit();
    }
    
    /**
     * Zapisuje ustawienia drukarki.
     * 
     * @param printerConnectionType Typ połączenia do drukarki.
     * @param printerTypeId Identyfikator typu połączenia do drukarki.
     * @param connectionString Informacje o połączeniu do drukarki.
     */
    public void setPrinterSettings(Integer printerConnectionType, Integer printerTypeId, String connectionString){
    	SharedPreferences.Editor editor = _preferences.edit();
        
    	if (printerConnectionType == null || printerConnectionType <= -1)
    		editor.remove(PrinterConnectionType);
    	else
    		editor.putInt(PrinterConnectionType, printerConnectionType);
    	
    	if (printerTypeId == null || printerTypeId <= PrinterType.NONE.getValue())
    		editor.remove(PrinterTypeId);
    	else
    		editor.putInt(PrinterTypeId, printerTypeId);
    	
    	if(connectionString == null || connectionString.isEmpty())
    		editor.remove(PrinterConnectionString);
    	else
            editor.putString(PrinterConnectionString, connectionString);
    	
    	editor.apply();
    }
     
    /**
     * Ustawia status wysyłki zmian.
     * 
     * @param value Status wysyłki zmian.
     */
    @Override
    public void setUploadCommiting(boolean value){
    	SharedPreferences.Editor editor= _preferences.edit();
    	
    	if(value){
    		editor.putBoolean(UploadCommiting,true);
    	}    	
    	else{
    		editor.remove(UploadCommiting);
    	}
    	
    	editor.commit();
    }

    /**
     * Zapamiętuje bieżący login i nazwę serwera jako dane ostatniego logowania.
     */
    public void updatePreviousDetails(){
    	SharedPreferences.Editor editor = _preferences.edit();
    	
    	String login = getLogin();
    	String serverName = getSynchronizationServerName();
    	
    	editor.putString(PreviousLogin, login);
        editor.putString(PreviousSystemAddress, serverName);
    	
    	editor.apply();
    }
}
