package mobile.touch.service.printing;

import android.content.Context;
import android.util.Log;

import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.print.IPrintSupport;
import zallatia.common.print.IPrinter;
import zallatia.common.print.PrinterStatus;
import zallatia.controls.DisplayMeasure;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.print.PrintContainer;

import neon.core.component.ContainerWindowManager;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.rules.RulesChecker;
import neon.core.service.UserPreferences;

/**
 * Process-wide singleton holding the state of one print job at a time: the selected printer, the
 * loaded print container, the context data and weak references to the hosting activity and window.
 * clear() resets all of it and switches print mode off in DisplayMeasure.
 */
public class PrintManager
{
    /** Id kontenera bazowego okna wyboru wydruku.*/
    private static final int PRINT_CHOOSE_DIALOG_CONTAINER_BASE_ID = 1166;
    
    /** Id-ki sposobu realizacji wydruku/dokumentu typy: 1 - wydruk (typ wydruku), 2 - mail (typ email), 3 - plik. */
    public static final int REALIZATION_METHOD_PRINT_ID = 1, REALIZATION_METHOD_EMAIL_ID = 2, REALIZATION_METHOD_FILE_ID = 3;   
    
   
    
    /** Instancja klasy PrintManager. */
    private static volatile PrintManager _instance = null;
    
    /** Reguły sprawdzające. */
    private RulesChecker _rulesChecker;  
    
    /** Aktualnie wybrana drukarka. */
    private IPrinter _currentPrinter;
    
    /** Kontener wydruku. */
    private IControlContainer _printContainer;
    
    /** ActivityWeakaReference. */
    private WeakReference<IActivity> _activityWeakReference;
    
    /** WindowWeakReference. */
    private WeakReference<IContainerWindow> _windowWeakReference;
    
    /** Id Kontenera wydruku. */
    private int _containerId, _uniqueContainerId, _containerBaseViewId;
    
    /** Dane z contekstu. */
    private EntityData _componentData;
    
    
    
    /** Komunikat o tym że dokument. */
    private static final String DOCUMENT_TEXT = Dictionary.getInstance().translate("dd3def26-b421-427f-b160-39b5591441bd", "Dokument", ContextType.UserMessage);
    
    /** Komunikat o tym że drukarka jest wstrzymana. */
    private static final String ERROR_PRINTER_PAUSED_TEXT = Dictionary.getInstance()
            .translate("07c294ca-1b03-4bc6-9744-344c3d500730",
                    "Drukarka jest w trybie pauzy.", 
                    ContextType.UserMessage);
    
    /** Komunikat o tym że drukarka się przegrzała. */
    private static final String ERROR_OVER_HEATED_TEXT = Dictionary.getInstance()
            .translate("f5033a32-fb27-4b1a-8419-0e2044ced07",
                    "Drukarka jest przegrzana.", 
                    ContextType.UserMessage);
    
    /** Komunikat o tym że skończył się papier. */
    private static final String ERROR_PAPER_OUT_TEXT = Dictionary.getInstance()
            .translate("6f459fc3-b14b-4e71-a609-b98e2df62f69",
                    "Brak papieru.", 
                    ContextType.UserMessage);
    
    /** Komunikat o tym że pokrywa drukarki jest otwarta. */
    private static final String ERROR_HEAD_OPEN_TEXT = Dictionary.getInstance()
            .translate("2a8218ef-cb51-4c17-881f-a3cd1fe1e5e3",
                    "Pokrywa drukarki jest otwarta.", 
                    ContextType.UserMessage);
    
    /** Komunikat o wystąpieniu innego błędu. */
    private static final String ERROR_ANOTHER_ERROR_TEXT = Dictionary.getInstance()
            .translate("8a28faf5-f3e0-40ff-bd9e-bcf34ffff707",
                    "Inny błąd.", 
                    ContextType.UserMessage);
    
    
    
    /** Konstruktor. */
    private PrintManager()
    {
        
    }
    
    
    
