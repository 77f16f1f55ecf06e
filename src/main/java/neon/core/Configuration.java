package neon.core;

import android.os.Build;
import android.telephony.TelephonyManager;

import zallatia.common.DeviceId;
import zallatia.replication.CommunicationType;

import neon.core.service.UserPreferences;

/**
 * Konfiguracji aplikacji.
 */
public class Configuration
{
	/*
	 * Flaga określająca czy wdrożenie używa szyfrowanej bazy danych, potrzebuje to biblioteki sqlcipher.
	 */
	private static final boolean _cryptoDatabase = false;

	/**
	 * Identyfikator aplikacji.
	 */
	private static int _applicationId = 4;
	
	/**
	 * Nazwa aplikacji	 
	 */
	private static String _applicationName = "Mobile.Touch.Core";
	
	/**
	 * Identyfikator wersji aplikacji.
	 */
	private static int _applicationVersionId = 11170;
	
	/**
	 * Nazwa wersji aplikacji.
	 */
	private static String _applicationVersionName = "Wersja 1.000";
	
	/**
	 * Wersja protokołu komunikacji.
	 */
	private static String _communicationProtocolVersion = "10";

	/**
	 * Nazwa wersji kodu.
	 */
	private static String _codeVersionName;
	
	/**
	 * Limit czasu połączenia (w milisekundach).
	 */
	private static int _connectionTimeout = 1000 * 60 * 30;
	
	/**
	 * Wersja protokołu transferu danych.
	 */
	private static String _dataTransferProtocolVersion = "02";
	
	/**
	 * Adres IP serwera replikacji.
	 */
	private static final String _ipAddress = "203.0.113.6";

	/**
	 * Adres domenowy serwera replikacji.
	 */
	private static final String _domainAddress = "replication.example";

	/**
	 * Flaga określająca czy wdrożenie korzysta z zewnętrznego hosta replikacji.
	 */
	private static final boolean _externalDeployment = false;
	
	/**
	 * Nazwa bazy danych.
	 */
	private static final String _databaseName = "database.db";
		
	/**
	 * Login do komunikacji.
	 */
	private static String _login = "<LOGIN>";
	
	/**
	 * Obiekt zarządzający telefonią.
	 */
	private static TelephonyManager _telephonyManager;

	/**
	 * Hasło do komunikacji.
	 */
	private static String _password = "<PASSWORD>";

	/**
	 * Typ komunikacji z serwerem replikacji.
	 */
	private static CommunicationType _replicationCommunicationType = CommunicationType.Socket;

	/**
	 * Adres serwera replikacji.
	 */
	private static String _replicationServerAddress = _ipAddress;

	/**
	 * Port serwera replikacji.
	 */
	private static int _replicationServerPort = 50005;
	
	/**
	 * Nazwa wersji skryptu bazy danych.
	 */
	private static String _scriptVersionName = "Wersja 1.74.117";
	
	/**
	 * Pobiera identyfikator aplikacji.
	 * @return Identyfikator aplikacji.
	 */
	public static int getApplicationId()
	{
		return _applicationId;
	}

	/**
	 * Pobiera nazwę aplikacji.
	 * @return Nazwa aplikacji.
	 */
	public static String getApplicationName()
	{
		return _applicationName;
	}

	/**
	 * Identyfikator wersji aplikacji.
	 * @return Identyfikator wersji aplikacji.
	 */
	public static int getApplicationVersionId()
	{
		return _applicationVersionId;
	}

	/**
	 * Nazwa wersji aplikacji.
	 * @return Nazwa wersji aplikacji.
	 */
	public static String getApplicationVersionName()
	{
		return _applicationVersionName;
	}

	/**
	 * Nazwa wersji kodu skryptu.
	 * @return Nazwa wersji kodu skryptu.
	 */
	public static String getCodeVersionName()
	{
		return _codeVersionName;
	}

