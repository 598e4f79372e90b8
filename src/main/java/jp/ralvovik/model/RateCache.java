/*
 * Keeps the latest currency-pair quotes. requestInitPrices fetches a snapshot from the price
 * service, replays push ticks that arrived during the fetch, and copies immutable Quote objects
 * into the quotes map on the UI thread. The state field moves from 0 (idle) to 1 (loading, so
 * ticks are buffered in pendingUpdates) to 2 (live, so ticks are applied at once). Each applied
 * tick mutates a QuoteBuilder, is snapshotted with toQuote and is stored through the UI runner.
 * With interval 0 every quote is published as a "rate" Message; otherwise quotes collect in
 * pendingQuotes and a repeating timer publishes them in batches.
 */
package jp.ralvovik.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.RepeatingTimer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RateCache {

	private final AppContext service;

	protected RateCache(AppContext svc) {
		this.service = svc;
	}

	/**
	 * Ticks received while state is 1; they are replayed once the snapshot has built pairs, then
	 * cleared.
	 */
	final List<PushClient.PushRecord> pendingUpdates = new ArrayList<>();
	private int interval = 0;
	/**
	 * Quotes waiting for the next timer tick when interval is above 0, keyed by symbol so a later
	 * quote for the same pair replaces an earlier one.
	 */
	private HashMap<CurrencyPair, Quote> pendingQuotes = new HashMap<>();
	RepeatingTimer timer = null;
	/**
	 * 0 means nothing is loaded, 1 means a snapshot request is in flight, and 2 means pairs holds
	 * live data that ticks update directly.
	 */
	int state = 0;
	public Message.Dispatcher broker = new Message.Dispatcher();
	/**
	 * UI-side cache read by getQuote; it is only written inside runOnUI callbacks.
	 */
	HashMap<CurrencyPair, Quote> quotes = new HashMap<>();
	/**
	 * Mutable per-symbol working state that ticks are applied to; quotes only ever receives
	 * snapshots of it.
	 */
	HashMap<CurrencyPair, QuotePair> pairs = new HashMap<>();

	final Generator requestInitPrices(CurrencyPair[] symbols) {
		final Generator.OutputHolder deferred = new Generator.OutputHolder();
		this.state = 1;
		// Drops buffered ticks from any earlier load, so only ticks that arrive during this
		// request are replayed.
		this.pendingUpdates.clear();
		WebClient.WebRequest req = this.service.createRequest("/condor-server-ws/services/nowPriceService/getInitPriceListAndSettings");
		JsonBuilders.JsonArrayBuilder symbolCodes = new JsonBuilders.JsonArrayBuilder();
		Iterable<CurrencyPair> symbolList = Arrays.asList(symbols);
		// Symbol codes are sent as decimal strings, in the order of the symbols array.
		CollectionUtils.forEach(symbolList, symbol -> addSymbolCode(symbolCodes, symbol));
		req.body.putArray("symbolCode", symbolCodes);
		this.service.request(req).thenApply((res) -> {
			Dates.JsonReader reader = new Dates.JsonReader();
			reader.source = RateCache.this.service;
			List<QuoteBuilder> builders = new ArrayList<>();
			try {
				JSONObject root = ((WebClient.HttpResponse) res).parseJson();
				JSONArray array = root.getJSONArray("priceAndQuotationDtos");
				for (int i = 0; i < array.length(); i++) {
					reader.json = array.getJSONObject(i);
					QuoteBuilder obj = new QuoteBuilder();
					obj.symbol = reader.getCurrencyPair("symbolCode");
					obj.seq = reader.optLongValue("seq");
					obj.bid = reader.getPrice("bidRate");
					obj.ask = reader.getPrice("askRate");
					obj.changeRatio = reader.getPrice("changeRatio");
					obj.openPrice = reader.getPrice("openPrice");
					obj.highPrice = reader.getPrice("highPrice");
					obj.lowPrice = reader.getPrice("lowPrice");
					obj.highTime = reader.getDateTimeMinutes("highTime");
					obj.lowTime = reader.getDateTimeMinutes("lowTime");
					obj.previousClosePrice = reader.getPrice("previousClosePrice");
					obj.calcTime = reader.getDateTimeMinutes("calcTime");
					builders.add(obj);
				}
			} catch (JSONException e) {
				// entries parsed before the error are still used
			}
			// Each parsed entry replaces any existing pair for its symbol; pairs missing from the
			// response keep their old state.
			for (QuoteBuilder src : builders) {
				QuotePair pair = new QuotePair();
				pair.current.bid = src.bid;
				pair.current.ask = src.ask;
				pair.current.symbol = src.symbol;
				pair.current.seq = src.seq;
				// A missing calculation time makes the change ratio null.
				pair.current.changeRatio = (src.calcTime == null) ? null : src.changeRatio;
				pair.current.openPrice = src.openPrice;
				pair.current.highPrice = src.highPrice;
				pair.current.lowPrice = src.lowPrice;
				pair.current.highTime = src.highTime;
				pair.current.lowTime = src.lowTime;
				pair.current.previousClosePrice = src.previousClosePrice;
				pair.current.calcTime = src.calcTime;
				RateCache.this.pairs.put(src.symbol, pair);
			}
			if (!RateCache.this.pendingUpdates.isEmpty()) {
				StringBuilder sb = new StringBuilder("merge cacheMKT :  count=");
				sb.append(RateCache.this.pendingUpdates.size());
			}
			// The replay runs after all pairs are built. A tick is applied only if its symbol came
			// back in the snapshot and its timestamp is greater than the stored seq, so ticks
			// already covered by the snapshot are skipped.
			for (PushClient.PushRecord update : RateCache.this.pendingUpdates) {
				QuotePair pair = RateCache.this.pairs.get(update.getSymbol());
				if ((pair != null) && (update.getTimestamp() > pair.current.seq)) {
					pair.current.applyTick(update.getRateB(), update.getRateA(), update.getStatus(), update.getTimestamp());
				}
			}
			RateCache.this.pendingUpdates.clear();
			// Immutable snapshots are built here, so the UI thread never reads the mutable
			// builders.
			ArrayList<Quote> cache = new ArrayList<>();
			for (QuotePair pair : RateCache.this.pairs.values()) {
				cache.add(pair.current.toQuote());
			}
			RateCache.this.service.mainThread.runOnUI(() -> RateCache.this.storeAll(cache));
			RateCache.this.state = 2;
			deferred.pushValue(null);
			return null;
		}).consumer = (result) -> resolve(deferred, result);
		// The head is returned at once. The holder is fed a null value when the handler finishes,
		// and then the handler's result through resolve.
		return deferred.head;
	}

	/**
	 * Returns null for an unknown symbol, or before storeAll has run on the UI thread.
	 */
	public final Quote getQuote(CurrencyPair symbol) {
		return this.quotes.get(symbol);
	}

	public final void reset() {
		this.state = 0;
		this.pendingUpdates.clear();
		this.pairs.clear();
		// quotes is cleared on the UI thread like every other write to it, while the working state
		// is cleared on the calling thread.
		this.service.mainThread.runOnUI(() -> this.quotes.clear());
	}

	/**
	 * Any running timer is cancelled first. In state 0 the new value is only recorded; otherwise
	 * restartTimer starts a new timer, but only when val is above 0.
	 */
	public final void setInterval(int val) {
		String.format("setInterval=%d", val);
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		this.interval = val;
		if (this.state == 0) {
			return;
		}
		this.restartTimer();
	}

	/**
	 * In state 0 the tick is ignored. In state 1 it is buffered, and in state 2 it is applied and
	 * stored when it passes the same symbol and seq check as the replay.
	 */
	final void onPriceUpdate(PushClient.PushRecord update) {
		switch (this.state) {
			case 1:
				this.pendingUpdates.add(update);
				return;
			case 2:
				QuotePair pair = this.pairs.get(update.getSymbol());
				if ((pair != null) && (update.getTimestamp() > pair.current.seq)) {
					pair.current.applyTick(update.getRateB(), update.getRateA(), update.getStatus(), update.getTimestamp());
					Quote q = pair.current.toQuote();
					this.service.mainThread.runOnUI(() -> this.storeQuote(q));
				}
		}
	}

	final void restartTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		// An interval of 0 or less leaves no timer, which matches storeQuote's immediate
		// publishing when interval is 0.
		if (this.interval > 0) {
			this.timer = RepeatingTimer.scheduleRepeating(this.interval, "RateDB.DispatchTimer", (timer) -> RateCache.this.onDispatchTick(timer));
		}
	}

	private static void resolve(Generator.OutputHolder deferred, Object result) {
		deferred.emitValue(result);
	}

	/**
	 * Overwrites entries by symbol and leaves other symbols in quotes untouched.
	 */
	private void storeAll(ArrayList<Quote> cache) {
		for (Quote q : cache) {
			this.quotes.put(q.getSymbol(), q);
		}
	}

	private static void addSymbolCode(JsonBuilders.JsonArrayBuilder symbolCodes, CurrencyPair symbol) {
		symbolCodes.add(Integer.toString(symbol.symbolCode));
	}

	private void storeQuote(Quote q) {
		this.quotes.put(q.getSymbol(), q);
		// With no interval, a one-entry map is published per quote. Otherwise the quote waits in
		// pendingQuotes for flushPending.
		if (this.interval == 0) {
			HashMap<CurrencyPair, Quote> list = new HashMap<>(1);
			list.put(q.getSymbol(), q);
			this.broker.publish(new Message("rate", this, list));
		} else {
			this.pendingQuotes.put(q.getSymbol(), q);
		}
	}

	private void onDispatchTick(RepeatingTimer timer) {
		this.service.mainThread.runOnUI(this::flushPending);
	}

	/**
	 * The whole accumulated map is published, even when it is empty. A fresh map then replaces it,
	 * so later quotes do not go into the map that was handed to subscribers.
	 */
	private void flushPending() {
		this.broker.publish(new Message("rate", null, this.pendingQuotes));
		this.pendingQuotes = new HashMap<>();
	}

	public interface Quote {
		Dates.DecimalField getBid();
		Dates.DecimalField getAsk();
		Dates.DecimalField getSpread();
		CurrencyPair getSymbol();
		long getSeq();
		Dates.DecimalField getChangeRatio();
		Dates.DecimalField getHighPrice();
		Dates.DecimalField getLowPrice();
		Dates.DecimalField getPreviousClosePrice();
		Dates.DateTime getCalcTime();
		String getBidText();
		String getAskText();
		String getSpreadText();
		String getHighPriceText();
		String getLowPriceText();
	}

	/**
	 * Mutable quote fields, filled from the snapshot response and then changed by applyTick.
	 */
	static final class QuoteBuilder {
		CurrencyPair symbol;
		long seq;
		Dates.DecimalField bid;
		Dates.DecimalField ask;
		Dates.DecimalField openPrice;
		Dates.DecimalField highPrice;
		Dates.DecimalField lowPrice;
		Dates.DateTime highTime;
		Dates.DateTime lowTime;
		Dates.DecimalField changeRatio;
		Dates.DecimalField previousClosePrice;
		Dates.DateTime calcTime;

		/**
		 * Copies the current field references into locals and precomputes the text forms. Because
		 * applyTick reassigns fields rather than editing the objects in them, an issued Quote
		 * stays unchanged when later ticks arrive.
		 */
		final Quote toQuote() {
			Dates.DecimalField bid = this.bid;
			Dates.DecimalField ask = this.ask;
			CurrencyPair symbol = this.symbol;
			long seq = this.seq;
			Dates.DecimalField changeRatio = this.changeRatio;
			Dates.DecimalField highPrice = this.highPrice;
			Dates.DecimalField lowPrice = this.lowPrice;
			Dates.DecimalField openPrice = this.openPrice;
			Dates.DateTime highTime = this.highTime;
			Dates.DateTime lowTime = this.lowTime;
			Dates.DecimalField previousClosePrice = this.previousClosePrice;
			Dates.DateTime calcTime = this.calcTime;
			// Spread is the difference of the unscaled values, built with scale 1; for example,
			// ask unscaled 10512 and bid unscaled 10500 give DecimalField(12, 1).
			final Dates.DecimalField spread = new Dates.DecimalField(this.ask.unscaled - this.bid.unscaled, 1);
			final String bidText = bid.toString();
			final String askText = ask.toString();
			final String spreadText = spread.toString();
			// A null high or low price gives an empty string instead of throwing.
			final String highPriceText = (highPrice == null) ? "" : highPrice.toString();
			final String lowPriceText = (lowPrice == null) ? "" : lowPrice.toString();
			return new Quote() {
				@Override
				public final Dates.DecimalField getBid() {
					return bid;
				}

				@Override
				public final Dates.DecimalField getAsk() {
					return ask;
				}

				@Override
				public final Dates.DecimalField getSpread() {
					return spread;
				}

				@Override
				public final CurrencyPair getSymbol() {
					return symbol;
				}

				@Override
				public final long getSeq() {
					return seq;
				}

				@Override
				public final Dates.DecimalField getChangeRatio() {
					return changeRatio;
				}

				@Override
				public final Dates.DecimalField getHighPrice() {
					return highPrice;
				}

				@Override
				public final Dates.DecimalField getLowPrice() {
					return lowPrice;
				}

				@Override
				public final Dates.DecimalField getPreviousClosePrice() {
					return previousClosePrice;
				}

				@Override
				public final Dates.DateTime getCalcTime() {
					return calcTime;
				}

				@Override
				public final String getBidText() {
					return bidText;
				}

				@Override
				public final String getAskText() {
					return askText;
				}

				@Override
				public final String getSpreadText() {
					return spreadText;
				}

				@Override
				public final String getHighPriceText() {
					return highPriceText;
				}

				@Override
				public final String getLowPriceText() {
					return lowPriceText;
				}
			};
		}

		/**
		 * Requires a non-null previousClosePrice, because the change ratio is derived from it.
		 */
		public final void applyTick(Dates.DecimalField newBid, Dates.DecimalField newAsk, Dates.DateTime tickTime, long tickSeq) {
			// The change ratio is newBid minus the previous close in unscaled units, using
			// newBid's scale; for example, 10520 minus 10500 gives 20.
			this.changeRatio = new Dates.DecimalField(newBid.unscaled - this.previousClosePrice.unscaled, newBid.scale);
			// High and low are only moved when they already have a value, so a pair whose snapshot
			// had no high or low keeps null.
			if ((this.highPrice != null) && (newBid.comparePrice(this.highPrice) > 0)) {
				this.highPrice = newBid;
				this.highTime = tickTime;
			}
			if ((this.lowPrice != null) && (newAsk.comparePrice(this.lowPrice) < 0)) {
				this.lowPrice = newAsk;
				this.lowTime = tickTime;
			}
			this.bid = newBid;
			this.ask = newAsk;
			this.calcTime = tickTime;
			this.seq = tickSeq;
		}
	}

	/**
	 * Pairs the builder that ticks update (current) with a second builder (previous).
	 */
	static final class QuotePair {
		final QuoteBuilder current = new QuoteBuilder();
		final QuoteBuilder previous = new QuoteBuilder();
	}

}
