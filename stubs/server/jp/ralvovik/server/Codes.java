// Stand-in trading server (test source root): the enumeration codes it shares with the app.
// Every code the server reads or writes stands in this one table, with the values of the app's
// enums (Dates.X.Y.code, ChartStreamManager.ChartType); each constant may refer to them instead.
package jp.ralvovik.server;

final class Codes {
    private Codes() {
    }

    // Dates.BuySellType
    static final int BUY = 1;
    static final int SELL = 2;

    // Dates.OrderType
    static final int NARI = 1;
    static final int SASI = 2;
    static final int CSASI = 3;
    static final int TRAIL = 4;
    static final int TNARI = 5;
    static final int TSASI = 6;
    static final int TCSASI = 7;
    static final int TRISASI = 8;
    static final int TRICSASI = 9;
    static final int TRITRAIL = 10;
    static final int BACSASI = 11;
    static final int CPTRIGGER = 12;

    // Dates.OrderSubType
    static final int NORMAL = 1;
    static final int STREAM = 2;
    static final int OCOA = 3;
    static final int OCOB = 4;
    static final int IFD1 = 5;
    static final int IFD2 = 6;
    static final int IFDSTR = 7;
    static final int IFO1 = 8;
    static final int IFO2A = 9;
    static final int IFO2B = 10;
    static final int IFOSTR = 11;

    // Dates.OrderState
    static final int INORDER = 1;
    static final int WAIT = 2;
    static final int RATEWAIT = 3;
    static final int ACTIVE_CHANGED = 4;
    static final int WAIT_CHANGED = 5;
    static final int RATEWAIT_CHANGED = 6;
    static final int FIN = 7;
    static final int CANCEL = 8;
    static final int EXPIRED = 9;
    static final int EXERR = 10;
    static final int REJECT = 11;

    // Dates.SettlementKind (orderDiv)
    static final int SELLBUY = 1;
    static final int CLOSE = 2;
    static final int REQUIDATION = 3;
    static final int SEARCHINGCLOSE = 4;

    // Dates.SettlementStatus (settleType of executions)
    static final int SETTLE_OPEN = 1;
    static final int SETTLE_CLOSE = 2;

    // Dates.Validity
    static final int DAY = 1;
    static final int GTC = 2;
    static final int GTD = 3;
    static final int GTDD = 4;

    // Dates.ReferenceFlag (straddle: ARI = hedging allowed, NASI = net opposite positions first)
    static final int ARI = 1;
    static final int NASI = 2;

    // Dates.SettlementOrder (closeSeq)
    static final int FIFO = 1;
    static final int LIFO = 2;
    static final int PLHL = 3;
    static final int PLLH = 4;

    // Dates.PostponeType (closeOption)
    static final int NOT = 1;
    static final int POSTPONE = 2;

    // Dates.PasswordStatus
    static final int PASSWORD_REGISTERED = 1;
    static final int PASSWORD_UNREGISTERED = 2;
    static final int PASSWORD_EXPIRED = 3;

    // Dates.HistoryCategory (cashFlowDivision)
    static final int DIVISION_DEPOSIT = 1;
    static final int DIVISION_COMMISSION = 2;
    static final int DIVISION_WITHDRAW = 3;
    static final int DIVISION_EXCHANGE = 4;
    static final int DIVISION_SWAP = 5;
    static final int DIVISION_CAMPAIGN = 6;

    // Dates.HistoryType (cashFlowType)
    static final int TYPE_DEPOSIT = 1;
    static final int TYPE_WITHDRAW = 2;
    static final int TYPE_TRANSFER_DEPOSIT = 3;
    static final int TYPE_TRANSFER_WITHDRAW = 4;

    // Dates.OrderProgress (cashFlowStatus)
    static final int PROGRESS_ACCEPT = 1;
    static final int PROGRESS_CANCEL = 2;
    static final int PROGRESS_DONE = 3;

    // Dates.LogType (mfaSettingDto.passwordType)
    static final int LOG_WITHDRAW = 1;

    // ChartStreamManager.ChartType: code -> bar length in seconds (0 = one bar per tick, -1 day,
    // -2 week, -3 month), in the enum's order TICK, SEC10, N1 … N720, DAY, WEEK, MONTH.
    static long chartBarSeconds(int code) {
        switch (code) {
            case 0: return 0;
            case 1: return 10;
            case 2: return 60;
            case 3: return 5 * 60;
            case 4: return 10 * 60;
            case 5: return 15 * 60;
            case 6: return 30 * 60;
            case 7: return 60 * 60;
            case 8: return 120 * 60;
            case 9: return 240 * 60;
            case 10: return 480 * 60;
            case 11: return 720 * 60;
            case 12: return -1;
            case 13: return -2;
            case 14: return -3;
            default: return Long.MIN_VALUE;
        }
    }

    static boolean active(int state) {
        return state == INORDER || state == WAIT || state == RATEWAIT
                || state == ACTIVE_CHANGED || state == WAIT_CHANGED || state == RATEWAIT_CHANGED;
    }

    static int opposite(int side) {
        return side == BUY ? SELL : BUY;
    }
}