	/**
	 * Pobiera wersję protokołu komunikacji.
	 * 
	 * @return Wersja protokołu komunikacji.
	 */
	public static String getCommunicationProtocolVersion()
	{
		return _communicationProtocolVersion ;
	}
	
	/**
	 * Pobiera limit czasu połączenia.
	 * 
	 * @return Limit czasu połączenia.
	 */
	public static int getConnectionTimeout()
	{
		return _connectionTimeout;
	}

	/**
	 * Pobiera wersję protokołu transferu.
	 * 
	 * @return Wersję protokołu transferu.
	 */
	public static String getDataTransferProtocolVersion()
	{
		return _dataTransferProtocolVersion;
	}
	
	/**
	 * Pobiera nazwę bazy danych.
	 * 
	 * @return Nazwa bazy danych.
	 */
	public static String getDatabaseName()
	{
		return _databaseName;
	}

	/**
	 * Pobiera identyfikator urządzenia.
	 * 
	 * @return Identyfikator urządzenia.
	 */
	public static String getDeviceId()
	{
		final UserPreferences userPreferences = UserPreferences.getInstance();
		final DeviceId deviceId = new DeviceId(_telephonyManager, userPreferences);
		final String deviceIdAsString = deviceId.getDeviceId();

		return deviceIdAsString;
	}
	
	/**
	 * Pobiera login do komunikacji.
	 * 
	 * @return Login do komunikacji.
	 */
	public static String getLogin()
	{
		return _login;
	}
	
	/**
	 * Pobranie informacji o zainstalowanym systemie operacyjnym.
	 */
	public static String getOsNumber()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Pobiera hasło do komunikacji.
	 *
	 * @return hasło do komunikacji.
	 */
	public static String getPassword()
	{
		return _password;
	}

	/**
	 * Pobiera typ komunikacji z serwerem replikacji.
	 * 
	 * @return Typ komunikacji z serwerem replikacji.
	 */
	public static CommunicationType getReplicationCommunicationType()
	{
		return _replicationCommunicationType;
	}

	/**
	 * Pobiera adres serwera replikacji.
	 * 
	 * @return Adres serwera replikacji.
	 */
	public static String getReplicationServerAddress()
	{
		return _replicationServerAddress;
	}

	/**
	 * Pobiera port serwera replikacji.
	 * 
	 * @return Port serwera replikacji.
	 */
	public static int getReplicationServerPort()
	{
		return _replicationServerPort;
	}
	
	/**
	 * Nazwa wersji skryptu bazy danych.
	 * @return Nazwa wersji skryptu bazy danych.
	 */
	public static String getScriptVersionName()
	{
		return _scriptVersionName;
	}

	/**
	 * Inicjalizacja globalnych obiektów konfiguracji aplikacji.
	 * @param telephonyManager Obiekt zarządzający, dostarczający ID urządzenia.
	 * @param userInterfaceVersionName Nazwa wersji kodu.
	 */
	public static void initialize(TelephonyManager telephonyManager, String userInterfaceVersionName)
	{
		_telephonyManager = telephonyManager;
		_codeVersionName = userInterfaceVersionName;
	}
	
	/**
	 * Metoda określająca, czy baza ma być oparta na szyfrowanej bibliotece sqlcipher.
	 */
	public static boolean shouldCryptoDatabase()
	{
		return _cryptoDatabase;
	}

	/**
	 * Metoda określająca, czy replikacja ma korzystać z zewnętrznego hosta replikacyjnego.
	 */
	public static boolean isExternalDeployment()
	{
		return _externalDeployment;
	}

	/**
	 * Ustawia adres serwera replikacji na adres IP.
	 */
	public static void replicationByIp()
	{
		_replicationServerAddress = _ipAddress;
	}

	/**
	 * Ustawia adres serwera replikacji na adres domenowy.
	 */
	public static void replicationByDomain()
	{
		_replicationServerAddress = _domainAddress;
	}
}
