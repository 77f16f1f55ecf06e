/*
 * Process-wide singleton that holds the IApplication passed to initialize, plus static settings;
 * getApplication returns null until initialize has run.
 */
package zallatia.controls;

public class Application {

    //region private
    private IApplication _application;
    //endregion

    //region static
    private static volatile Application _instance;
    public static int ControlIdentifierTag = -1;
    public static boolean TestMode = false;
    //endregion

    //region c-tor
    private Application() {
    }


    /**
     * Double-checked locking on the volatile field creates exactly one instance even when threads
     * race on first access.
     */
    public static Application getInstance() {
        if (_instance == null) {
            synchronized (Application.class) {
                if (_instance == null) {
                    _instance = new Application();
                }
            }
        }
        return _instance;
    }

    static {
        // Reads the resource id once, when the class loads.
        ControlIdentifierTag = R.id.controlIdentifier;
    }
    //endregion

    //region public
    public IApplication getApplication() {
        return _application;
    }

    public void initialize(IApplication application) {
        _application = application;
    }
    //endregion
}