    /** Metoda pobierająca instancje klasy PrintManager. 
     * @return Instancja klasy PrintManager. */
    public static PrintManager getInstance()
    {
        // Double-checked locking. The field is volatile, so a thread that sees a non-null
        // reference also sees a fully constructed instance. The unlocked check avoids
        // synchronizing once the instance exists.
        if (_instance == null)
        {
            synchronized (PrintManager.class)
            {
                // Checked again inside the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (_instance == null)
                {
                    _instance = new PrintManager();
                }
            }
        }

        return _instance;
    }
    
    /** Oczekiwanie na gotowość drukarki.
     * Status drukarki jest sprawdzany co 500 ms (maksymalnie 120 prób); błąd drukarki zgłaszany jest wyjątkiem. */
    public void checkPrinterStatus() throws Exception
    {
        // There are at most 120 polls with a 500 ms sleep on each busy status, so the wait lasts
        // about 60 seconds. If the printer is still not ready after that, the method returns
        // normally without an exception.
        int attempt = 0;
        boolean isReady = false;
        
        while (!isReady && attempt < 120)
        {
            try
            {
                // A printer must have been set through setPrinter or setPrinterFromPreferences
                // before this is called.
                PrinterStatus status = _currentPrinter.getPrinterStatus();
                switch (status)
                {
                    case READY:
                        isReady = true;
                        break;
                    // Each error status ends the wait at once. The message prefers the printer's
                    // own error text and falls back to the translated default (see
                    // getErrorMessage).
                    case PAUSED:
                        throw new LibraryException(ERROR_PRINTER_PAUSED_TEXT, getErrorMessage(ERROR_PRINTER_PAUSED_TEXT));
                    case ERROR_PAPER_OUT:
                        throw new LibraryException(ERROR_PAPER_OUT_TEXT, getErrorMessage(ERROR_PAPER_OUT_TEXT));
                    case ERROR_HEAD_OPEN:
                        throw new LibraryException(ERROR_HEAD_OPEN_TEXT, getErrorMessage(ERROR_HEAD_OPEN_TEXT));
                    case ERROR:
                        throw new LibraryException(ERROR_ANOTHER_ERROR_TEXT, getErrorMessage(ERROR_ANOTHER_ERROR_TEXT));
                    case ERROR_OVERHEATED:
                        throw new LibraryException(ERROR_OVER_HEATED_TEXT, getErrorMessage(ERROR_OVER_HEATED_TEXT));
                    // Any other status counts as busy. Only this branch sleeps, so READY leaves
                    // the loop without a delay.
                    default:
                        // drukarka zajęta - odczekanie przed kolejnym sprawdzeniem.
                        Thread.sleep(500L);
                        break;
                }
                
                attempt++;
            }
            catch (Exception exception)
            {
                // Every exception is logged and rethrown unchanged, including the
                // LibraryExceptions above and an InterruptedException from the sleep. A null
                // message is replaced so Log.d always gets a non-null text.
                String message = exception.getMessage();
                if (message == null)
                {
                    message = "null";
                }
                
                Log.d(exception.toString(), message);
                throw exception;
            }
        }
    }
    
    /** Metoda czyszczenia.*/
    public void clear()
    {
        // The weak references are cleared and dropped so the manager keeps no link to the activity
        // or window after a job. -1 marks the container ids as unset.
        if(_activityWeakReference != null)
        {
            _activityWeakReference.clear();
            _activityWeakReference = null;
        }

        if(_windowWeakReference != null)
        {
            _windowWeakReference.clear();
            _windowWeakReference = null;
        }

        _currentPrinter = null;
        _printContainer = null;
        _containerId = -1;
        _uniqueContainerId = -1;
        _containerBaseViewId = -1;
        _componentData = null;
        // Print mode is switched off here, so screen layout measures normally again after every
        // job, including failed ones.
        DisplayMeasure.getInstance().setPrintMode(false);
    }
    
    /** Połączenie z drukarką. */
    public void connect() throws Exception
    {
        _currentPrinter.connect();
    }
    
