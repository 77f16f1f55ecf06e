package zallatia.common.entity;

/**
 * View - value indicates that entity should be presented in view mode (not available edit operation) <br/>
 * Edit - value indicates that entity should be presented in edit mode (available edit operation) 
 */
public class EntityPurpose {
    
    /**
     * View - value indicates that entity should be presented in view mode (not available edit operation) 
     */
    public static final int View = 2;
    
    /**
     * Edit - value indicates that entity should be presented in edit mode (available edit operation) 
     */
    public static final int Edit = 1;
}
