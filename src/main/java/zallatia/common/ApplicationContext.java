package zallatia.common;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * Klasa kontekstu aplikacji
 */
public class ApplicationContext {
    /**
     * Marked volatile so the double-checked lock in getInstance never publishes a partly built
     * instance.
     */
    private static volatile ApplicationContext _instance;
    @Nullable
    private Context _context;
    private DataStack _dataStack;
    private ApplicationInfo _applicationInfo;

    private ApplicationContext(){}

    /**
     * Singleton pattern - Double-Checked Locking
     * Metoda zwraca instancję obiektu kontekstu aplikacji
     * @return Instancja obiektu ApplicationContext
     */
    public static ApplicationContext getInstance()
    {
        if (_instance == null) {
            synchronized (ApplicationContext.class) {
                if (_instance == null) {
                    _instance = new ApplicationContext();
                }
            }
        }
        return _instance;
    }

    /**
     * Metoda zwraca instancję obiektu kontekstu Androida
     * @return Instancja obiektu Context
     */
    public Context getApplicationContext()
    {
        // Returns null until setApplicationContext is called, or after it is given null.
        return _context;
    }

    /**
     * Metoda ustawia instancję obiektu kontekstu Androida
     * @param context Instancja kontekstu Androida
     */
    public void setApplicationContext(@Nullable Context context) {
        _context = context;
    }

    public DataStack getApplicationDataStack() {
        // Created on the first call; later calls return the same stack.
        if (_dataStack==null)
            _dataStack = new DataStack();
        return _dataStack;
    }

    public ApplicationInfo getApplicationInfo() {
        return _applicationInfo;
    }


    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        _applicationInfo = applicationInfo;
    }
}
