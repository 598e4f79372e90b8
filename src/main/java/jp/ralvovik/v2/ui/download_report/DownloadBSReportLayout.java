/*
 * Balance report screen with one month picker and a download button. The picker is bounded by a
 * fixed earliest month and the current server month. The button requests a one-time URL for the
 * chosen month and downloads the result as a PDF named after that month.
 */
package jp.ralvovik.v2.ui.download_report;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.ui.MonthView;
import jp.ralvovik.v2.MainActivity;

@SuppressWarnings("all")
public class DownloadBSReportLayout extends BaseDownloadReportLayout {

    private MonthView targetMonth;

    public DownloadBSReportLayout(MainActivity context, Bundle bundle) {
        super(context, bundle);
    }

    @Override
    protected void setupView() {
        getThemeManager().setBgTable(view.findViewById(R.id.layout_table));

        targetMonth = view.findViewById(R.id.mv_target_date);
        TextView title = view.findViewById(R.id.tv_target_date_title);
        // The picker takes its title from the label shown beside it in the layout.
        targetMonth.title = title.getText().toString();
        targetMonth.setMonth(nowDate.toYearMonth());
        targetMonth.minMonth = new Dates.YearMonth(2008, 1);
        targetMonth.maxMonth = nowDate.toYearMonth();

        Button downloadBtn = view.findViewById(R.id.btn_download);
        getThemeManager().formatOrderExecutionButton(downloadBtn);
        downloadBtn.setOnClickListener(v -> getOneTimeUrlBSReport(targetMonth.getMonth().toDotString()));
    }

    // ワンタイムURLの取得
    private void getOneTimeUrlBSReport(final String month) {
        WebClient.WebRequest request = mainActivity.raptor.createRequest("/condor-server-ws/services/oneTimeService/getOneTimeUrlBSReport");
        request.body.putString("month", month);
        // Dots are removed from the month string, so the file name carries the month without them.
        downloadReport(request, String.format("bs_report_%s.pdf", month.replace(".", "")));
    }
    
}
