/*
 * Defines the catalogue of chart technical indicators as singleton constants of an abstract kind,
 * each fixing a numeric code, a display name and whether it is a trend or an oscillator indicator.
 * For each kind, createInfo builds a TechnicalInfo whose ordered params hold default periods,
 * colors and flags, and createCalculator later reads those params back by list position to build
 * the matching calculator, so the two methods of one kind must agree on ordering. Several kinds
 * give the info an anonymous subclass overriding createParamStr, which maps a param index to
 * calculator result indexes to build the label shown at a cursor position. Oscillator kinds may
 * also carry a fixed vertical range, guide lines and a window width. getByCode turns stored codes
 * back into constants, and equality and hashing go by code alone.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums.LineType;
import jp.ralvovik.v2.util.Tuple2;

/**
 * Base of every indicator kind; subclasses supply the two factory methods, and the flags passed to
 * the constructor are fixed by the TrendKind or OscillatorKind layer rather than by each
 * indicator.
 */
public abstract class TechnicalKind {

	/** 単純移動平均 */
	public static final TechnicalKind SMA = new SMA();
	
	/** 一目均衡表 */ 
	public static final TechnicalKind ICHIMOKU = new ICHIMOKU();
	
	/** ストキャスティクス */
	public static final TechnicalKind STOCHASTICS = new STOCHASTICS();
	
	/** 平均足 */
	public static final TechnicalKind HEIKIN = new HEIKIN();
	
	/** 転換点 */
	public static final TechnicalKind TENKAN = new TENKAN();
	
	/** 指数平滑移動平均 */
	public static final TechnicalKind ESMA = new ESMA();
	
	/** ボリンジャーバンド */
	public static final TechnicalKind BOLLINGERBANDS = new BOLLINGERBANDS();
	
	/** パラボリック */
	public static final TechnicalKind PARABOLIC = new PARABOLIC();
	
	/** スパンモデル */
	public static final TechnicalKind SPANMODEL = new SPANMODEL();
	
	/** スーパーボリンジャー */
	public static final TechnicalKind SBOLLINGER = new SBOLLINGER();
	
	/** GMMA */
	public static final TechnicalKind GMMA = new GMMA();
	
	/** HLバンド */
	public static final TechnicalKind HLBAND = new HLBAND();
	
	/** RSI */
	public static final TechnicalKind RSI = new RSI();
	
	/** DMI */
	public static final TechnicalKind DMI = new DMI();
	
	/** RCI */
	public static final TechnicalKind RCI = new RCI();
	
	/** ROC */
	public static final TechnicalKind ROC = new ROC();
	
	/** MACD */
	public static final TechnicalKind MACD = new MACD();
	
	/** ウィリアムズ%R */
	public static final TechnicalKind WILLIAMS = new WILLIAMS();
	
	/** アルティメットオシレーター */
	public static final TechnicalKind ULTIMATEOSC = new ULTIMATEOSC();
	
	/** RVI */
	public static final TechnicalKind RVI = new RVI();
	
	/** DMI */
	public static final TechnicalKind OLDDMI = new OLDDMI();
	
	/**
	 * トレンド系テクニカルの種類
	 */
	abstract static class TrendKind extends TechnicalKind{
		/**
		 * Every trend kind is marked isTrend true and isOscillator false, so the two flags never
		 * both hold for one kind.
		 */
		public TrendKind(int _code, String _text) {
			super(_code, _text, true, false);
		}
	}

	/**
	 * オシレーター系テクニカルの種類
	 */
	public static abstract class OscillatorKind extends TechnicalKind{
		/**
		 * Oscillator kinds get the opposite flags; the fixed-display fields below start as null
		 * and 0 and are overwritten in the subclass constructors, which run after these field
		 * initializers.
		 */
		public OscillatorKind(int _code, String _text) {
			super(_code, _text, false, true);
		}

		/** 固定表示するときのmin/max値 */
		public Tuple2<Double, Double> fixedMinMax = null;

		/** 固定表示するときにフレームに描画する線 */
		public List<Dates.DecimalField> fixedVScaleLine = null;

		/**
		 * 固定表示するときのウィンドウ幅
		 */
		public int flen = 0;
	}

	/** 種類ごとのコード */
	public final int code;
	/** テキスト説明文 */
	public final String text;
	/** トレンド系テクニカルならtrue */
	public final boolean isTrend;
	/** オシレーター系テクニカルならtrue */
	public final boolean isOscillator;

	/**
	 * Builds the calculator for one configured indicator; implementations read info.params by
	 * index, so info is expected to come from the same kind's createInfo or keep its param order.
	 */
	public abstract TechCalculator createCalculator(TechnicalInfo info);
	
	/**
	 * Returns a fresh TechnicalInfo with this kind set and its params in the order
	 * createCalculator expects.
	 */
	public abstract TechnicalInfo createInfo();
	
	/**
	 * The code is the identity used by equals, hashCode and getByCode, so two kinds must not share
	 * a code.
	 */
	public TechnicalKind(int _code, String _text, boolean _isTrend, boolean _isOscillator) {
		code = _code;
		text = _text;
		isTrend = _isTrend;
		isOscillator = _isOscillator;
	}
	
	/**
	 * Declared after the constants on purpose: Java runs static initializers in textual order, so
	 * moving this array above them would fill it with nulls. Array order is not code order; GMMA
	 * (10) sits after SPANMODEL (11).
	 */
	public static final TechnicalKind[] values = {
		SMA, 
		ICHIMOKU,
		STOCHASTICS,
		HEIKIN,
		TENKAN,
		ESMA,
		BOLLINGERBANDS,
		PARABOLIC,
		SPANMODEL,
		SBOLLINGER,
		GMMA,
		HLBAND,
		RSI,
		DMI,
		RCI,
		ROC,
		MACD,
		WILLIAMS,
		ULTIMATEOSC,
		RVI,
		OLDDMI
	};

