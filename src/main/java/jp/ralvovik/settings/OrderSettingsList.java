/*
 * An ArrayList of CurrencyPair values that adds no members of its own.
 */
package jp.ralvovik.settings;

import java.util.ArrayList;

import jp.ralvovik.model.CurrencyPair;

public final class OrderSettingsList extends ArrayList<CurrencyPair> {

}