    /** Metoda tworząca plik PDF.
     * @param printer Drukarka PDF.
     * @param activity Aktywność.
     * @param window Okno.
     * @param printContainerId Unikatowe id kontener wydruku.
     * @param containerBaseId Id bazowego widoku.
     * @param componentData Dane.
     * @param mFilePath Ścieżka do pliku.
     * @return Prawda jeśli atwotzono plik PDF.
     */
    public boolean createPDFFile(IPrinter printer, IActivity activity, IContainerWindow window, int printContainerId, int containerBaseId, EntityData componentData, String mFilePath)
            throws Exception
    {
        // Uses the printer passed in, not _currentPrinter. Returns false when that printer is
        // null, when the data has no PrintContainer entity, or when its first element is null.
        // Returns true once the container was built, even if isPrintPrepared() was false and no
        // file was written.
        boolean retval = false;
        
        // jeśli drukarka została ustawiona.
        if(printer != null)
        {
            try
            {
                // jeśli w danych jest kontener wydruku.
                if(componentData.entityCollectionContainKey(EntityType.PrintContainer.getEntity()))
                {
                    // pobranie wydruku.
                    PrintContainer printContainer = (PrintContainer)componentData.getFirstElement(EntityType.PrintContainer.getEntity());
                    
                    // jeśli wydruk nie jest nullem.
                    if (printContainer != null)
                    {
                        // The container's base id selects the layout to render. printContainerId
                        // is the unique id handed on to the container manager.
                        int tmpContainerId = printContainer.getContainerBaseId();
                        // ustawienie gęstości.
                        DisplayMeasure.getInstance().setDensityForMillimeters(printer.getPrinterDensity(), printer.isBitmapPrint());
                        // Density and print mode are set before the container is created so its
                        // controls are measured for the printer's resolution.
                        DisplayMeasure.getInstance().setPrintMode(true);
                        // pobranie kontenera wydruku.
                        IControlContainer printContainer_ = ContainerWindowManager.getInstance().getControlContainer(tmpContainerId, printContainerId,
                                activity, window, componentData, containerBaseId);
                        // przygotowanie wydruku.
                        printer.preparePrint((Context)activity, printContainer_);

                        // jeśli przygotowano wydruk. 
                        if (printer.isPrintPrepared())
                        {
                            printer.saveToFile(mFilePath);
                        }
                        
                        // clear() also drops _currentPrinter and any loaded container. A PDF
                        // export therefore ends whatever job the singleton was holding.
                        clear();
                        retval = true;
                    }
                }
            }
            catch (Exception exception)
            {
                // State is reset before the exception propagates, so print mode never stays on
                // after a failure.
                clear();
                throw exception;
            }
        }
        
        return retval;
    }
    
    /** Rozłączenie z drukarką. */
    public void disconnect() throws Exception
    {
        // State is cleared whether or not the disconnect succeeds, and its exception still
        // propagates. With no printer set, this only clears.
        try
        {
            // jeśli drukarka została ustawiona.
            if(_currentPrinter != null)
            {
                _currentPrinter.disconnect();
            }
            
            clear();
        }
        catch (Exception exception)
        {
            clear();
            
            throw exception;
        }
    }
    
    /** Metoda wykonująca akcję na drukarce. 
     * @param componentData Dane kontekstu.
     * @return Id sposobu realizacji wydruku/dokumentu typy: 1 - wydruk (typ wydruku), 2 - mail (typ email), null - brak kontenera wydruku. */
    public Integer doAction(EntityData componentData)
            throws Exception
    {
        // Returns null without acting when the data holds no PrintContainer. Only print (1) and
        // email (2) are handled here; file (3) and any other value throw a LibraryException.
        Integer retval = null;
        
        if(componentData.entityCollectionContainKey(EntityType.PrintContainer.getEntity()))
        {
            PrintContainer printContainer = (PrintContainer)componentData.getFirstElement(EntityType.PrintContainer.getEntity());
            
            if(printContainer != null)
            {
                retval = printContainer.getRealizationMethod();
                switch(retval)
                {
                    case REALIZATION_METHOD_PRINT_ID:
                        // Print and email differ only in whether the document is reloaded from the
                        // database before the file name is built.
                        actionPrint(componentData);
                        break;
                    case REALIZATION_METHOD_EMAIL_ID:
                        actionSendPDFEmail(componentData);
                        break;

                    default:
                        throw new LibraryException("Nieokreślony typ akcji dla drukowania.", "Błąd podczas drukowania");
                }
            }
        }
        
        return retval;
    }
    
