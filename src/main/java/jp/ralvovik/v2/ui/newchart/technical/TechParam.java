/*
 * Describes one editable setting of an indicator and carries its current value. The four has*
 * flags decide which of enabled, param, lineColor and lineType take part in saving. getSaveParam
 * writes them to a map under the keys e, p, c and l beside id, and setSaveParam reads the same
 * keys back through ParseWork. The static factories fix the flag combination for each kind of item
 * and seed the current values. A failed key is reported to the ErrorStack instead of thrown, so
 * other keys still load and the failed field keeps its previous value.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums.LineType;
import jp.ralvovik.v2.util.Tuple2;

public class TechParam {
	
	/**
	 * 保存データの値を型ごとに読み出す
	 */
	public static class ParseWork {
		private Map<String, Object> values = null;

		ParseWork(Map<String, Object> values){
			this.values = values;
		}

		public boolean getBoolean(String key) throws ParseException {
			Object o = values.get(key);
			if(o == null){
				throw new ParseException("not set.", 0);
			}
			if(o instanceof Boolean){
				return (Boolean)o;
			} else{
				throw new ParseException("mismatched type.", 0);
			}
		}

		public DecimalField getDecimal(String key) throws ParseException {
			Object o = values.get(key);
			if(o == null){
				throw new ParseException("not set.", 0);
			}
			// Any stored type is accepted here because the value is parsed from its toString text,
			// so numbers and strings both go through DecimalField.parse.
			String v = o.toString();
			DecimalField d = null;
			// Exceptions from parse are rethrown as ParseException carrying the rejected text, and
			// a null result is rejected the same way below.
			try {
				d = DecimalField.parse(v);
			} catch (Exception e) {
				throw new ParseException("convert error. value=" + v + "  " + e.getMessage(), 0);
			}
			if(d == null){
				throw new ParseException("convert error. value=" + v, 0);
			} else{
				return d;
			}
		}

		public int getInt(String key) throws ParseException {
			Object o = values.get(key);
			if(o == null){
				throw new ParseException("not set.", 0);
			}
			if(o instanceof Number){
				Number n = (Number)o;
				// Any Number subtype is accepted and truncated by intValue, so a stored 2.7 gives
				// 2.
				return n.intValue();
			} else{
				throw new ParseException("mismatched type." + o.getClass().getSimpleName(), 0);
			}
		}

		public LineType getLineType(String key) throws ParseException {
			Object o = values.get(key);
			if(o == null){
				throw new ParseException("not set.", 0);
			}
			if(o instanceof Number){
				Number n = (Number)o;
				// The number is a LineType code; an unknown code yields null from getByCode and
				// becomes a ParseException.
				LineType t = LineType.getByCode(n.intValue());
				if(t == null){
					throw new ParseException("convert error. n=" + n, 0);
				}
				return t;
			} else{
				throw new ParseException("mismatched type." + o.getClass().getSimpleName(), 0);
			}
		}

	}
	
	/**
	 * Saved entries are matched to items by this id, so two items sharing an id would both load
	 * from the same entry.
	 */
	final String id;
	public final String text;

	public final boolean hasEnabled;
	public final boolean hasParam;
	public final boolean hasLineColor;
	public final boolean hasLineType;

	/** チャートに描画するかどうか */
	public final boolean isDrawable;

	/**
	 * Default value and allowed range; both stay null for items built with the short constructor.
	 */
	final DecimalField initParam;
	final Tuple2<DecimalField, DecimalField> minmaxParam;

	public boolean enabled;
	public DecimalField param;
	public int lineColor;
	public LineType lineType;
	/**
	 * Input width; the float and param-only factories recompute it as the length of max's text
	 * minus one, so a max printed with 4 characters gives 3.
	 */
	int inputLen = 3;

	/** セグメントコントロール用の配列 */
	public String[] segmentTexts;

	/**
	 * コンストラクタ
	 */
	public TechParam(
		String id,
		String text,
		boolean hasEnabled,
		boolean hasParam,
		boolean hasLineColor,
		boolean hasLineType,
		boolean isDrawable
	) {
		this.id = id;
		this.text = text;
		this.hasEnabled = hasEnabled;
		this.hasParam = hasParam;
		this.hasLineColor = hasLineColor;
		this.hasLineType = hasLineType;
		this.isDrawable = isDrawable;

		// Items built here have no default or range, so param starts as null.
		initParam = null;
		minmaxParam = null;
		param = initParam;
	}

	/**
	 * コンストラクタ
	 */
	public TechParam(
		String id,
		String text,
		boolean hasEnabled,
		boolean hasParam,
		boolean hasLineColor,
		boolean hasLineType,
		boolean isDrawable,
		DecimalField param,
		Tuple2<DecimalField, DecimalField> minmaxParam
	) {
		this.id = id;
		this.text = text;
		this.hasEnabled = hasEnabled;
		this.hasParam = hasParam;
		this.hasLineColor = hasLineColor;
		this.hasLineType = hasLineType;
		this.isDrawable = isDrawable;

		initParam = param;
		this.minmaxParam = minmaxParam;
		// The given param serves as both the default and the starting value.
		this.param = initParam;
	}


	/**
	 * チェックのみの項目を作成するファクトリ
	 * @param id Idはセーブ/ロード処理に必要
	 * @param text ラベル名
	 */
	public static TechParam asCheckOnly(String id, String text) {
		return asCheckOnly(id, text, true);
	}

	/**
	 * チェックのみの項目を作成するファクトリ
	 * @param id Idはセーブ/ロード処理に必要
	 * @param text ラベル名
	 * @param enabled 有効か無効か
	 */
	public static TechParam asCheckOnly(String id, String text, boolean enabled) {
		TechParam p = new TechParam(id, text, true, false, false, false, false);
		p.enabled = enabled;
		return p;
	}

	
	/**
	 * 色設定のみの項目を作成するファクトリ
	 * @param id Idはセーブ/ロード処理に必要
	 * @param text ラベル名
	 */
	public static TechParam asColorOnly(String id, String text, int color) {
		TechParam p = new TechParam(id, text, false, false, true, false, false);
		p.lineColor = color;
		return p;
	}
	
	/**
	 * 「ラベル名=パラメーター」の文字列を返す
	 */
	@Override
	public String toString() {
		return this.text + "=" + (this.param != null ? this.param.toString() : "null");
	}

	/**
	 * 保存用データを取得する
	 */
	public Map<String, Object> getSaveParam() {
		// Only keys whose has* flag is set are written, and lineType must be non-null when
		// hasLineType is set because its code is read directly.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("id", this.id);
		if (this.hasEnabled) {
			values.put("e", this.enabled);
		}
		if (this.hasParam) {
			values.put("p", this.param == null ? "" : this.param.toString() );
		}
		if (this.hasLineColor) {
			values.put("c", this.lineColor);
		}
		if (this.hasLineType) {
			values.put("l", this.lineType.code);
		}
		return values;
	}
	
	/**
	 * 保存用データからオブジェクトに値をセットする
	 */
	public void setSaveParam(Map<String, Object> values, TechnicalInfo.ErrorStack errorStack) {
		ParseWork parser = new ParseWork(values);
		
		// Each key is read in its own try, so one bad or missing key is logged through
		// addParamError and the remaining keys still apply.
		if (this.hasEnabled) {
			try {
				this.enabled = parser.getBoolean("e");
			} catch (Exception e) {
				errorStack.addParamError("e", e.getMessage());
			}
		}
		if (this.hasParam) {
			try {
				this.param = parser.getDecimal("p");
			} catch (Exception e) {
				errorStack.addParamError("p", e.getMessage());
			}
		}
		if (this.hasLineColor) {
			try {
				this.lineColor = parser.getInt("c");
			} catch (Exception e) {
				errorStack.addParamError("c", e.getMessage());
			}
		}
		if (this.hasLineType) {
			try {
				this.lineType = parser.getLineType("l");
			} catch (Exception e) {
				errorStack.addParamError("l", e.getMessage());
			}
		}
	}


	/* 以下、インスタンス生成用静的メソッド */
	
	public static TechParam asColorWithCheck(String id, String text, int color) {
		return asColorWithCheck(id, text, color, true, false);
	}
	
	public static TechParam asColorWithCheck(String id, String text, int color, boolean enabled) {
		return asColorWithCheck(id, text, color, enabled, false);
	}

	/**
	 * Both shorter overloads end up here with isDrawable false, and the enabled default is true.
	 */
	public static TechParam asColorWithCheck(String id, String text, int color, boolean enabled, boolean isDrawable) {
		TechParam p = new TechParam(id, text, true, false, true, false, isDrawable);
		p.enabled = enabled;
		p.lineColor = color;
		return p;
	}
	
	public static TechParam asLineWithCheck(String id, String text, int color, LineType lineType) {
		return asLineWithCheck(id, text, color, lineType, true);
	}

	public static TechParam asLineWithCheck(String id, String text, int color, LineType lineType, boolean isDrawable) {
		TechParam p = new TechParam(id, text, true, false, true, true, true);
		p.enabled = true;
		p.lineColor = color;
		p.lineType = lineType;
		return p;
	}
	
	public static TechParam asLine(String id, String text, int param, int color, LineType lineType) {
		return asLine(id, text, param, color, lineType, true);
	}

	public static TechParam asLine(String id, String text, int param, int color, LineType lineType, boolean enabled) {
		// The parameter is an integer and its range is fixed at 2 to 999; the shorter overload
		// passes enabled as true.
		TechParam p = new TechParam(
			id, text, true, true, true, true, true,
			new DecimalField(param, 0),
			new Tuple2<DecimalField, DecimalField>(
				new DecimalField(2, 0),
				new DecimalField(999, 0)
			)
		);
		p.enabled = enabled;
		p.param = new DecimalField(param, 0);
		p.lineColor = color;
		p.lineType = lineType;
		return p;
	}
	
	public static TechParam asLineWithFloat(String id, String text, DecimalField param, DecimalField min, DecimalField max, int color, LineType lineType) {
		TechParam p = new TechParam(
			id, text, true, true, true, true, true,
			param,
			new Tuple2<DecimalField, DecimalField>( min, max )
		);
		// Unlike asLine, these items always start enabled.
		p.enabled = true;
		p.param = param;
		p.lineColor = color;
		p.lineType = lineType;
		p.inputLen = max.toString().length() - 1;
		return p;
	}
	
	/**
	 * パラメーター入力のみの設定項目を生成する
	 */
	public static TechParam asParamOnly(String id, String text, DecimalField param, DecimalField min, DecimalField max) {
		TechParam p = new TechParam(
			id, text, false, true, false, false, false,
			param,
			new Tuple2<DecimalField, DecimalField>( min, max )
		);
		// Only hasParam is set, so enabled and the line fields are neither saved nor loaded.
		p.enabled = false;
		p.param = param;
		p.inputLen = max.toString().length() - 1;
		return p;
	}
	
	/**
	 * セグメント指定の設定項目作成スタティックメメソド
	 */
	public static TechParam asSegment(String id, String text, int param, String[] segmentTexts) {
		// Built with the short constructor, so there is no default or range even though param is
		// set here next to the label array.
		TechParam p = new TechParam(id, text, false, true, false, false, false);
		p.enabled = false;
		p.param = new DecimalField(param, 0);
		p.segmentTexts = segmentTexts;
		return p;
	}
}
