package jp.ralvovik.v2.ui.order.common;

public interface OrderListener {
    public enum ACTION_TYPES {
        // Action types for show order confirm screen
        E_ACTION_SHOW_CONFIRM_VIEW,
        
        // Action types to send order with confirm screen
        E_ACTION_EXECUTE_ORDER_WITH_CONFIRM,
        
        // Action types to send order without confirm screen
        E_ACTION_EXECUTE_ORDER_WITHOUT_CONFIRM,
        
        // Action types of update / ext things
        E_ACTION_UPDATE
    };

    /**
     * Empty string constant.
     */
    public static final String ACTION_SHOW_CONFIRM_VIEW = "";
    
    // NOTE: order data include object pass data, then cast it if needed.
    public void doAction(ACTION_TYPES action, Object orderData);
}