    /** Metoda uruchamiająca akcję drukowania dla wybranego dokumentu.
     * @param entity - Encja kontekstu.
     * @param action - Typ akcji, wydruk lub mail.
     * @param entityId - Id encji.
     * @param entityElementId - Id element encji.
     * @param commandRulesContainerBaseId - Id kontenera polecenia.
     * @param uniqueContainerId - UniqueId kontenera. */
    public void executeCommand(IEntityElement entity, Integer action, Integer entityId, Integer entityElementId, Integer commandRulesContainerBaseId, Integer uniqueContainerId)
    {
        // Builds the context for the print choice dialog. The PrintContainer entity carries
        // EntityId, EntityElementId and RealizationMethod, and the source element is added under
        // its own entity. The element must be an EntityElement for the cast below.
        EntityData componentData = new EntityData();
        componentData.setValue(EntityType.PrintContainer.getEntity(), "EntityId", entityId);
        componentData.setValue(EntityType.PrintContainer.getEntity(), "EntityElementId", entityElementId);
        componentData.setValue(EntityType.PrintContainer.getEntity(), "RealizationMethod", action);
        Entity entityEntity = entity.getEntity();
        componentData.addEntityElement(entityEntity, (EntityElement)entity);
        ContainerWindowManager.getInstance().loadContainerDialogWindow(PRINT_CHOOSE_DIALOG_CONTAINER_BASE_ID, commandRulesContainerBaseId, 
                componentData, null, uniqueContainerId, -1, null);
    }

    /** Metoda pobierająca aktualnie wybraną drukarkę. 
     * @return Aktualnie wybrana drukarka. */
    public IPrinter getCurrentPrinter()
    {
        return _currentPrinter;
    }

    /** Metoda pobierająca wydruk. 
     * @return Wydruk. */
    public IControlContainer getPrintContainer()
    {
        return _printContainer;
    }
    
    /** Pobranie listy kontenerów dla encji.
     * @param entity Encja, z której pobiera się dane.
     * @param action Id akcji kontenerów.
     * @param entityId Id encji.
     * @param entityElementId Id elementu encji
     * @return Lista tablic obiektów, gdzie każda tablica zawiera: Id kontenera bazowego wydruku, nazwę kontenera,
     * Id reguły sprawdzającej dostępność pozycji.*/
    public List<Object[]> getPrintContainersForEntity(IEntityElement entity, Integer action, Integer entityId, Integer entityElementId)
            throws Exception
    {
        // Lists the containers matching the entity, element and realization method. Rows whose
        // availability rule fails, or whose ContainerBaseId is null, are skipped. The result is an
        // empty list when nothing matches.
        List<Object[]> retlist = new ArrayList<Object[]>();
        
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                .getQueryInfo(Repository.PrintContainerRepository.getValue());
        DbExecuteSingleQuery executeQuery = repositoryQuery.asSingleQuery();
        
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue entityIdParameter = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
        parameters.add(entityIdParameter);
        DbParameterSingleValue entityElementIdParameter = new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
        parameters.add(entityElementIdParameter);
        DbParameterSingleValue actionIdParameter = new DbParameterSingleValue("@RealizationMethod", DbType.Integer, action);
        parameters.add(actionIdParameter);
        
        executeQuery.setParameterList(parameters);

        IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        IDataReader dataReader = dbConnector.executeReader(executeQuery);

        int containerBaseIdIndex = dataReader.getOrdinal("ContainerBaseId");
        int nameIndex = dataReader.getOrdinal("Name");
        int availabilityRuleSetIdIndex = dataReader.getOrdinal("AvailabilityRuleSetId");

        // The RulesChecker is built for the entity passed in on every call.
        _rulesChecker = new RulesChecker(entity);
        
        while (dataReader.nextResult())
        {
            Integer availabilityRuleSetId = dataReader.getNInt32(availabilityRuleSetIdIndex);
            
            // The availability rule is evaluated before the container id and name are read from
            // the row.
            boolean result = _rulesChecker.getSingleRuleResult(availabilityRuleSetId, true);
            
            if (result)
            {
                Integer containerBaseId = dataReader.getNInt32(containerBaseIdIndex);
                String name = dataReader.getNString(nameIndex);
                if(containerBaseId != null)
                {
                    // Callers index this array as ContainerBaseId, Name, AvailabilityRuleSetId, so
                    // the order must stay.
                    Object[] objectData = new Object[]{ containerBaseId, name, availabilityRuleSetId };
                    retlist.add(objectData);
                }

            }
        }
        
        dataReader.close();
        
        return retlist;
    }
    