	/**
	 * Linear scan over values, returning the first kind whose code matches, or null when none
	 * does; for example getByCode(100) gives OLDDMI, while getByCode(9) gives null because no kind
	 * uses 9.
	 */
	public static TechnicalKind getByCode(int code) {
		for (TechnicalKind v : values) {
			if (v.code == code) {
				return v;
			}
		}
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		// Any TechnicalKind instance with the same code is equal, including a separately
		// constructed new SMA(), since the nested constructors are public.
		if (o instanceof TechnicalKind && this.code == ((TechnicalKind)o).code) {
			return true;
		} else {
			return false;
		}
	};

	@Override
	public int hashCode() {
		// Boxing and hashing an int yields the int itself, so the hash equals the code (RSI hashes
		// to 14), consistent with equals comparing codes only.
		return new Integer(code).hashCode();
	}

	/**
	 * 単純移動平均
	 */
	static  public class SMA extends TrendKind{
		/**
		 * Code 1 identifies simple moving average in stored settings and in getByCode.
		 */
		public SMA() {
			super(1, "単純移動平均");
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Params 0 to 2 are the three period lines from createInfo; the period value is
			// narrowed from long to int.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			return new SMACalc(spanA, spanB, spanC);
		}
		@Override
		public TechnicalInfo createInfo() {
			// Defaults are periods 5, 10 and 25; spanB passes an extra false argument that spanA
			// and spanC omit.
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			res.params.add( TechParam.asLine("spanA", "期間A", 5,  Color.rgb(153, 0, 255),  LineType.LINE) );
			res.params.add( TechParam.asLine("spanB", "期間B", 10, Color.rgb(0, 204, 0),    LineType.LINE, false) );
			res.params.add( TechParam.asLine("spanC", "期間C", 25, Color.rgb(255, 102, 0),  LineType.LINE) );
			return res;
		}
	}

	
	/**
	 * 一目均衡表
	 */
	static  public class ICHIMOKU extends TrendKind{
		/**
		 * Code 2, a trend kind.
		 */
		public ICHIMOKU() {
			super(2, "一目均衡表");
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Reads five periods at indexes 0 to 4; indexes 5 to 7 are the cloud toggle and
			// colors, which the calculator does not receive.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			int spanD = (int)info.params.get(3).param.toLong();
			int spanRo = (int)info.params.get(4).param.toLong();
			return new IchimokuCalc(spanA, spanB, spanC, spanD, spanRo);
		}

