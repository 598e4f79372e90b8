/*
 * Defines the row model shown in the position list. Identity, price, quantity and side come from
 * abstract getters a subclass must supply, while the settlement flag, lock status and four profit
 * texts live in mutable fields that the adapter sets after creation and rewrites when its maps
 * change. The nested builder offers a second way to make a row from fixed values with no backing
 * record. Its anonymous subclass reads the builder's fields live and also overrides the profit and
 * flag getters, so on a built row those setters no longer change what the getters return.
 */
package jp.ralvovik.v2.ui.position_list.adapter;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.PositionCache.PositionRecord2;

/**
 * Subclasses decide where the abstract values come from: the adapter's subclass reads a
 * PositionRecord2, and the builder's subclass reads builder fields.
 */
public abstract class PositionListItem {
    /**
     * Each call starts an empty builder with every field null.
     */
    public static PositionListItemBuilder builder() {
        return new PositionListItemBuilder();
    }

    public abstract String getEntryCiOrderId();

    public abstract String getPositionId();

    /**
     * The record a row was made from; the adapter's sort reads prices, times and ids through it.
     */
    public abstract PositionRecord2 getSrc();

    public abstract String getSide();

    public abstract String getExitPossibleQty();

    public abstract String getExecPrice();

    public abstract String getPositionQty();

    /**
     * "1" or "0" as set by the adapter; null until set.
     */
    private String checkSettlementFlag;

    /**
     * Holds the toString of the record's lock status when set by the adapter.
     */
    private String positionLockStatus;


    public abstract CurrencyPair getSymbolCode();

    public abstract DateTime getExecDateTime();

    public abstract String getVersion();

    public abstract String getOpenSwapProfitLoss();


    /**
     * These four profit texts start null; the adapter always sets them, using "" when no profit
     * entry exists.
     */
    private String totalProfitLoss;

    public void setTotalProfitLoss(String totalProfitLoss) {
        this.totalProfitLoss = totalProfitLoss;
    }

    public String getTotalProfitLoss() {
        return totalProfitLoss;
    }


    private String pipProfitLoss;

    public String getPipProfitLoss() {
        return pipProfitLoss;
    }

    public void setPipProfitLoss(String pipProfitLoss) {
        this.pipProfitLoss = pipProfitLoss;
    }


    private String evaluationPrice;

    public String getEvaluationPrice() {
        return evaluationPrice;
    }

    public void setEvaluationPrice(String evaluationPrice) {
        this.evaluationPrice = evaluationPrice;
    }


    private String unfixedYenProfitLoss;

    public String getUnfixedYenProfitLoss() {
        return unfixedYenProfitLoss;
    }

    public void setUnfixedYenProfitLoss(String unfixedYenProfitLoss) {
        this.unfixedYenProfitLoss = unfixedYenProfitLoss;
    }

    public String getCheckSettlementFlag() {
        return checkSettlementFlag;
    }

    public void setCheckSettlementFlag(String checkSettlementFlag) {
        this.checkSettlementFlag = checkSettlementFlag;
    }

    public String getPositionLockStatus() {
        return positionLockStatus;
    }

    public void setPositionLockStatus(String positionLockStatus) {
        this.positionLockStatus = positionLockStatus;
    }

    /**
     * Collects fields through chained setters. Each setter overwrites the earlier value, so the
     * last call for a field wins.
     */
    public static final class PositionListItemBuilder {
        private String checkSettlementFlag;
        private String currencyPair;
        private String entryCiOrderId;
        private String evaluationPrice;
        private DateTime execDateTime;
        private String execPrice;
        private String exitPossibleQty;
        private String openSwapProfitLoss;
        private String pipProfitLoss;
        private String positionId;
        private String positionLockStatus;
        private String positionQty;
        private String[] settleLimits;
        private String[] settleStops;
        private String[] settleTrails;
        private String side;
        private CurrencyPair symbolCode;
        private String totalProfitLoss;
        private String unfixedYenProfitLoss;
        private String version;

        /**
         * Private, so instances come only from builder().
         */
        private PositionListItemBuilder() {
        }