    /** Metoda sprawdzającą czy z podanym działaniem, mogą być associowane kontenery.
     * @param entity Encja, z której pobiera się dane.
     * @param action Id akcji kontenerów.
     * @param entityId Id encji.
     * @param entityElementId Id elementu encji
     * @return Wartość true, jeśli istnieje kontener oraz wartość false, w przeciwnym razie.*/
    public boolean hasActionForEntity(IEntityElement entity, Integer action, Integer entityId, Integer entityElementId)
            throws Exception
    {
        boolean retval;
        
        List<Object[]> printContainerList = getPrintContainersForEntity(entity, action, entityId, entityElementId);
        
        // Runs the full query and rule checks. Returns true when at least one container passes.
        retval = !printContainerList.isEmpty();
        
        return retval;
    }
    
    /** Metoda sprawdzająca czy drukarka została połączona.
     * @return Prawda jeśli drukarka została połączona. */
    public boolean isConnected()
    {
        return _currentPrinter.isConnected();
    }
    
    /** Metoda sprawdzająca czy wydruk został załadowany.
     * @return Prawda jeśli wydruk został załadowany. */
    public boolean isPrintContainerLoaded()
    {
        return _printContainer != null;
    }
    
    /** Metoda sprawdzająca czy wydruk został przygotowany.
     * @return Prawda jeśli wydruk został przygotowany. */
    public boolean isPrintPrepared()
    {
        return _currentPrinter.isPrintPrepared();
    }

    /** Metoda sprawdzająca czy drukarka została ustawiona.
     * @return Prawda jeśli drukarka została ustawiona. */
    public boolean isPrinterSet()
    {
        return _currentPrinter != null;
    }

    /** Załadowanie wydruku. */
    public void loadPrintContainer() throws Exception
    {
        // setPrintContainerData must run first. Print mode is on only while the container is
        // built. If the activity or window has been collected, get() returns null and that null is
        // passed on.
        DisplayMeasure.getInstance().setPrintMode(true);
        _printContainer = ContainerWindowManager.getInstance().getControlContainer(
                _containerId,
                _uniqueContainerId,
                _activityWeakReference.get(),
                _windowWeakReference.get(),
                _componentData,
                _containerBaseViewId);
        DisplayMeasure.getInstance().setPrintMode(false);
    }

    /** Przygotowanie do wydruku. */
    public void preparePrint() throws Exception
    {
        // Print mode is on only while the printer lays out the container, and off again
        // afterwards.
        DisplayMeasure.getInstance().setPrintMode(true);
        _currentPrinter.preparePrint((Context)_activityWeakReference.get(), _printContainer);
        DisplayMeasure.getInstance().setPrintMode(false);
    }
    
