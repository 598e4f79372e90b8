/*
 * Bundles an order category, an untyped payload and a currency pair code into one object. The
 * constructor overwrites all three defaults, so a null category argument stays null. The getters
 * only read the fields back.
 */
package jp.ralvovik.v2.ui.order.common;

public class OrderTransferParams {
    private String mCurrencyPairCode = null;
    private Object mObjectData = null;
    private OrderUtils.ORDER_CATEGORIES mOrderCategories = OrderUtils.ORDER_CATEGORIES.E_ORDER_OPEN;
    
    public OrderTransferParams(OrderUtils.ORDER_CATEGORIES categories, Object data, String cpCode) {
        mCurrencyPairCode = cpCode;
        mObjectData = data;
        mOrderCategories = categories;
    }
    
    // Getters
    public String getCurrencyPairCode() {
        return mCurrencyPairCode;
    }
    
    public Object getObjectData() {
        return mObjectData;
    }
    
    public OrderUtils.ORDER_CATEGORIES getOrderCategories() {
        return mOrderCategories;
    }
}
