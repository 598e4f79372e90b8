/*
 * Shows a swipeable month calendar running from January 2008 to the month of nowDate, asks the
 * server which days of each month have a trade report, and lets the user tap one of those days and
 * download its PDF. The ViewPager's page-change listener drives most of the flow: it clears the
 * old page's selection, refreshes the header arrows, disables the download button and requests
 * report days for a month not yet fetched. The adapter keeps the fetched days and the live page
 * views, and the server reply writes into both. The field position is read by the header, the
 * download button and the reply handler, so the listener sets it first. One circle bitmap marks
 * the selected day on every page and is freed in onDestroy.
 */
package jp.ralvovik.v2.ui.download_report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.widget.GridLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.YearMonth;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.ui.MonthPickerDialog;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ダウンロード（取引報告書）画面を提供する
 */
public class DownloadTradeReportLayout extends BaseDownloadReportLayout {

	private CalendarPagerAdapter adapter;
	private MonthPickerDialog monthPicker;
	private ViewPager viewPager;
	private Button btnDownload;
	/**
	 * Built on the first setSelectedDate call, then shared by the marker on every page until
	 * onDestroy recycles it.
	 */
	private Bitmap bitmap;

	/**
	 * The reply handler of getBusinessReportDay updates the page at whatever index this holds when
	 * the reply arrives.
	 */
	private int position; // ページャの位置

	public DownloadTradeReportLayout(MainActivity mainActivity, Bundle params) {
		super(mainActivity, params);
	}

	class CalendarPagerAdapter extends PagerAdapter {

		private MainActivity mainActivity;
		/**
		 * Keys are first-of-month dates in ascending order, and LinkedHashMap keeps that order, so
		 * a key's index is its pager position; a null value means the month has not been fetched.
		 */
		private final Map<DateField, List<Integer>> cacheReportDay = new LinkedHashMap<>();
		/**
		 * Runs parallel to the map's keys and holds null wherever the page is not currently
		 * instantiated.
		 */
		private final List<CalendarLayout> cacheLayout = new ArrayList<>();

		public CalendarPagerAdapter(MainActivity mainActivity) {
			this.mainActivity = mainActivity;

			// Calendar months are zero-based here, so (2008, 0, 1) is January 2008, while
			// nowDate.month is one-based.
			Calendar begin = new GregorianCalendar(TimeZone.getTimeZone("Japan"), Locale.JAPAN);
			begin.set(2008, 0, 1);

			Calendar end = new GregorianCalendar(TimeZone.getTimeZone("Japan"), Locale.JAPAN);
			end.set(nowDate.year, nowDate.month - 1, 1);

			// One entry per month, both ends included; for a nowDate in March 2010 this gives 12 +
			// 12 + 3 = 27 pages.
			while (begin.compareTo(end) <= 0) {
				cacheReportDay.put(new DateField(begin.get(Calendar.YEAR), begin.get(Calendar.MONTH) + 1, 1), null);
				cacheLayout.add(null);
				begin.add(Calendar.MONTH, 1);
			}
		}

		@Override public int getCount() {
			return cacheReportDay.size();
		}

		@Override public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged drop and rebuild every live page, and
		 * instantiateItem then reapplies the cached days.
		 */
		@Override public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override public Object instantiateItem(ViewGroup container, int position) {
			CalendarLayout layout = getCalendarLayout(position);
			if (layout == null) {
				DateField date = getDate(position);
				layout = new CalendarLayout(mainActivity).create(date.year, date.month);
				List<Integer> reportDays = cacheReportDay.get(date);
				if (reportDays != null) {
					layout.update(reportDays);
				}
				cacheLayout.set(position, layout);
			}
			container.addView(layout);
			return layout;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
			cacheLayout.set(position, null);
		}

		public DateField getDate(int position) {
			// Copies the key set on every call, so each lookup costs time linear in the number of
			// months.
			return new ArrayList<>(cacheReportDay.keySet()).get(position);
		}

		public int getPosition(DateField date) {
			return CollectionUtils.indexOf(cacheReportDay.keySet(), d -> d.equals(date));
		}

		public CalendarLayout getCalendarLayout(int position) {
			return cacheLayout.get(position);
		}

		public Map<DateField, List<Integer>> getCacheReportDay() {
			return cacheReportDay;
		}
	}

	class CalendarLayout extends LinearLayout {

		private MainActivity mainActivity;
		private ImageView imageView;
		private GridLayout layoutCalendar;
		private DateField targetDate;

