/*
 * Holds a theme's id, display name and three font names (text, bold, number) as mutable strings,
 * filled either by the five-argument constructor or by the setters and read back through matching
 * getters.
 */
package jp.ralvovik.v2.theme;

public class ThemeInfo {
	/**
	 * Every field starts as an empty string, so each getter returns "" rather than null until a
	 * setter runs. The five-argument constructor stores its arguments as given, nulls included.
	 */
	private String mId = "";
	private String mName = "";

	private String mTextFontName = "";
	private String mBoldFontName = "";
	private String mNumberFontName = "";
	
	public ThemeInfo() {
		
	}
	
	public ThemeInfo(String id, String name, String textFontName, String boldFontName, 
			String numberFontName) {
		mId = id;
		mName = name;
		mTextFontName = textFontName;
		mBoldFontName = boldFontName;
		mNumberFontName = numberFontName;
	}
	public String getBoldFontName() {
		return mBoldFontName;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getNumberFontName() {
		return mNumberFontName;
	}

	public String getTextFontName() {
		return mTextFontName;
	}

	public void setBoldFontName(String boldFontName) {
		mBoldFontName = boldFontName;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public void setNumberFontName(String numberFontName) {
		mNumberFontName = numberFontName;
	}

	public void setTextFontName(String textFontName) {
		mTextFontName = textFontName;
	}
	
}
