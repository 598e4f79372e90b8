/*
 * Reads small XML list files into model objects with a pull parser: settings from a raw resource
 * and theme descriptions from an asset. Both methods walk every parser event, fill the current
 * object from string elements (and, for settings, integer elements), and close it on each dict end
 * tag, appending it unless the list already contains an equal item. Any exception is logged and
 * ends parsing, returning whatever was collected, so an unreadable file yields an empty or partial
 * list rather than an error. The input stream is closed in finally either way.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.ralvovik.v2.theme.ThemeInfo;

import org.xmlpull.v1.XmlPullParser;

public class ResultXmlParser {
    
    private static final String TAG = "ResultXmlParser";

    /**
     * Only static methods are offered, so no instances are made.
     */
    private ResultXmlParser() {}
    
    /**
     * rawリソースのXMLから設定一覧を読み込む
     */
    public static ArrayList<SettingDictionary> parseSettings(Context context, int xmlResId) {
        
        ArrayList<SettingDictionary> listData = new ArrayList<SettingDictionary>();
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(xmlResId);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            
            String tag;
            int type = parser.getEventType();
            // The item being filled; inside one dict a repeated integer or string element
            // overwrites the earlier value.
            SettingDictionary data = new SettingDictionary();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if ("integer".equals(tag)) {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, so the next() below moves past it and that end tag never reaches
                        // the END_TAG case.
                        data.setValue(parser.nextText());
                    } else if ("string".equals(tag)) {
                        data.setLabel(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    if ("dict".equals(tag)) {
                        // Duplicates are found with contains, that is SettingDictionary.equals; a
                        // dict with no integer or string child still yields an empty item.
                        if (!listData.contains(data)) listData.add(data);
                        data = new SettingDictionary();
                    }
                    break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            // Items added before the failure stay in the returned list.
            Log.w(TAG, "parseSettings exception" + e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {}
        }
        
        return listData;
    }


    /**
     * Same walk as parseSettings over an asset file, but a ThemeInfo has only string fields, so
     * they are matched by their position inside each dict.
     */
    public static ArrayList<ThemeInfo> parseTheme(Context context, String filename) {
        
        ArrayList<ThemeInfo> listData = new ArrayList<ThemeInfo>();
        InputStream in = null;
        try {
            in = context.getAssets().open(filename);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            
            String tag;
            int type = parser.getEventType();
            ThemeInfo data = new ThemeInfo();
            // dict内のstring要素を出現順に各項目へ割り当てる
            int counter = 0;
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if ("string".equals(tag)) {
                        // Position 0 is the id, 1 the name, 2 the text font, 3 the bold font and 4
                        // the number font; a sixth or later string is skipped, though the counter
                        // still advances.
                        switch (counter) {
                        case 0: data.setId(parser.nextText()); break;
                        case 1: data.setName(parser.nextText()); break;
                        case 2: data.setTextFontName(parser.nextText()); break;
                        case 3: data.setBoldFontName(parser.nextText()); break;
                        case 4: data.setNumberFontName(parser.nextText()); break;
                        }
                        counter++;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    if ("dict".equals(tag)) {
                        if (!listData.contains(data)) listData.add(data);
                        data = new ThemeInfo();
                        // Reset so the next dict starts again at the id position.
                        counter = 0;
                    }
                    break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {}
        }
        
        return listData;
    }

}