    /** Wydrukowanie dokumentu. */
    public void print() throws Exception
    {
        _currentPrinter.print();
    }
    
    /** metoda załadowania danych do kontenera wydruku.
     * @param activity Aktywność do której jest przypięty kontener.
     * @param window Okno do którego jest przypięty kontener.
     * @param printContainerId Unikatowe Id kontenera z którego wywolano wydruk.
     * @param uniqueContainerId Unikatowe następne Id kontenera.
     * @param baseViewId Id bazowego widoku.
     * @param componentData Dane. */
    public void setPrintContainerData(IActivity activity, IContainerWindow window, int printContainerId, int uniqueContainerId, int baseViewId, EntityData componentData)
    {
        // usatwienie bezpiecznego przechwoywania windowsów i aktywności.
        _activityWeakReference = new WeakReference<IActivity>(activity);
        _windowWeakReference = new WeakReference<IContainerWindow>(window);
        
        // Without a PrintContainer element the container ids keep their previous values (-1 after
        // clear()), while the references and data are still replaced.
        PrintContainer printContainerEntity = (PrintContainer)componentData.getFirstElement(EntityType.PrintContainer.getEntity());
        
        if(printContainerEntity != null)
        {
            _containerId = printContainerEntity.getContainerBaseId();
            _uniqueContainerId = uniqueContainerId;
            _containerBaseViewId = baseViewId;
        }
        
        _componentData = componentData;
    }

    /** Metoda ustawiająca aktualnie wybraną drukarkę.
     * @param printer Drukarka. */
    public void setPrinter(IPrinter printer)
    {
        _currentPrinter = printer;
    }

