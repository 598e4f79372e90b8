/*
 * Profit and loss report screen with two month pickers. They default to January and December of
 * the year before the server's current year and are bounded by a fixed earliest month and the
 * current month. The download button validates the range before asking the server for a one-time
 * URL with both months and downloading the PDF.
 */
package jp.ralvovik.v2.ui.download_report;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.ui.MonthView;
import jp.ralvovik.v2.MainActivity;

@SuppressWarnings("all")
public class DownloadPLReportLayout extends BaseDownloadReportLayout {

    private MonthView fromMonth;
    private MonthView toMonth;

    public DownloadPLReportLayout(MainActivity context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected void setupView() {
        getThemeManager().setBgTable(view.findViewById(R.id.layout_table));

        fromMonth = view.findViewById(R.id.mv_from_date);
        TextView fromTitle = view.findViewById(R.id.tv_from_date_title);
        fromMonth.title = fromTitle.getText().toString();
        fromMonth.setMonth(new Dates.YearMonth(nowDate.year - 1, 1));
        fromMonth.minMonth = new Dates.YearMonth(2008, 1);
        fromMonth.maxMonth = nowDate.toYearMonth();

        toMonth = view.findViewById(R.id.mv_to_date);
        TextView toTitle = view.findViewById(R.id.tv_to_date_title);
        toMonth.title = toTitle.getText().toString();
        toMonth.setMonth(new Dates.YearMonth(nowDate.year - 1, 12));
        toMonth.minMonth = new Dates.YearMonth(2008, 1);
        toMonth.maxMonth = nowDate.toYearMonth();

        Button downloadBtn = view.findViewById(R.id.btn_download);
        getThemeManager().formatOrderExecutionButton(downloadBtn);
        downloadBtn.setOnClickListener(v -> {
            // 1年以内かチェック
            Dates.YearMonth from = fromMonth.getMonth();
            Dates.YearMonth to = toMonth.getMonth();
            // 終了月が開始月より前の月を指定
            if (from.compareMonth(to) > 0) {
                mainActivity.getHelper().showErrorDialog(
                    getString(R.string.dialog_title_error),
                    "終了月は開始月より後の日付を指定してください",
                    getString(R.string.label_close), null);
                return;
            }

            // 開始月 + 12ヶ月 以降の月を指定
            Calendar cal = Dates.toCalendar(from.toDateDay());
            cal.add(Calendar.MONTH, 12);
            if (Dates.fromCalendar(cal).toYearMonth().compareMonth(to) <= 0) {
                mainActivity.getHelper().showErrorDialog(
                    getString(R.string.dialog_title_error),
                    "1年以上の期間は指定できません",
                    getString(R.string.label_close), null);
                return;
            }

            getOneTimeUrlPLReport(from.toDotString(), to.toDotString());
        });
    }

    // ワンタイムURLの取得
    private void getOneTimeUrlPLReport(final String from, final String to) {
        WebClient.WebRequest request = mainActivity.raptor.createRequest("/condor-server-ws/services/oneTimeService/getOneTimeUrlPLReport");
        request.body.putString("from", from);
        request.body.putString("to", to);
        // Both months lose their dots and appear start first in the file name.
        downloadReport(request, String.format("trade_report_%s_%s.pdf", from.replace(".", ""), to.replace(".", "")));
    }
    
}