        /**
         * Each call makes a new row, but every row reads the same builder, so setting a builder
         * field after build also changes what earlier built rows return.
         */
        public final PositionListItem build() {
            PositionListItem positionListItemView = new PositionListItem() {
                @Override
                public PositionRecord2 getSrc() {
                    // A built row has no backing record.
                    return null;
                }

                @Override
                public CurrencyPair getSymbolCode() {
                    return PositionListItemBuilder.this.symbolCode;
                }

                @Override
                public String getPositionId() {
                    return PositionListItemBuilder.this.positionId;
                }

                @Override
                public String getEntryCiOrderId() {
                    return PositionListItemBuilder.this.entryCiOrderId;
                }

                @Override
                public DateTime getExecDateTime() {
                    return PositionListItemBuilder.this.execDateTime;
                }

                @Override
                public String getExitPossibleQty() {
                    return PositionListItemBuilder.this.exitPossibleQty;
                }

                @Override
                public String getOpenSwapProfitLoss() {
                    return PositionListItemBuilder.this.openSwapProfitLoss;
                }

                @Override
                public String getExecPrice() {
                    return PositionListItemBuilder.this.execPrice;
                }

                @Override
                public String getPositionQty() {
                    return PositionListItemBuilder.this.positionQty;
                }

                @Override
                public String getSide() {
                    return PositionListItemBuilder.this.side;
                }

                @Override
                public String getVersion() {
                    return PositionListItemBuilder.this.version;
                }

                // These overrides shadow the base fields: setCheckSettlementFlag and the profit
                // setters on a built row store into fields these getters never read.
                @Override
                public String getCheckSettlementFlag() {
                    return PositionListItemBuilder.this.checkSettlementFlag;
                }

                // Not declared on PositionListItem, so it is reachable only through the anonymous
                // type itself.
                public String getCurrencyPair() {
                    return PositionListItemBuilder.this.currencyPair;
                }

                @Override
                public String getTotalProfitLoss() {
                    return PositionListItemBuilder.this.totalProfitLoss;
                }

                @Override
                public String getPipProfitLoss() {
                    return PositionListItemBuilder.this.pipProfitLoss;
                }

                @Override
                public String getEvaluationPrice() {
                    return PositionListItemBuilder.this.evaluationPrice;
                }

                @Override
                public String getUnfixedYenProfitLoss() {
                    return PositionListItemBuilder.this.unfixedYenProfitLoss;
                }

            };
            // Lock status has no override, so it is copied into the base field now; later builder
            // changes don't reach this row, and the row's own setter does work.
            positionListItemView.setPositionLockStatus(this.positionLockStatus);
            return positionListItemView;
        }

        /**
         * Every builder setter returns this so calls can be chained before build.
         */
        public final PositionListItemBuilder checkSettlementFlag(String checkSettlementFlag) {
            this.checkSettlementFlag = checkSettlementFlag;
            return this;
        }

        public final PositionListItemBuilder currencyPair(String currencyPair) {
            this.currencyPair = currencyPair;
            return this;
        }

        public final PositionListItemBuilder entryCiOrderId(String entryCiOrderId) {
            this.entryCiOrderId = entryCiOrderId;
            return this;
        }

        public final PositionListItemBuilder evaluationPrice(String evaluationPrice) {
            this.evaluationPrice = evaluationPrice;
            return this;
        }

        public final PositionListItemBuilder execDateTime(DateTime execDateTime) {
            this.execDateTime = execDateTime;
            return this;
        }

        public final PositionListItemBuilder execPrice(String execPrice) {
            this.execPrice = execPrice;
            return this;
        }

        public final PositionListItemBuilder exitPossibleQty(String exitPossibleQty) {
            this.exitPossibleQty = exitPossibleQty;
            return this;
        }

        public final PositionListItemBuilder openSwapProfitLoss(String openSwapProfitLoss) {
            this.openSwapProfitLoss = openSwapProfitLoss;
            return this;
        }

        public final PositionListItemBuilder pipProfitLoss(String pipProfitLoss) {
            this.pipProfitLoss = pipProfitLoss;
            return this;
        }

        public final PositionListItemBuilder positionId(String positionId) {
            this.positionId = positionId;
            return this;
        }

        public final PositionListItemBuilder positionLockStatus(String positionLockStatus) {
            this.positionLockStatus = positionLockStatus;
            return this;
        }

        public final PositionListItemBuilder positionQty(String positionQty) {
            this.positionQty = positionQty;
            return this;
        }

        /**
         * The array is kept as passed; changes to it after this call show through the builder
         * field.
         */
        public final PositionListItemBuilder settleLimits(String[] settleLimits) {
            this.settleLimits = settleLimits;
            return this;
        }

        public final PositionListItemBuilder settleStops(String[] settleStops) {
            this.settleStops = settleStops;
            return this;
        }

        public final PositionListItemBuilder settleTrails(String[] settleTrails) {
            this.settleTrails = settleTrails;
            return this;
        }

        public final PositionListItemBuilder side(String side) {
            this.side = side;
            return this;
        }

        /**
         * The CurrencyPair object is kept as given and returned as is by the built row's
         * getSymbolCode.
         */
        public final PositionListItemBuilder symbolCode(CurrencyPair symbolCode) {
            this.symbolCode = symbolCode;
            return this;
        }

        public final PositionListItemBuilder totalProfitLoss(String totalProfitLoss) {
            this.totalProfitLoss = totalProfitLoss;
            return this;
        }

        public final PositionListItemBuilder unfixedYenProfitLoss(String unfixedYenProfitLoss) {
            this.unfixedYenProfitLoss = unfixedYenProfitLoss;
            return this;
        }

        public final PositionListItemBuilder version(String version) {
            this.version = version;
            return this;
        }
    }
}
