/*
 * Reacts to the search-condition header of the receipt history list by rerunning the list's search
 * on the layout it was built with. Tapping the condition opens an input screen seeded with the
 * current condition. That screen's result is written back to the header and starts a new search
 * from page 1.
 */
package jp.ralvovik.v2.ui.receipt_history;

import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;

class ReceiptHistoryConditionHeaderListener implements SearchConditionHeader.ConditionHeaderListener {
    final ReceiptHistoryListContentLayout layout;

    @Override
    public void onClickCondition() {

        // ここで ReceiptHistoryConditionInputLayout 起動

        ReceiptHistoryConditionHeaderView.ReceiptHistoryConditionInputLayout view = new ReceiptHistoryConditionHeaderView.ReceiptHistoryConditionInputLayout(
                layout.getMainActivity(),
                layout.conditionHeader.getCondition(),
                condition -> {
                    // The condition must be stored in the header before searching, because
                    // searchCashFlowHistory reads its filters from conditionHeader.getCondition().
                    layout.conditionHeader.setCondition(condition);
                    layout.searchCashFlowHistory();
                }
        );
        view.setRootScreenId(layout.getScreenId());
        layout.openNextScreen(view, null);
    }

    @Override
    public void onResetCondition() {
        // 検索条件クリア時は再検索のみを行う
        layout.searchCashFlowHistory();
    }

    @Override
    public void onChangeOrder(SortOrderItem sortOrderItem) {
        // The search reads layout.sortOrder, so the field is set before searching.
        this.layout.sortOrder = (ReceiptHistoryListContentLayout.SortOrder) sortOrderItem.data;
        layout.searchCashFlowHistory();

        // The condition object's sortOrder is then updated to match the layout's field.
        ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory condition = (ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory) layout.conditionHeader.getCondition();
        condition.sortOrder = layout.sortOrder;
    }

    ReceiptHistoryConditionHeaderListener(ReceiptHistoryListContentLayout layout) {
        this.layout = layout;
    }
}