		@Override
		public TechnicalInfo createInfo() {
			// The override labels an output by the param of the same index, so output idx is
			// assumed to line up with param idx and calculator result idx.
			TechnicalInfo res = new TechnicalInfo() {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					// With a cursor position the label is followed by the result value when the
					// calculator has one there; a null result leaves just the label.
					if(curPos != null) {
						sb.append(params.get(idx).text + "[" + params.get(idx).param + "] ");
						CDecimal cd = calc.getResult(idx, curPos);
						if(cd != null) {
							sb.append( cd.toString() );
						}
					} else {
						// Without a cursor position the label and period are still shown, unlike
						// the other overrides in this file, which return an empty string.
						sb.append(params.get(idx).text + "[" + params.get(idx).param + "] ");
					}
					return sb.toString();
				}
			};
			// Marks that this info supplies its own createParamStr for output labels.
			res.isDefinedOutputParam = true;
			res.kind = this;
			// Default periods are 26, 9, 26, 52 and 26 for the five lines, in the order the
			// calculator reads them.
			res.params.add( TechParam.asLine("kijyun", "基準線", 26, Color.rgb(153, 0, 255), LineType.LINE) );
			res.params.add( TechParam.asLine("tenkan", "転換線", 9, Color.rgb(0, 204, 0), LineType.LINE) );
			res.params.add( TechParam.asLine("spanA", "先行スパンA", 26, Color.rgb(255, 102, 0), LineType.LINE) );
			res.params.add( TechParam.asLine("spanB","先行スパンB",52, Color.rgb(174, 1, 0), LineType.LINE) );
			res.params.add( TechParam.asLine("tikou","遅行線", 26, Color.rgb(255, 153, 238), LineType.LINE) );
			// Cloud settings are appended after all period lines so they do not shift the indexes
			// 0 to 4 read by createCalculator.
			res.params.add( TechParam.asCheckOnly("cloud","雲") );
			res.params.add( TechParam.asColorOnly("cloud1", "雲色1", Color.WHITE) );
			res.params.add( TechParam.asColorOnly("cloud2", "雲色2", Color.rgb(255, 102, 0)) );
			return res;
		}
	}

	
	/**
	 * ストキャスティクス
	 */
	static  public class STOCHASTICS extends OscillatorKind {

		/**
		 * Code 3; the fixed range is 0 to 100 with guide lines at 80, 50 and 20, and a fixed
		 * window width of 3.
		 */
		public STOCHASTICS() {
			super(3, "ストキャスティクス");
			fixedMinMax = new Tuple2<>(0.0, 100.0);
			fixedVScaleLine = Arrays.asList(
				DecimalField.parse("80.000"),
				DecimalField.parse("50.000"),
				DecimalField.parse("20.000"));
			flen = 3;
		}
		
		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Reads %K, %D and Slow%D periods from params 0, 1 and 2.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			return new STOCHASCalc(spanA, spanB, spanC);
		}
		@Override
		public TechnicalInfo createInfo() {
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			// Defaults are 9, 3 and 3; Slow%D is passed false where %K and %D pass true.
			res.params.add( TechParam.asLine("k", "%K", 9, Color.rgb(153, 0, 255), LineType.LINE, true) );
			res.params.add( TechParam.asLine("d", "%D", 3, Color.rgb(0, 204, 0), LineType.LINE, true) );
			res.params.add( TechParam.asLine("slowD", "Slow%D", 3, Color.rgb(255, 102, 0), LineType.LINE, false) );
			return res;
		}
	}

	
	/**
	 * 平均足
	 */
	static  public class HEIKIN extends OscillatorKind  {
		/**
		 * Code 4; registered as an oscillator kind but with no fixed range or guide lines, and a
		 * window width of -1.
		 */
		public HEIKIN() {
			super(4, "平均足");
			flen = -1;
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// The calculator takes no parameters; the params built below are only drawing colors.
			return new HeikinCalc();
		}

		@Override
		public TechnicalInfo createInfo() {
			// Five color settings for the up, down and doji candles; the fill entries come with a
			// check option.
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			res.params.add( TechParam.asColorOnly("whiteDraw", "ローソク陽線(枠)", Color.RED) );
			res.params.add( TechParam.asColorWithCheck("whiteFill", "ローソク陽線(塗)", Color.GREEN) );
			res.params.add( TechParam.asColorOnly("blackDraw", "ローソク陰線(枠)", Color.BLUE) );
			res.params.add( TechParam.asColorWithCheck("blackFill", "ローソク陰線(塗)", Color.rgb(255, 200, 0)) );
			res.params.add( TechParam.asColorOnly("crossDraw", "ローソク同時線", Color.YELLOW) );
			return res;
		}
	}

	
	/**
	 * 転換点
	 */
	static  public class TENKAN extends TrendKind {
		/**
		 * Code 5, a trend kind.
		 */
		public TENKAN() {
			super(5, "転換点");
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Takes no configuration, so info is not read here.
			return new TenkanCalc();
		}

		@Override
		public TechnicalInfo createInfo() {
			// This returns an info with kind set and no params, as the calculator reads none.
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			return res;
		}
	}

	
	/**
	 * 指数平滑移動平均
	 */
	static  public class ESMA extends TrendKind{
		/**
		 * Code 6; same layout as SMA, three periods with default 5, 10 and 25.
		 */
		public ESMA() {
			super(6,"指数平滑移動平均");
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Indexes 0 to 2 match the three asLine params added in createInfo.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			return new ESMACalc(spanA, spanB, spanC);
		}

		@Override
		public TechnicalInfo createInfo() {
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			res.params.add( TechParam.asLine("spanA", "期間A", 5, Color.rgb(153, 0, 255), LineType.LINE) );
			res.params.add( TechParam.asLine("spanB", "期間B",10,Color.rgb(0,204,0),LineType.LINE, false) );
			res.params.add( TechParam.asLine("spanC", "期間C", 25, Color.rgb(255, 102, 0), LineType.LINE) );
			return res;
		}
	}
	

	/**
	 * ボリンジャーバンド
	 */
	static  public class BOLLINGERBANDS extends TrendKind{

		/**
		 * Code 7, a trend kind.
		 */
		public BOLLINGERBANDS() {
			super(7, "ボリンジャーバンド");
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Param 0 is the base-line period as an int, while params 1 to 3 are read as doubles
			// because the sigma multipliers are fractional fields.
			int kijyunLength = (int)info.params.get(0).param.toLong();
			Double sigmaA = info.params.get(1).param.toDouble();
			Double sigmaB = info.params.get(2).param.toDouble();
			Double sigmaC = info.params.get(3).param.toDouble();
			return new BOLLINGERBANDSCalc(kijyunLength, sigmaA, sigmaB, sigmaC);
		}

		@Override
		public TechnicalInfo createInfo() {
			// Maps each param to the calculator results it describes: param 0 to result 0, param 1
			// to results 1 and 2, param 2 to results 3 and 4, param 3 to results 5 and 6.
			TechnicalInfo res = new TechnicalInfo() {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					if(curPos != null) {
						// Each band label shows the first result and then "-" with the second,
						// skipping whichever is null; indexes 4 and up give an empty string.
						if ( idx == 0 ){
							sb.append( "基準線[" + params.get(0).param + "] " );
							CDecimal cd = calc.getResult(0, curPos);
							if(cd != null)
								sb.append( cd.toString() );
						} else if(idx == 1) {
							// For σA the text reads "σA[" plus the param value plus "] ", then
							// result 1, then "-" and result 2.
							sb.append( "σA[" + params.get(1).param + "] " );
							CDecimal cd = calc.getResult(1, curPos);
							if(cd != null)
								sb.append( cd.toString() );
							cd = calc.getResult(2, curPos);
							if(cd!=null)
								sb.append( "-" + cd.toString() );
						} else if(idx == 2 ) {
							sb.append( "σB[" + params.get(2).param + "] " );
							CDecimal cd = calc.getResult(3, curPos);
							if(cd != null)
								sb.append( cd.toString() );
							cd = calc.getResult(4, curPos);
							if(cd!=null)
								sb.append( "-" + cd.toString() );
						} else if (idx == 3) {
							sb.append( "σC[" + params.get(3).param + "] " );
							CDecimal cd = calc.getResult(5, curPos);
							if(cd != null)
								sb.append( cd.toString() );
							cd = calc.getResult(6, curPos);
							if(cd!=null)
								sb.append( "-" + cd.toString() );
						}
					}
					return sb.toString();
				}
			};
			// The fill toggles at indexes 4 to 6 are not read by createCalculator.
			res.kind = this;
			res.isDefinedOutputParam = true;
			// Base-line period defaults to 21.
			res.params.add( TechParam.asLine("kijyun","基準線", 21, Color.rgb(0, 34, 255), LineType.LINE) );
			// Each sigma param is built from four DecimalField arguments and a color; the three
			// sigma entries differ only in the first value (200, 300, 400) and the color.
			res.params.add( TechParam.asLineWithFloat("sigmaA",
					"σA",
					new Dates.DecimalField(200L, 2),
					new Dates.DecimalField(1L, 2),
					new Dates.DecimalField(100L, 0),
					Color.rgb(0, 128, 255),
					LineType.LINE) );
			res.params.add( TechParam.asLineWithFloat("sigmaB",
					"σB",
					new Dates.DecimalField(300L, 2),
					new Dates.DecimalField(1L, 2),
					new Dates.DecimalField(100L, 0),
					Color.rgb(102, 179, 255),
					LineType.LINE) );
			res.params.add( TechParam.asLineWithFloat("sigmaC",
					"σC",
					new Dates.DecimalField(400L, 2),
					new Dates.DecimalField(1L, 2),
					new Dates.DecimalField(100L, 0),
					Color.rgb(160,176,255),
					LineType.LINE) );
			// Fill options start with the check off and reuse the matching sigma line color.
			res.params.add( TechParam.asColorWithCheck("sigmaAFill", "σA塗りつぶし", Color.rgb(0, 128, 255), false) );
			res.params.add( TechParam.asColorWithCheck("sigmaBFill", "σB塗りつぶし", Color.rgb(102, 179, 255), false) );
			res.params.add( TechParam.asColorWithCheck("sigmaCFill", "σC塗りつぶし", Color.rgb(160, 176, 255), false) );
			return res;
		}
	}

	
	/**
	 * パラボリック
	 */
	static  public class PARABOLIC extends TrendKind{
		/**
		 * These strings are the param keys; they are used both in the list passed to the
		 * TechnicalInfo constructor and in params.add below, so one field keeps the two in step.
		 */
		String Init = "init";
		String Limit = "limit";
		String Buy = "buy";
		String Sell = "Sell";
		String Acc = "acc";
		
		/**
		 * Code 8, a trend kind.
		 */
		public PARABOLIC() {
			super(8, "パラボリック");
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Init, limit and acceleration are read from indexes 0, 1 and 4 because indexes 2 and
			// 3 hold the buy and sell color params added between them.
			Double init = info.params.get(0).param.toDouble();
			Double limit = info.params.get(1).param.toDouble();
			Double acc = info.params.get(4).param.toDouble();
			return new PARABOLICCalc(init, limit, acc);
		}

		@Override
		public TechnicalInfo createInfo() {
			// The key list given here is in a different order from the params appended below.
			TechnicalInfo res = new TechnicalInfo(Arrays.asList(Init,Limit, Acc,Buy, Sell), true) {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					if(curPos != null) {
						// Only the buy and sell entries (params 2 and 3) produce text, showing
						// results 0 and 1; the numeric settings give an empty string.
						if(idx == 2) {
							sb.append( "買 " );
							CDecimal cd = calc.getResult(0, curPos);
							if(cd != null)
								sb.append( cd.toString() );
						} else if(idx == 3) {
							sb.append( "売 ");
							CDecimal cd = calc.getResult(1, curPos);
							if(cd != null)
								sb.append( cd.toString() );
						}
					}
					return sb.toString();
				}
			};
			res.kind = this;
			res.isDefinedOutputParam = true;
			// Each numeric setting takes a default, a lower bound and an upper bound, here 20, 0
			// and 1000 with a second argument of 3.
			res.params.add(TechParam.asParamOnly(
					this.Init,
					"初期値",
					new Dates.DecimalField(20L, 3),
					new Dates.DecimalField(0L, 3),
					new Dates.DecimalField(1000L, 3)));
			res.params.add(TechParam.asParamOnly(
					this.Limit,
					"最大値",
					new Dates.DecimalField(200L, 3),
					new Dates.DecimalField(0L, 3),
					new Dates.DecimalField(1000L, 3)));
			// Buy and sell are colors with a check; both trailing flags are true.
			res.params.add(TechParam.asColorWithCheck( this.Buy,  "買", Color.RED,   true, true) );
			res.params.add(TechParam.asColorWithCheck( this.Sell, "売", Color.BLUE,  true, true) );
			// The acceleration setting comes last, which is why createCalculator reads it from
			// index 4.
			res.params.add(TechParam.asParamOnly(
					this.Acc,
					"加速因数",
					new Dates.DecimalField(10L, 3),
					new Dates.DecimalField(0L, 3),
					new Dates.DecimalField(1000L, 3)));
			return res;
		}
	}

	
	/**
	 * スパンモデル
	 */
	static  public class SPANMODEL extends TrendKind{
		/**
		 * Code 11; declared before GMMA but carrying the larger code.
		 */
		public SPANMODEL() {
			super(11, "スパンモデル");
		}
		
		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Periods sit at indexes 0, 1 and 5 because the cloud toggle and two cloud colors
			// occupy 2 to 4.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(5).param.toLong();
			return new SPANMODELCalc(spanA, spanB, spanC);
		}
		@Override
		public TechnicalInfo createInfo() {
			// The default info uses no createParamStr override.
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			res.params.add( TechParam.asLine("spanA","スパンA", 9, Color.BLUE, LineType.LINE) );
			res.params.add( TechParam.asLine("spanB","スパンB",52, Color.RED, LineType.LINE) );
			// Cloud entries come before the lagging line, which is what puts its period at index
			// 5.
			res.params.add( TechParam.asCheckOnly("cloud","雲") );
			res.params.add( TechParam.asColorOnly("cloud1", "雲色1", Color.BLUE) );
			res.params.add( TechParam.asColorOnly("cloud2", "雲色2", Color.RED) );
			res.params.add( TechParam.asLine("tikou","遅行線",26,Color.MAGENTA, LineType.LINE) );
			return res;
		}
	}

	
	/**
	 * スーパーボリンジャー
	 */
	static  public class SBOLLINGER extends TrendKind
	{
		/**
		 * Code 12, a trend kind.
		 */
		public SBOLLINGER() {
			super(12, "スーパーボリンジャー");
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Only two periods exist: the TP period at index 0 and the lagging-line period at
			// index 4; the sigma entries at 1 to 3 carry no period.
			int kijyunLength = (int)info.params.get(0).param.toLong();
			int tikouLength = (int)info.params.get(4).param.toLong();
			return new SBOLLINGERCalc(kijyunLength, tikouLength);
		}
		@Override
		public TechnicalInfo createInfo() {
			// Results are laid out as TP at 0, each sigma band as a pair (1–2, 3–4, 5–6) and the
			// lagging line at 7.
			TechnicalInfo res = new TechnicalInfo(true) {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					if( curPos!=null ) {
						// Entries with a period show "text[period] " and entries without one show
						// "text "; idx 5 and above give an empty string.
						if ( idx == 0 ) {
							sb.append( params.get(0).text + "[" + params.get(0).param + "] " );
							CDecimal cd = calc.getResult(0, curPos);
							if(cd!=null)
								sb.append( cd.toString() );
						} else if(idx == 1) {
							// The σ1 label shows result 1 and then "-" with result 2, each only
							// when not null.
							sb.append( params.get(1).text + " " );
							CDecimal cd = calc.getResult(1, curPos);
							if(cd!=null)
								sb.append( cd.toString() );
							cd = calc.getResult(2, curPos);
							if(cd!=null)
								sb.append( "-" + cd.toString() );
						} else if( idx == 2) {
							sb.append( params.get(2).text + " " );
							CDecimal cd = calc.getResult(3, curPos);
							if(cd!=null)
								sb.append( cd.toString() );
							cd = calc.getResult(4, curPos);
							if(cd!=null)
								sb.append( "-" + cd.toString() );
						} else if( idx == 3) {
							sb.append( params.get(3).text + " " );
							CDecimal cd = calc.getResult(5, curPos);
							if(cd!=null)
								sb.append( cd.toString() );
							cd = calc.getResult(6, curPos);
							if(cd!=null)
								sb.append( "-" + cd.toString() );
						} else if( idx == 4) {
							// The lagging line's period is the param at index 4 and its value is
							// result 7.
							sb.append( params.get(4).text + "[" + params.get(4).param + "] " );
							CDecimal cd = calc.getResult(7, curPos);
							if(cd!=null)
								sb.append( cd.toString() );
						}
					}
					return sb.toString();
				}
			};
			res.isDefinedOutputParam = true;
			res.kind = this;
			// TP period defaults to 21.
			res.params.add( TechParam.asLine("tp", "TP", 21, Color.BLUE, LineType.LINE) );
			// Sigma lines have a color and check but no period of their own.
			res.params.add( TechParam.asLineWithCheck(
					"sigma1","σ1",
					Color.GREEN, LineType.LINE) );
			res.params.add( TechParam.asLineWithCheck(
					"sigma2",
					"σ2",
					Color.RED,
					LineType.LINE) );
			res.params.add( TechParam.asLineWithCheck(
					"sigma3",
					"σ3",
					Color.CYAN, LineType.LINE) );
			// The lagging-line period defaults to 21, placed at index 4 as createCalculator
			// expects.
			res.params.add( TechParam.asLine("tikou", "遅行線", 21, Color.MAGENTA, LineType.LINE) );
			res.params.add( TechParam.asColorWithCheck("sigma1Fill","σ1塗りつぶし", Color.GREEN, false) );
			res.params.add( TechParam.asColorWithCheck("sigma2Fill","σ2塗りつぶし", Color.RED, false) );
			res.params.add( TechParam.asColorWithCheck("sigma3Fill","σ3塗りつぶし", Color.CYAN, false) );
			return res;
		}
	}

	
	/**
	 * GMMA
	 */
	static  public class GMMA extends TrendKind{
		/**
		 * Code 10, a trend kind.
		 */
		public GMMA() {
			super(10, "GMMA");
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Twelve periods are read in order: six short ones from indexes 0 to 5 and six long
			// ones from 6 to 11.
			int S1Length = (int)info.params.get(0).param.toLong();
			int S2Length = (int)info.params.get(1).param.toLong();
			int S3Length = (int)info.params.get(2).param.toLong();
			int S4Length = (int)info.params.get(3).param.toLong();
			int S5Length = (int)info.params.get(4).param.toLong();
			int S6Length = (int)info.params.get(5).param.toLong();
			int L1Length = (int)info.params.get(6).param.toLong();
			int L2Length = (int)info.params.get(7).param.toLong();
			int L3Length = (int)info.params.get(8).param.toLong();
			int L4Length = (int)info.params.get(9).param.toLong();
			int L5Length = (int)info.params.get(10).param.toLong();
			int L6Length = (int)info.params.get(11).param.toLong();
			// The arguments are passed positionally, so the short/long grouping depends on the
			// param order in createInfo.
			return new GMMACalc(
					S1Length,
					S2Length,
					S3Length,
					S4Length,
					S5Length,
					S6Length,
					L1Length,
					L2Length,
					L3Length,
					L4Length,
					L5Length,
					L6Length);
		}

		@Override
		public TechnicalInfo createInfo() {
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			// Short periods default to 3, 5, 8, 10, 12 and 15, all in one color.
			res.params.add( TechParam.asLine("s1", "S1", 3, Color.rgb(0, 204, 204), LineType.LINE) );
			res.params.add( TechParam.asLine("s2", "S2", 5, Color.rgb(0, 204, 204), LineType.LINE) );
			res.params.add( TechParam.asLine("s3", "S3", 8, Color.rgb(0, 204, 204), LineType.LINE) );
			res.params.add( TechParam.asLine("s4", "S4", 10, Color.rgb(0, 204, 204), LineType.LINE) );
			res.params.add( TechParam.asLine("s5", "S5", 12, Color.rgb(0, 204, 204), LineType.LINE) );
			res.params.add( TechParam.asLine("s6", "S6", 15, Color.rgb(0, 204, 204), LineType.LINE) );
			// Long periods default to 30, 35, 40, 45, 50 and 60, all in red.
			res.params.add( TechParam.asLine("l1","L1", 30, Color.RED, LineType.LINE) );
			res.params.add( TechParam.asLine("l2","L2", 35, Color.RED, LineType.LINE) );
			res.params.add( TechParam.asLine("l3","L3", 40, Color.RED, LineType.LINE) );
			res.params.add( TechParam.asLine("l4","L4", 45, Color.RED, LineType.LINE) );
			res.params.add( TechParam.asLine("l5","L5", 50, Color.RED, LineType.LINE) );
			res.params.add( TechParam.asLine("l6","L6", 60, Color.RED, LineType.LINE) );
			return res;
		}
	}

	
	/**
	 * HLバンド
	 */
	static  public class HLBAND extends TrendKind{
		/**
		 * Code 13, a trend kind.
		 */
		public HLBAND() {
			super(13, "HLバンド");
		}
		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Only the H and L periods are read; the middle line at index 2 has no period.
			int hLength = (int)info.params.get(0).param.toLong();
			int lLength = (int)info.params.get(1).param.toLong();
			return new HLBANDCalc(hLength, lLength);
		}

		@Override
		public TechnicalInfo createInfo() {
			// The label for output idx is followed by calculator result idx, so param and result
			// indexes are shared one to one here.
			TechnicalInfo res = new TechnicalInfo() {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();

					if(curPos != null) {
						// idx 0 and 1 show "text[period] ", idx 2 shows "text "; any other idx
						// adds no label but still appends result idx.
						switch(idx) {
						case 0:
						case 1:
							sb.append(params.get(idx).text);
							sb.append("[");
							sb.append(params.get(idx).param);
							sb.append("] ");
							break;
						case 2:
							sb.append(params.get(idx).text);
							sb.append(" ");
							break;
						}
						CDecimal cd = calc.getResult(idx, curPos);
						if(cd != null)
							sb.append(cd.toString());
					}
					return sb.toString();
				}
			};
			res.kind = this;
			res.isDefinedOutputParam = true;
			// Both bands default to a period of 20.
			res.params.add( TechParam.asLine("bandH", "Hバンド", 20, Color.GREEN, LineType.LINE) );
			res.params.add( TechParam.asLine("bandL", "Lバンド", 20, Color.rgb(0, 191, 255), LineType.LINE) );
			res.params.add( TechParam.asLineWithCheck("bandM", "中間線", Color.RED, LineType.LINE) );
			return res;
		}
	}

	
	/**
	 * RSI
	 */
	static  public class RSI extends OscillatorKind {
		/**
		 * Code 14; fixed range 0 to 100 with guide lines at 70, 50 and 30 and a window width of 3.
		 */
		public RSI() {
			super(14, "RSI");
			fixedMinMax = new Tuple2<>(0.0, 100.0);
			fixedVScaleLine = Arrays.asList(
				DecimalField.parse("70.000"),
				DecimalField.parse("50.000"),
				DecimalField.parse("30.000"));
			flen = 3;
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			// Param 3 is a segment choice whose numeric value is turned into a calculation type by
			// RSICalc.CalcType.getByCode.
			int calctype = (int)info.params.get(3).param.toLong();
			return new RSICalc(spanA, spanB, spanC, RSICalc.CalcType.getByCode(calctype));
		}

		@Override
		public TechnicalInfo createInfo() {
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			// Defaults are periods 14, 25 and 75; spanB passes an extra false.
			res.params.add( TechParam.asLine("spanA", "期間A", 14, Color.rgb(153, 0, 255),  LineType.LINE) );
			res.params.add( TechParam.asLine("spanB", "期間B", 25,Color.rgb(0, 204, 0), LineType.LINE, false) );
			res.params.add( TechParam.asLine("spanC", "期間C", 75,Color.rgb(255, 102, 0), LineType.LINE) );
			// The segment defaults to 0, with its choices listed by RSICalc.CalcType.getAllTexts.
			res.params.add( TechParam.asSegment("calcType", "計算式", 0, RSICalc.CalcType.getAllTexts() ) );
			return res;
		}
	}

	
	/**
	 * DMI
	 */
	static  public class DMI extends OscillatorKind {
		/**
		 * Code 17; fixed range -10 to 110 with guide lines every 25 from 100 down to 0, and a
		 * window width of 3.
		 */
		public DMI() {
			super(17, "DMI");
			fixedMinMax = new Tuple2<>(-10.0, 110.0);
			fixedVScaleLine = Arrays.asList(
				DecimalField.parse("100.000"),
				DecimalField.parse("75.000"),
				DecimalField.parse("50.000"),
				DecimalField.parse("25.000"),
				DecimalField.parse("0.000"));
			flen = 3;
		}		
		
		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {

			// Index 1 is the -DI entry, which has no period, so periods come from 0, 2 and 3.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(2).param.toLong();
			int spanC = (int)info.params.get(3).param.toLong();
			return new DMICalc(spanA, spanB, spanC);
		}

		@Override
		public TechnicalInfo createInfo() {
			// Output idx is matched to calculator result idx directly.
			TechnicalInfo res = new TechnicalInfo() {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					if(curPos != null) {
						// -DI は +DI と同じ期間を表示する
						sb.append( ((idx == 1)? (params.get(idx).text + "[" + params.get(0).param)
								: (params.get(idx).text + "[" + params.get(idx).param)) + "] " );
						// The period shown for idx 1 comes from param 0 because the -DI entry,
						// built by asLineWithCheck, carries none.
						CDecimal cd = calc.getResult(idx, curPos);
						if(cd != null)
							sb.append( cd.toString() );
					}
					return sb.toString();
				}
			};
			res.kind = this;
			res.isDefinedOutputParam = true;
			res.params.add( TechParam.asLine("pdi", "+DI", 14, Color.rgb(153, 0, 255), LineType.LINE) );
			// Its key is "-DI", spelled like the label, where the other keys here are lowercase
			// words.
			res.params.add( TechParam.asLineWithCheck("-DI", "-DI", Color.rgb(0, 204, 0), LineType.LINE) );
			res.params.add( TechParam.asLine("adx", "ADX", 14, Color.rgb(255, 102, 0), LineType.LINE) );
			// ADXR defaults to 14 and passes an extra false.
			res.params.add( TechParam.asLine("adxr", "ADXR", 14, Color.RED, LineType.LINE, false) );
			return res;
		}
	}

	
	/**
	 * RCI
	 */
	static  public class RCI extends OscillatorKind {
		/**
		 * Code 18; fixed range -120 to 120 leaves 20 beyond the outer guide lines at 100 and -100,
		 * with further lines at 50, 0 and -50.
		 */
		public RCI() {
			super(18, "RCI");
			fixedMinMax = new Tuple2<>(-120.0, 120.0);
			fixedVScaleLine = Arrays.asList(
				DecimalField.parse("100.000"),
				DecimalField.parse("50.000"),
				DecimalField.parse("0.000"),
				DecimalField.parse("-50.000"),
				DecimalField.parse("-100.000"));
			flen = 3;
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Three periods read from indexes 0 to 2.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			return new RCICalc(spanA, spanB, spanC);
		}

		@Override
		public TechnicalInfo createInfo() {
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			// Defaults are 6, 10 and 27; spanB passes an extra false.
			res.params.add( TechParam.asLine("spanA", "期間A", 6,  Color.rgb(153, 0, 255),    LineType.LINE) );
			res.params.add( TechParam.asLine("spanB", "期間B",10,Color.rgb(0, 204, 0),    LineType.LINE, false) );
			res.params.add( TechParam.asLine("spanC", "期間C",27, Color.rgb(255, 102, 0),     LineType.LINE) );
			return res;
		}
	}

	
	/**
	 * ROC
	 */
	static  public class ROC extends OscillatorKind {
		/**
		 * Code 19; only the window width of 3 is set, leaving the fixed range and guide lines
		 * null.
		 */
		public ROC() {
			super(19, "ROC");
			flen = 3;
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Three periods read from indexes 0 to 2.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			return new ROCCalc(spanA, spanB, spanC);
		}

		@Override
		public TechnicalInfo createInfo() {
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			// Defaults are 9, 38 and 72; spanA and spanC pass true and spanB false.
			res.params.add( TechParam.asLine("spanA", "期間A", 9, Color.rgb(153, 0, 255),  LineType.LINE, true) );
			res.params.add( TechParam.asLine("spanB", "期間B",38, Color.rgb(0, 204, 0), LineType.LINE, false) );
			res.params.add( TechParam.asLine("spanC", "期間C", 72, Color.rgb(255, 102, 0), LineType.LINE, true) );
			return res;
		}
	}

	
	/**
	 * MACD
	 */
	static  public class MACD extends OscillatorKind
	{
		/**
		 * Code 20; window width -1 and no fixed range or guide lines.
		 */
		public MACD() {
			super(20, "MACD");
			flen = -1;
		}
		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// The two EMA periods are read as doubles, while the signal period at index 3 is read
			// as an int; index 2 is the MACD line toggle.
			Double spanA = info.params.get(0).param.toDouble();
			Double spanB = info.params.get(1).param.toDouble();
			int spanC = (int)info.params.get(3).param.toLong();
			return new MACDCalc(spanA, spanB, spanC);
		}

		@Override
		public TechnicalInfo createInfo() {
			// Params 2 and 3 map to results 0 and 1; the two EMA settings and the divergence
			// entries give an empty string.
			TechnicalInfo res = new TechnicalInfo() {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					if(curPos != null) {
						if(idx == 2) {
							// The MACD label joins the two EMA periods with "-", which are 12 and
							// 26 by default.
							sb.append( "MACD[" + params.get(0).param + "-" + params.get(1).param + "] " );
							CDecimal cd = calc.getResult(0, curPos);
							if(cd != null)
								sb.append( cd.toString() );
						} else if( idx == 3) {
							// The signal label shows its own period (default 9) and result 1.
							sb.append( "平滑シグナル[" + params.get(3).param + "] " );
							CDecimal cd = calc.getResult(1, curPos);
							if(cd!=null)
								sb.append( cd.toString() );
						}
					}
					return sb.toString();
				}
			};
			res.kind = this;
			res.isDefinedOutputParam = true;
			
			// EMA periods are numeric fields with default, lower and upper values 12, 2, 999 and
			// 26, 2, 999.
			res.params.add( TechParam.asParamOnly("emaA", "EMA期間A", new Dates.DecimalField(12, 0), new Dates.DecimalField(2, 0), new Dates.DecimalField(999, 0)) );
			res.params.add( TechParam.asParamOnly("emab", "EMA期間B", new Dates.DecimalField(26, 0), new Dates.DecimalField(2, 0), new Dates.DecimalField(999, 0)) );
			res.params.add( TechParam.asLineWithCheck("macd", "MACD", Color.RED,     LineType.LINE) );
			res.params.add( TechParam.asLine("heikatu", "平滑シグナル", 9, Color.CYAN,     LineType.LINE) );
			
			// The divergence toggle and its four colors come after the signal period, so they do
			// not shift index 3.
			res.params.add( TechParam.asCheckOnly("kairi", "乖離") );
			res.params.add( TechParam.asColorOnly("kairiU", "乖離上(枠)", Color.rgb(153, 153, 153)) );
			res.params.add( TechParam.asColorOnly("kairiUFill", "乖離上(塗)", Color.rgb(153, 153, 153)) );
			res.params.add( TechParam.asColorOnly("kairiD", "乖離下(枠)", Color.rgb(128, 128, 128)) );
			res.params.add( TechParam.asColorOnly("kairiDFill", "乖離下(塗)", Color.rgb(128, 128, 128)) );

			return res;
		}
	}

	
	/**
	 * ウィリアムズ%R
	 */
	static  public class WILLIAMS extends OscillatorKind {
		/**
		 * Code 21; fixed range -100 to 0 with guide lines at -20 and -80, and a window width of 3.
		 */
		public WILLIAMS() {
			super(21, "ウィリアムズ%R");
			fixedMinMax = new Tuple2<>(-100.0, 0.0);
			fixedVScaleLine = Arrays.asList(
				DecimalField.parse("-20.000"),
				DecimalField.parse("-80.000"));
			flen = 3;
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Three periods read from indexes 0 to 2.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			return new WILLIAMSCalc(spanA, spanB, spanC);
		}

		@Override
		public TechnicalInfo createInfo() {
			TechnicalInfo res = new TechnicalInfo();
			res.kind = this;
			// Defaults are 5, 14 and 20; spanA and spanC pass an extra false.
			res.params.add( TechParam.asLine("spanA", "期間A", 5,  Color.rgb(255, 0, 0),          LineType.LINE, false) );
			res.params.add( TechParam.asLine("spanB", "期間B", 14, Color.rgb(0, 255, 255),        LineType.LINE) );
			res.params.add( TechParam.asLine("spanC", "期間C", 20, Color.rgb(153, 153, 153),         LineType.LINE, false) );
			return res;
		}
	}

	
	/**
	 * アルティメットオシレーター
	 */
	static  public class ULTIMATEOSC extends OscillatorKind {
		/**
		 * Code 22; fixed range -10 to 100 with one guide line at 50, and a window width of 3.
		 */
		public ULTIMATEOSC() {
			super(22, "アルティメットオシレーター");
			fixedMinMax = new Tuple2<>(-10.0, 100.0);
			fixedVScaleLine = Arrays.asList(
				DecimalField.parse("50.000"));
			flen = 3;
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// The three periods come from the numeric params at indexes 0 to 2.
			int spanA = (int)info.params.get(0).param.toLong();
			int spanB = (int)info.params.get(1).param.toLong();
			int spanC = (int)info.params.get(2).param.toLong();
			return new ULTIMATEOSCCalc(spanA, spanB, spanC);
		}

		@Override
		public TechnicalInfo createInfo() {
			// Only the line entry at index 3 produces text; the three period settings give an
			// empty string.
			TechnicalInfo res = new TechnicalInfo() {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					// The label lists all three periods joined by "-" and then result 0, the
					// single output line.
					if(curPos!=null && idx == 3) {
						sb.append( "U-OSI[" + params.get(0).param + "-" + params.get(1).param + "-" + params.get(2).param + "] " );
						CDecimal cd = calc.getResult(0, curPos);
						if(cd != null)
							sb.append( cd.toString() );
					}
					return sb.toString();
				}
			};
			res.kind = this;
			res.isDefinedOutputParam = true;
			// Defaults are 7, 14 and 28, each bounded by 2 and 399.
			res.params.add( TechParam.asParamOnly("1", "(1)", new Dates.DecimalField(7,0), new Dates.DecimalField(2,0), new Dates.DecimalField(399,0)) );
			res.params.add( TechParam.asParamOnly("2", "(2)", new Dates.DecimalField(14,0), new Dates.DecimalField(2,0), new Dates.DecimalField(399,0)) );
			res.params.add( TechParam.asParamOnly("3", "(3)", new Dates.DecimalField(28,0), new Dates.DecimalField(2,0), new Dates.DecimalField(399,0)) );
			res.params.add( TechParam.asLineWithCheck("uosi", "U-OSI", Color.rgb(255, 102, 0), LineType.LINE) );
			return res;
		}
	}

	
	/**
	 * RVI
	 */
	static  public class RVI extends OscillatorKind {
		/**
		 * Code 23; window width 5 and no fixed range or guide lines.
		 */
		public RVI() {
			super(23, "RVI");
			flen = 5;
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// A single period, read from param 0.
			int length = (int)info.params.get(0).param.toLong();
			return new RVICalc(length);
		}

		@Override
		public TechnicalInfo createInfo() {
			// Param 0 maps to result 0 and param 1 to result 1.
			TechnicalInfo res = new TechnicalInfo() {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					if(curPos != null) {
						if(idx == 0) {
							sb.append( "RVI[" + params.get(0).param + "] " );
							CDecimal cd = calc.getResult(0, curPos);
							if(cd != null)
								sb.append( cd.toString() );
						} else if( idx == 1 ) {
							// The signal entry has no period of its own, so its label repeats
							// param 0's period.
							sb.append( "Signal[" + params.get(0).param + "] " );
							CDecimal cd = calc.getResult(1, curPos);
							if(cd!=null)
								sb.append( cd.toString() );
						}
					}
					return sb.toString();
				}
			};
			res.kind = this;
			res.isDefinedOutputParam = true;
			// The RVI period defaults to 10.
			res.params.add( TechParam.asLine("rvi", "RVI", 10, Color.CYAN, LineType.LINE) );
			res.params.add( TechParam.asLineWithCheck("signal", "Signal", Color.RED, LineType.LINE) );
			return res;
		}
	}

	
	/**
	 * DMI(TR期間指定)
	 */
	static  public class OLDDMI extends OscillatorKind {
		/**
		 * Code 100 with the same display text "DMI" as code 17; here the TR period is a separate
		 * setting and each line has its own period.
		 */
		public OLDDMI() {
			super(100, "DMI");
			flen = 3;
			fixedMinMax = new Tuple2<>(-10.0, 110.0);
			fixedVScaleLine = Arrays.asList(
				DecimalField.parse("100.000"),
				DecimalField.parse("75.000"),
				DecimalField.parse("50.000"),
				DecimalField.parse("25.000"),
				DecimalField.parse("0.000"));
		}

		@Override
		public TechCalculator createCalculator(TechnicalInfo info) {
			// Five periods are read in order from indexes 0 to 4, one per argument.
			int trLength = (int)info.params.get(0).param.toLong();
			int pdiLength = (int)info.params.get(1).param.toLong();
			int mdiLength = (int)info.params.get(2).param.toLong();
			int adxLength = (int)info.params.get(3).param.toLong();
			int adxrLength = (int)info.params.get(4).param.toLong();
			return new OLDDMICalc(trLength, pdiLength, mdiLength, adxLength, adxrLength);
		}

		@Override
		public TechnicalInfo createInfo() {
			// Output idx is matched to result idx for the four lines; idx 0 is the TR setting and
			// gets an empty string.
			TechnicalInfo res = new TechnicalInfo() {
				@Override
				public String createParamStr(int idx, TechCalculator calc, Integer curPos) {
					StringBuilder sb = new StringBuilder();
					if(curPos != null && idx != 0) {
						sb.append( params.get(idx).text + "[" + params.get(idx).param + "] " );
						CDecimal cd = calc.getResult(idx, curPos);
						if(cd != null)
							sb.append( cd.toString() );
					}
					return sb.toString();
				}
			};
			res.kind = this;
			res.isDefinedOutputParam = true;
			// TR defaults to 2 with bounds 2 and 399.
			res.params.add( TechParam.asParamOnly("tr", "TR", new Dates.DecimalField(2L, 0), new Dates.DecimalField(2L, 0), new Dates.DecimalField(399L, 0)) );
			// The four line periods all default to 14.
			res.params.add( TechParam.asLine("pdi", "+DI", 14, Color.rgb(153, 0, 255), LineType.LINE) );
			res.params.add( TechParam.asLine("mdi", "-DI", 14, Color.rgb(0, 204, 0), LineType.LINE) );
			res.params.add( TechParam.asLine("adx", "ADX", 14, Color.rgb(255, 102, 0), LineType.LINE) );
			res.params.add( TechParam.asLine("adxr", "ADXR", 14, Color.RED, LineType.LINE) );
			return res;
		}
	}
}
