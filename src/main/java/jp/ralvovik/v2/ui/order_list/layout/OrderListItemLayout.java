/*
 * Renders one order as a list row with a checkbox, flags, symbol, received time, order type, side,
 * straddle, a derived execution-condition text and quantity. The constructor casts its Context to
 * MainActivity to get the ThemeManager, then inflates the row and binds every view. setItem copies
 * an order's fields into those views. The checkbox writes its state back into the current item
 * before forwarding it to an optional outside listener.
 */
package jp.ralvovik.v2.ui.order_list.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.order_list.data.OrderListItemData;

public class OrderListItemLayout extends LinearLayout {

  private TextView mCurrencyPair;
  private TextView mOrderDatetime;
  private TextView mTvType;
  private TextView mLotNumber;
  private TextView mExecutionCondition;
  private TextView mCrossOrder;
  private ImageView mFlagLeft;
  private ImageView mFlagRight;
  private TextView mBuySell;
  private AppCompatCheckBox mCheckBox;
  /**
   * The item last accepted by setItem. The checkbox callback writes the checked state into it.
   */
  private OrderListItemData mItem;

  /**
   * An optional listener that hears about checkbox changes after the item has been updated.
   */
  private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

  private Context mContext;

  private ThemeManager mThemeManager;

  private MainActivity mainActivity;

  /**
   * The context must be a MainActivity, or the cast throws ClassCastException. mainActivity is set
   * before setupView because setupView reads the theme manager from it.
   */
  public OrderListItemLayout(Context context) {
    super(context);
    this.mContext = context;
    this.mainActivity = (MainActivity) this.mContext;
    setupView();
  }

  /**
   * A null item, or an item whose order is null, returns early and leaves mItem and every view
   * showing the previous order.
   */
  public void setItem(OrderListItemData item) {
    if (item == null) {
      return;
    }

    OrderCache.Order order = item.getOrder();
    if (order == null) {
      return;
    }

    // Set before setChecked below, because setChecked can fire the checkbox callback, and that
    // callback must write to the new item rather than the old one.
    mItem = item;

    // INVISIBLE keeps the checkbox's space, so rows with and without a checkbox stay aligned.
    mCheckBox.setVisibility(mItem.isCancelable() ? View.VISIBLE : View.INVISIBLE);
    mCheckBox.setChecked(mItem.getCheck());
    Bitmap bitmapLeft = order.getSymbolCode().currencyFlags.baseFlag.getSmallFlag(mThemeManager);
    mFlagLeft.setImageBitmap(bitmapLeft);
    Bitmap bitmapRight = order.getSymbolCode().currencyFlags.quoteFlag.getSmallFlag(mThemeManager);
    mFlagRight.setImageBitmap(bitmapRight);
    mCurrencyPair.setText(order.getSymbolCode().symbolText);

    Dates.DateTime orderReceivedDate = order.getOrderReceivedDate();
    mOrderDatetime.setText((orderReceivedDate != null) ? orderReceivedDate.toShortString() : "-");

    mTvType.setText(order.getOrderDiv().label);
    // A side that is neither BUY nor SELL leaves whatever label styling the row had before.
    if (order.getBuySellType() == Dates.BuySellType.BUY) {
      mThemeManager.setupBuyLabel(mBuySell);
    } else if (order.getBuySellType() == Dates.BuySellType.SELL) {
      mThemeManager.setupSellLabel(mBuySell);
    }
    mBuySell.setText(order.getBuySellType().label);
    mCrossOrder.setText(order.getStraddle().label);

    //set execution condition
    StringBuilder condBuilder = new StringBuilder();
    // The label is always followed by a space. trim() at the end removes it when no price is
    // appended, so the text becomes just the label.
    condBuilder.append(Dates.OrderType.orderLabel(order)).append(" ");
    switch (order.getOrderType()) {
      case NARI: {
        if (order.getExecPrice() != null) {
          condBuilder.append(order.getExecPrice());
        }
        break;
      }
      case SASI: {
        // Stream orders prefer the execution price and fall back to the order price. Other limit
        // orders prefer the order price and fall back to the pip spread with a "pips" suffix, for
        // example a spread printing as 5 gives "<label> 5pips".
        if (order.getOrderSubId().stream) {
          if (order.getExecPrice() != null) {
            condBuilder.append(order.getExecPrice());
          } else if (order.getOrderPrice() != null) {
            condBuilder.append(order.getOrderPrice());
          }
        } else {
          if (order.getOrderPrice() != null) {
            condBuilder.append(order.getOrderPrice());
          } else if (order.getPipSpread() != null) {
            condBuilder.append(order.getPipSpread()).append("pips");
          }
        }
        break;
      }
      // These types show the trigger price, or the pip spread with "pips" when there is no trigger
      // price.
      case CSASI:
      case TCSASI:
      case TRICSASI:
      case BACSASI: {
        if (order.getTriggerPrice() != null) {
          condBuilder.append(order.getTriggerPrice());
        } else if (order.getPipSpread() != null) {
          condBuilder.append(order.getPipSpread()).append("pips");
        }
        break;
      }
      case TRAIL:
      case TRITRAIL: {
        if (order.getAdjPrice() != null) {
          condBuilder.append(order.getAdjPrice());
        }
        break;
      }
      case TNARI: {
        if (order.getExecPrice() != null) {
          condBuilder.append(order.getExecPrice());
        }
        break;
      }
      case TSASI:
      case TRISASI: {
        if (order.getOrderPrice() != null) {
          condBuilder.append(order.getOrderPrice());
        } else if (order.getPipSpread() != null) {
          condBuilder.append(order.getPipSpread()).append("pips");
        }
        break;
      }
      case CPTRIGGER:
        if (order.getActivatePrice() != null) {
          condBuilder.append(order.getActivatePrice());
        }
        break;
      // Any other order type shows only its label.
      default:
        break;
    }
    mExecutionCondition.setText(condBuilder.toString().trim());
    mLotNumber.setText(order.getOrderQty().toDisplayString());
  }

  /**
   * Holds the listener for later checkbox changes. Passing null stops the forwarding.
   */
  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    mOnCheckedChangeListener = listener;
  }

  public void setupView() {

    LayoutInflater inflater = LayoutInflater.from(mContext);
    // Read before inflating and kept in a field, because setItem later uses it for flags and side
    // labels.
    mThemeManager = mainActivity.getThemeManager();
    inflater.inflate(R.layout.order_history_item, this, true);
    mCurrencyPair = findViewById(R.id.currency_pair);

    mFlagLeft = findViewById(R.id.po_flag1);
    mFlagRight = findViewById(R.id.po_flag2);

    mOrderDatetime = findViewById(R.id.tv_orderDatetime);
    mTvType = findViewById(R.id.type);

    mBuySell = findViewById(R.id.po_bid_ask);
    mLotNumber = findViewById(R.id.tv_lot_Number);
    mExecutionCondition = findViewById(R.id.tv_execution_condition);
    mCrossOrder = findViewById(R.id.tv_cross_order);
    mCheckBox = findViewById(R.id.chklist);
    // Updates the current item's check flag first, so the model already matches when the outside
    // listener runs.
    mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
      mItem.setCheck(isChecked);
      if (mOnCheckedChangeListener != null) {
        mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
      }
    });

  }
}