		private int year, month;

		/**
		 * Grey used for blank cells and for days without a report.
		 */
		private final int colorDisabled = Color.rgb(0x5f, 0x5f, 0x5f);

		public CalendarLayout(Context context) {
			this(context, null);
		}

		public CalendarLayout(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public CalendarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			init(context);
		}

		private void init(Context context) {
			// The cast needs the context to be a MainActivity.
			mainActivity = (MainActivity) context;
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
			));
			setOrientation(LinearLayout.VERTICAL);
		}

		/**
		 * The marker ImageView is added to the grid once per page and copies the tapped cell's
		 * layout params so it lands in the same cell; bringToFront keeps the number drawn above
		 * the circle.
		 */
		private void setSelectedDate(TextView view) {
			if (bitmap == null) {
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLUE);
				paint.setAntiAlias(true);

				bitmap = Bitmap.createBitmap(dp2px(30), dp2px(30), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);
				// The radius is half the 30dp width, so the circle fills the square bitmap.
				canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, paint);
			}
			if (imageView == null) {
				imageView = new ImageView(getContext());
				imageView.setImageBitmap(bitmap);
				layoutCalendar.addView(imageView);
			}
			imageView.setLayoutParams(view.getLayoutParams());
			view.bringToFront();

			// The tag is a DateField set by update, and only tapped cells with a listener reach
			// this method.
			targetDate = (DateField)view.getTag();

			if (targetDate != null) {
				// ダウンロードボタン有効化
				btnDownload.setEnabled(true);
			}
		}

		/**
		 * month is one-based and is turned back into the zero-based Calendar month below.
		 */
		public CalendarLayout create(int year, int month) {
			this.year = year;
			this.month = month;

			removeAllViews();

			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Japan"), Locale.JAPAN);
			calendar.set(year, month - 1, 1);

			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
			viewParams.setMargins(dp2px(5), dp2px(10), dp2px(5), dp2px(5));

			// ヘッダ（日月火水木金土）
			GridLayout layoutHeader = new GridLayout(getContext());
			layoutHeader.setLayoutParams(viewParams);
			layoutHeader.setPadding(5, 0, 5, 0);

			// Columns run Sunday first, matching DAY_OF_WEEK - 1 used by the grid below.
			for (int x = 0; x < "日月火水木金土".length(); x++) {

				TextView view = new TextView(getContext());
				view.setTextColor(Color.WHITE);
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				view.setText("日月火水木金土".substring(x, x + 1));

				GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(0, GridLayout.CENTER), GridLayout.spec(x, GridLayout.CENTER));
				layoutParams.setGravity(Gravity.CENTER);
				view.setLayoutParams(layoutParams);
				layoutHeader.addView(view);
			}
			addView(layoutHeader);

			// カレンダ
			layoutCalendar = new GridLayout(getContext());
			layoutCalendar.setLayoutParams(viewParams);
			mainActivity.getThemeManager().setBgTable(layoutCalendar);

			int day = 1;

			// Six rows of seven give 42 cells, enough even for a 31-day month starting on Saturday
			// (6 blanks + 31 = 37).
			for (int y = 0; y < 6; y++) {
				for (int x = 0; x < 7; x++) {

					String dayString = "";

					// 日付が該当月であれば、レイアウトに数値を設定する
					if ((calendar.get(Calendar.DAY_OF_WEEK) - 1) == x && (calendar.get(Calendar.MONTH) + 1) == month) {
						dayString = Integer.toString(day);
					}

					TextView view = new TextView(getContext());
					view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

					view.setPadding(dp2px(10), dp2px(8), dp2px(10), dp2px(8));
					view.setText(dayString);
					view.setTextColor(colorDisabled);

					GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(y, GridLayout.CENTER), GridLayout.spec(x, GridLayout.CENTER));
					layoutParams.setGravity(Gravity.CENTER);
					view.setLayoutParams(layoutParams);
					layoutCalendar.addView(view);

					// The calendar moves forward only when its day was placed in this column; past
					// the month's end the lenient Calendar rolls into a later month, so the
					// remaining cells stay blank.
					if ((calendar.get(Calendar.DAY_OF_WEEK) - 1) == x) {
						day++;
						calendar.set(Calendar.DATE, day);
					}
				}
			}
			addView(layoutCalendar);

			return this;
		}

		/**
		 * Dropping the ImageView makes the next setSelectedDate create and add a fresh marker.
		 */
		public void deselect() {
			targetDate = null;
			layoutCalendar.removeView(imageView);
			imageView = null;
		}

		public DateField getTargetDate() {
			return targetDate;
		}

		/**
		 * Cells whose number is in reportDays turn white and underlined and become tappable; every
		 * other cell turns grey and loses its listener, and the marker ImageView is skipped
		 * because it is not a TextView.
		 */
		public void update(List<Integer> reportDays) {
			if (layoutCalendar == null) {
				return;
			}
			for (int i = 0; i < layoutCalendar.getChildCount(); i++) {
				View child = layoutCalendar.getChildAt(i);
				if (child instanceof TextView) {
					TextView view = (TextView)child;
					String cell = view.getText().toString();
					View.OnClickListener listener = null;
					if (!cell.equals("") && reportDays.contains(Integer.parseInt(cell))) {
						view.setTextColor(Color.WHITE);
						view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						// レイアウトで選択された日付を維持するため、タグに日付オブジェクトを設定
						view.setTag(new DateField(year, month, Integer.parseInt(cell)));
						listener = v -> setSelectedDate(view);
					}
					else {
						view.setTextColor(colorDisabled);
					}
					// Setting null clears any listener left from an earlier update.
					view.setOnClickListener(listener);
				}
			}
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Dismisses the month picker so it does not stay open while the screen is paused.
	 */
	@Override public void onPauseScreen() {
		super.onPauseScreen();
		if (monthPicker != null) {
			monthPicker.dismiss();
		}
	}

	/**
	 * The previous arrow is disabled on the first page (January 2008) and the next arrow on the
	 * last page; the month labels wrap, so month 1 shows 12 as the previous month and month 12
	 * shows 1 as the next.
	 */
	private void setHeader(final DateField date) {

		// 今月
		TextView navigationThisMonth = view.findViewById(R.id.text_navigation_this_month);
		navigationThisMonth.setText(String.format("%d年%d月", date.year, date.month));

		// 先月
		TextView navigationPrevMonth = view.findViewById(R.id.text_navigation_prev_month);
		navigationPrevMonth.setText("<< " + String.format("%d月", date.month == 1 ? 12 : date.month - 1));
		navigationPrevMonth.setOnClickListener(v -> viewPager.arrowScroll(ViewPager.FOCUS_LEFT));
		navigationPrevMonth.setEnabled(position > 0);
		navigationPrevMonth.setTextColor(navigationPrevMonth.isEnabled() ? Color.WHITE : Color.rgb(0x5f, 0x5f, 0x5f));

		// 翌月
		TextView navigationNextMonth = view.findViewById(R.id.text_navigation_next_month);
		navigationNextMonth.setText(String.format("%d月", date.month == 12 ? 1 : date.month + 1) + " >>");
		navigationNextMonth.setOnClickListener(v -> viewPager.arrowScroll(ViewPager.FOCUS_RIGHT));
		navigationNextMonth.setEnabled(position < adapter.getCount() - 1);
		navigationNextMonth.setTextColor(!navigationNextMonth.isEnabled() ? Color.rgb(0x5f, 0x5f, 0x5f) : Color.WHITE);
	}

	private int dp2px(float dpi) {
		// The cast truncates; at density 2.75, 30dp gives 82.5, stored as 82.
		return (int)(dpi * getResources().getDisplayMetrics().density);
	}

	/**
	 * Sends the month as yyyy.MM, for example 2010.03, and reads each reportDays entry as
	 * yyyy.MM.dd, keeping the third part as the day number.
	 */
	private void getBusinessReportDay(DateField date) {

		showProgress();

		WebClient.WebRequest request = mainActivity.raptor.createRequest("/condor-server-ws/services/businessReportService/getBusinessReportDay");
		request.body.putString("reportDate", String.format("%04d.%02d", date.year, date.month));

		mainActivity.raptor.request(request)
				.thenApply(response -> {
					post(() -> {
						try {
							List<Integer> reportDays = new ArrayList<>();

							JSONArray jsonArray = ((WebClient.HttpResponse) response).parseJson().getJSONArray("reportDays");
							for (int x = 0; x < jsonArray.length(); x++) {
								String[] values = jsonArray.optString(x).split("\\.");
								reportDays.add(Integer.parseInt(values[2]));
							}
							// Filling the cache stops later page selections from fetching this
							// month again; after a JSONException the entry stays null, so the
							// month is requested again the next time it is selected.
							adapter.getCacheReportDay().put(date, reportDays);
							adapter.getCalendarLayout(position).update(reportDays);
							// Rebuilds the pages through POSITION_NONE so the other live pages
							// also pick up the cached days.
							adapter.notifyDataSetChanged();
						}
						catch (JSONException e) {
							Log.e(getClass().getSimpleName(), e.getMessage(), e);
						}
						hideProgress();
					});
					return null;
				}).consumer = e -> post(() -> {
					hideProgress();
					mainActivity.getHelper().showErrorDialog(
							getString(R.string.dialog_title_error),
							AppContext.describeError(e),
							getString(R.string.label_ok),
							null
					);
				});
	}

	private void getOneTimeUrlTradeReport(String date) {
		WebClient.WebRequest request = mainActivity.raptor.createRequest("/condor-server-ws/services/oneTimeService/getOneTimeUrlTradeReport");
		request.body.putString("date", date);
		// A date of 2010.03.05 gives the file name business_report_20100305.pdf.
		downloadReport(request, String.format("business_report_%s.pdf", date.replaceAll("\\.", "")));
	}

	@Override protected void setupView() {

		// ViewPager
		adapter = new CalendarPagerAdapter(mainActivity);
		viewPager = view.findViewById(R.id.view_pager);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override public void onPageSelected(int position) {
				// カレンダーレイアウトの選択解除
				CalendarLayout calendarLayout = adapter.getCalendarLayout(DownloadTradeReportLayout.this.position);
				if (calendarLayout != null) {
					calendarLayout.deselect();
				}
				DownloadTradeReportLayout.this.position = position;

				// 表示する年月を取得
				DateField date = adapter.getDate(position);

				// ヘッダーのレイアウト更新
				setHeader(date);

				// ダウンロードボタンの非活性化
				if (btnDownload != null) {
					btnDownload.setEnabled(false);
				}
				// まだデータを取得していなければ、業務報告書ダウンロードができる日を取得
				if (adapter.getCacheReportDay().get(date) == null) {
					getBusinessReportDay(date);
				}
			}
		});
		// Opens on the current month, the last page.
		viewPager.setCurrentItem(adapter.getCount() - 1);

		// ダウンロードボタン
		btnDownload = view.findViewById(R.id.btn_download);
		getThemeManager().formatOrderExecutionButton(btnDownload);
		btnDownload.setOnClickListener(v -> {
			CalendarLayout calendarLayout = adapter.getCalendarLayout(position);
			// The date comes from the tap on the page now shown; it stays null until a day with a
			// report is tapped.
			DateField date =calendarLayout.getTargetDate();
			if (date != null) {
				getOneTimeUrlTradeReport(String.format("%04d.%02d.%02d", date.year, date.month, date.day));
			}
		});
		// Stays disabled until setSelectedDate enables it.
		btnDownload.setEnabled(false);

		// 年月選択ボタン
		Button btnSelect = new Button(mainActivity);
		btnSelect.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		String title = "取引月" + "\n" + "▼";
		SpannableString spannable = new SpannableString(title);
		// The span starts one character past the label, just after the line break, so only the
		// arrow is red and half size.
		spannable.setSpan(new ForegroundColorSpan(Color.RED), "取引月".length() + 1, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new RelativeSizeSpan(0.5f), "取引月".length() + 1, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		btnSelect.setText(spannable);
		getThemeManager().formatBottomBarBtn(btnSelect, 3, 1);

		// 幅を変更
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)(60 * getResources().getDisplayMetrics().density),
				(int)(32 * getResources().getDisplayMetrics().density)
		);
		params.rightMargin = dp2px(5);
		btnSelect.setLayoutParams(params);
		btnSelect.setPadding(0, 0, 0, 0);
		btnSelect.setOnClickListener(v -> {
			DateField date = adapter.getDate(position);
			// The picker is limited to January 2008 through the current month; the jump skips
			// animation, and onPageSelected then handles the header, the button and the fetch.
			monthPicker = MonthPickerDialog.show(mainActivity, date.toYearMonth(), (picker, yearMonth) -> {
				DateField date1 = yearMonth.toDateDay();
				viewPager.setCurrentItem(adapter.getPosition(date1), false);
			}, "取引月", new YearMonth(2008, 1), nowDate.toYearMonth());
		});

		addLayoutToRightTopBar(btnSelect);
	}
}
