/*
 * Holds an indicator kind with its setting items and converts them to and from a save map made of
 * the kind code plus a params list of per-item maps. Loading starts from the defaults that
 * kind.createInfo supplies and overlays each saved entry whose id matches an item. Field errors
 * are reported through ErrorStack, whose kindName and id are set before each item so that messages
 * name it. createCalculator and init also delegate to the kind.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import static jp.ralvovik.util.CollectionUtils.joinMapped;
import static jp.ralvovik.util.CollectionUtils.map2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.CollectionUtils.Mapper;
import jp.ralvovik.util.CollectionUtils.Predicate;
import jp.ralvovik.util.Logger;

/**
 * 追加指標の設定に係るデータ保持クラス
 */
public class TechnicalInfo {
	public TechnicalKind kind;
	public List<TechParam> params = new ArrayList<TechParam>();
	public List<String> paramSeq = new ArrayList<String>();
	public Boolean isDefinedOutputParam = false;

	public TechnicalInfo() {}

	public TechnicalInfo(Boolean isDefinedOutputParam) {
		this.isDefinedOutputParam = isDefinedOutputParam;
	}

	public TechnicalInfo(List<String> paramSeq, Boolean isDefinedOutputParam) {
		this.paramSeq = paramSeq;
		this.isDefinedOutputParam = isDefinedOutputParam;
	}

	public static class ErrorStack {
		final public List<String> errorQueue = new LinkedList<String>();
		public String kindName = "";
		public String id = "";
		public void addParamError(String key, String errorStr) {
			// Each message is logged and queued, tagged with the kind and item id that are current
			// at the time of the call.
			String msg = errorStr + String.format(" kind:%s, id:%s, key:%s", this.kindName, this.id, key);
			Logger.error("TechParam", msg);
			this.errorQueue.add(msg);
		}
		public boolean isEmpty(){
			return this.errorQueue.isEmpty();
		}
	}
	
	/**
	 * 保存データから設定データを生成する
	 */
	public static TechnicalInfo createBySaveParam(Map<String, Object> saveParams, ErrorStack errorStack) {
		// The kind entry must be an Integer; any other type fails the cast and a missing one fails
		// unboxing, both with an exception.
		TechnicalKind kind = TechnicalKind.getByCode( (int)(Integer)saveParams.get("kind") );

		@SuppressWarnings("unchecked")
		TechnicalInfo info = kind.createInfo();
		errorStack.kindName = kind.text;
		
		// Without a params list, the defaults from createInfo are returned unchanged.
		if (saveParams.containsKey("params")) {
			List<Map<String, Object>> techSaveParamList = (List<Map<String, Object>>)saveParams.get("params");
			for(TechParam techParam : info.params){
				Map<String, Object> techSaveParam =
					CollectionUtils.findFirst(
						techSaveParamList,
						(Predicate<Map<String, Object>>) tech -> {
							// The first saved entry with a matching id wins, and saved entries
							// whose id matches no item are ignored.
							return tech.containsKey("id") && tech.get("id").equals(techParam.id);
						}
					);
				
				if(techSaveParam != null) {
					// Set before loading so that errors from setSaveParam carry this item's id.
					errorStack.id = techParam.id;
					techParam.setSaveParam(techSaveParam, errorStack);
				}
			}
		}
		
		return info;
	}
	

	/**
	 * 設定に応じた計算機を作成する
	 */
	public TechCalculator createCalculator() {
		return kind.createCalculator(this);
	}
	
	public String createParamStr(int no, TechCalculator calc, Integer out) {
		return null;
	}
	
	/**
	 * 保存用の内部パラメーターデータを取得する
	 */
	public Map<String, Object> getSaveParam() {
		Map<String, Object> saveParam = new HashMap<String, Object>();
		saveParam.put("kind", kind.code);
		saveParam.put("params",
			map2(
				params,
				(Mapper<TechParam, Map<String, Object>>) p -> {
					return p.getSaveParam();
				}
			)
		);
		return saveParam;
	}

	/**
	 * 初期状態の設定データを生成する
	 */
	public TechnicalInfo init(){
		return kind.createInfo();
	}

	/**
	 * 種別とパラメーターの一覧を文字列で返す
	 */
	@Override
	public String toString(){
		return "TechnicalInfo("+ this.kind.toString() +") : " + joinMapped(params, p->p.toString(), "", ",", "");
	}
}