    /** Ustawianie drukarki na podstawie preferenecji systemowych.
     * @return Prawda jeśli drukarka została zainicjalizowana poprawnie. */
    public boolean setPrinterFromPreferences()
    {
        // A printer is created only when none is set. With a printer already set, this returns
        // false and leaves it unchanged. Factory exceptions are handled here and also give false.
        boolean retval = false;
        // Pobrane z preferencji.
        UserPreferences userPreferences = UserPreferences.getInstance();
        Integer connectionType = userPreferences.getPrinterConnectionType();
        Integer printerTypeId = userPreferences.getPrinterTypeId();
        String connectionString = userPreferences.getPrinterConnectionString();
        String printerName = userPreferences.getPrinterName();

        
        try
        {
            // Sprawdzenie czy zdrukarka jest nullem.
            if(_currentPrinter == null)
            {
                // usatwienie drukarki.
                _currentPrinter = PrinterFactory.getPrinter(connectionType, printerTypeId, connectionString);
                
                // The factory may return null, for example for an unhandled connection type. The
                // name is applied only to a created printer.
                if(_currentPrinter != null)
                {
                    _currentPrinter.setPrinterName(printerName);
                    retval = true;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
        
        return retval;
    }

    /** Ustwienie właściwości drukarki. */
    public void setPrinterProperties()
    {
        // jeśli drukarka jest ustawiona.
        if(_currentPrinter != null)
        {
            // ustawienie gęstości.
            DisplayMeasure.getInstance().setDensityForMillimeters(_currentPrinter.getPrinterDensity(), _currentPrinter.isBitmapPrint());
        }
    }
    
    /** Metoda aktualizująca liczniki wydruków. */
    public void updatePrintsCount()
            throws Exception
    {
        // jeśli dane istnieją.
        if (_componentData != null)
        {
            // pobranie wszystkich obiektów z danych.
            Collection<IEntityElement> iterator = _componentData.getEntityElementEntryIterator();
            
            // iteracja po wszystkich obiektach.
            for (IEntityElement entityElement : iterator)
            {
                // jeśli źródło pochodzi z interface'u IPrintSupport.
                if (entityElement instanceof IPrintSupport)
                {
                    // Only elements implementing IPrintSupport get their counters updated; other
                    // elements are skipped.
                    IPrintSupport printSupportElement = (IPrintSupport)entityElement;

                    printSupportElement.updatePrintsCount();
                }
            }
        }
    }
    
    /**
     * Metoda realizująca akcję drukowania bezpośrednio na wybraną uprzednio drukarkę.
     */
    private void actionPrint(EntityData componentData) throws Exception
    {
        // Z przeładowywaniem dokumentu z bazy danych.
        prepareComponentData(componentData, true);
    }
    
    /**
     * Metoda realziująca akcję wysłania PDFa przez mail.
     */
    private void actionSendPDFEmail(EntityData componentData) throws Exception
    {
        // Bez przeładowywania dokumentu z bazy danych.
        prepareComponentData(componentData, false);
    }
    
    /** Metoda zwracająca błąd.
     * @param defaultErrorText Komunikat domyślny błędu.
     * @return Odczytany błąd z drukarki. */
    private String getErrorMessage(String defaultErrorText)
    {
        // The printer's own error text wins over the translated default whenever the printer
        // returns one.
        String retval = null;
        
        // jeśli drukarka została zainicjalizowana.
        if(_currentPrinter != null)
        {
            // pobranie komunikatu błędu.
            retval = _currentPrinter.getErrorMessage();
        }
        
        return retval == null ? defaultErrorText : retval;
    }

    /** Przedwstępne przygotowanie dla kontextu. 
     * @param componentData kontekst.
     * @param reload gdy wynosi true to przeladuj dokument z bazy, w wyniku false wykorzysta ten w kontekscie. */
    private void prepareComponentData(EntityData componentData, boolean reload)
            throws Exception
    {
        // pobranie wydruku sie do zmieinej
        PrintContainer printContainer =
                ((PrintContainer)componentData.getFirstElement(EntityType.PrintContainer.getEntity()));
        
        // jeśli kontekst zawiera dokument.
        if(componentData.entityCollectionContainKey(EntityType.Document.getEntity()))
        {
            // pobranie document.
            Document document = ((Document)componentData.getFirstElement(EntityType.Document.getEntity()));

            // jeśli dokument istnieje.
            if (document != null)
            {
                // jeśli odpowiednia flaga jest ustawiona na true -> przeładowanie danych dokumentu z bazy danych.
                if (reload)
                {
                    // pobranie dokumentId i jeśli nie jest null ...
                    Integer documentId = document.getDocumentId();
                    // Reload swaps the context document for a fresh copy from the database, so the
                    // file name and the print use current data. With a null documentId the context
                    // document is kept.
                    if (documentId != null)
                    {
                        // usunięcie dokumentu z kontekstu i zapisanie w zamian dokumentu pobranego z bazy danych.
                        componentData.removeFromEntityCollection(EntityType.Document.getEntity());
                        document = Document.find(documentId);
                        componentData.addEntityElement(EntityType.Document.getEntity(), document);
                    }
                }

                // wygenerowanie nazwy pliku.
                StringBuilder fileName = new StringBuilder();
                // nazwa typu dokumentu.
                String shortNameString = document.getDocumentDefinition().getShortName();
                // jesli nazwa typu dokumentu nie jest nullem, to ... 
                if (shortNameString != null)
                {
                    fileName.append(shortNameString);
                }
                else
                {
                    // pobranie nazwy typu dokumentu.
                    String nameString = document.getDocumentDefinition().getName();
                    // ... to jeśli nie jest nullem dodaj tę nazwę przedrostka dokumentu
                    // else dodaj domyślną nazwę przedrostka
                    if (nameString != null)
                    {
                        fileName.append(nameString);
                    }
                    else
                    {
                        fileName.append(DOCUMENT_TEXT);
                    }
                }

                // dodanie numeru dokumentu i zamiana wszystkich wystąpień '/' oraz '\' na '_'.
                String documentNumberString = document.getDocumentNumber();
                if (documentNumberString != null)
                {
                    fileName.append('_');
                    fileName.append(documentNumberString.replace('/', '_').replace('\\', '_'));
                }

                printContainer.setFileName(fileName.toString());
            }
        }
    }
}
