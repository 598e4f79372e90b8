/*
 * Edits the Bollinger band settings. Four parallel lists from the base class hold a period, three
 * sigma values, and each line's switch, color and line type, while three extra rows hold only the
 * switch and color of params 4 to 6. loadSetting and loadDefaultSetting fill these through
 * setSetting, from the stored TechnicalInfo or a freshly created one, and applySetting writes them
 * back into the stored info. setupViewForCustomize creates the extra rows, so it must run before
 * loadDefaultSetting or applySetting, which dereference them. initView builds the option lists the
 * columns choose from.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingListView;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingRowView;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartBollingerSetting extends BaseChartSetting{
    /**
     * Rows for params 4, 5 and 6, which carry only enabled state and color; these stay null until
     * setupViewForCustomize assigns them.
     */
    private ChartSettingRowView  rowSigA;
    private ChartSettingRowView  rowSigB;
    private ChartSettingRowView  rowSigC;
    
    public ChartBollingerSetting(MainActivity mainActivity){
        super(mainActivity);
        setTitle(R.string.CHART_SETTING_BOLL);
    }
    
    /**
     * Rebuilds the four lists in param order 0 to 3, so each list index matches the param index
     * applySetting reads back. Param 0 goes in as its unscaled period. Each sigma is stored as 1
     * plus its value times 100, rounded, so 2.0 becomes 201 and 0.5 becomes 51. The default color
     * list is left as it was.
     */
    private void setSetting(TechnicalInfo info) {   
        mSettingValues.clear();
        mSwitchStateValues.clear();
        mSettingColorValues.clear();
        mSettingLineTypeValues.clear();
        
        TechParam param = info.params.get(0);
        mSettingValues.add((int) param.param.toUnscaledAtScale());
        mSwitchStateValues.add(param.enabled);
        mSettingColorValues.add(param.lineColor);
        mSettingLineTypeValues.add(param.lineType);
        
        param = info.params.get(1);
        int sigA =  (int) Math.round(100* param.param.toDouble());
        mSettingValues.add(1+sigA);
        mSwitchStateValues.add(param.enabled);       
        mSettingColorValues.add(param.lineColor);
        mSettingLineTypeValues.add(param.lineType);
        
        param = info.params.get(2);
        int sigB =  (int) Math.round(100* param.param.toDouble());
        mSettingValues.add(1+sigB);
        mSwitchStateValues.add(param.enabled);
        mSettingColorValues.add(param.lineColor);
        mSettingLineTypeValues.add(param.lineType);
        
        param = info.params.get(3);
        int sigC=  (int)Math.round(100* param.param.toDouble());
        mSettingValues.add(1+sigC);
        mSwitchStateValues.add(param.enabled);
        mSettingColorValues.add(param.lineColor);
        mSettingLineTypeValues.add(param.lineType);
    }
    
    /**
     * Writes the edited values into the stored Bollinger TechnicalInfo obtained here, replacing
     * each param's fields in place.
     */
    @Override
    protected void applySetting() {
        Dates.DecimalField d;
        TechnicalInfo ti = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.BOLLINGERBANDS);
        TechParam param = ti.params.get(0);
        d = new Dates.DecimalField(mSettingValues.get(0),0);
        param.param = d;
        param.enabled = mSwitchStateValues.get(0);
        param.lineColor = mSettingColorValues.get(0);
        param.lineType = mSettingLineTypeValues.get(0);
        
        param = ti.params.get(1);
        // Removes the offset that setSetting added and uses the rest as the value at scale 2, so a
        // stored 201 becomes DecimalField(200, 2); params 2 and 3 below follow the same rule.
        d = new Dates.DecimalField(mSettingValues.get(1)-1,2);
        param.param = d;
        param.enabled = mSwitchStateValues.get(1);
        param.lineColor = mSettingColorValues.get(1);
        param.lineType = mSettingLineTypeValues.get(1);
        
        param = ti.params.get(2);
        d = new Dates.DecimalField(mSettingValues.get(2)-1,2);
        param.param = d;
        param.enabled = mSwitchStateValues.get(2);
        param.lineColor = mSettingColorValues.get(2);
        param.lineType = mSettingLineTypeValues.get(2);
        
        param = ti.params.get(3);
        d = new Dates.DecimalField(mSettingValues.get(3)-1,2);
        param.param = d;
        param.enabled = mSwitchStateValues.get(3);
        param.lineColor = mSettingColorValues.get(3);
        param.lineType = mSettingLineTypeValues.get(3);
        
        // Params 4 to 6 take only enabled state and color from the extra rows; their other fields
        // keep what the stored info already had.
        param = ti.params.get(4);
        param.enabled = rowSigA.getParamEnabled();
        param.lineColor = rowSigA.getParamColor();

        param = ti.params.get(5);
        param.enabled = rowSigB.getParamEnabled();
        param.lineColor = rowSigB.getParamColor();

        param = ti.params.get(6);
        param.enabled = rowSigC.getParamEnabled();
        param.lineColor = rowSigC.getParamColor();   
    }
    
    @Override
    protected void initView() {
            
        Collection<String> periodsOption = new ArrayList<String>();
        getResources();
        
        //期間Ｉ
        for(int i=2; i<=999; ++i){
            periodsOption.add(String.valueOf(i));
        }
        addSettingColumn("基準線", periodsOption.toArray(new String[1]), true);
        //range
        int j=1;
        periodsOption.clear();
        while(j <1000){
            periodsOption.add(String.format("%.2f", 0.01*j));
            j++;
        }
        addSettingColumn("σA", periodsOption.toArray(new String[1]), true);
        addSettingColumn("σB", periodsOption.toArray(new String[1]), true);
        addSettingColumn("σC", periodsOption.toArray(new String[1]), true);
       
        // One color column and one line type column for each of the four entries that setSetting
        // fills.
        addSettingColorColumn("",true);
        addSettingColorColumn("",true);
        addSettingColorColumn("",true);
        addSettingColorColumn("",true);

        addSettingLineType("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);
        
        // Assigns the same list object, so the color picker shows whatever mTitles holds, and any
        // later change to one list shows in the other.
        mTitlesColorPicker = mTitles;
    }

    @Override
    protected void loadDefaultSetting() {
        // A fresh default info feeds both the four columns and the three extra rows.
        TechnicalInfo info = TechnicalKind.BOLLINGERBANDS.createInfo();
        setSetting(info);
        rowSigA.setParam(info.params.get(4));
        rowSigB.setParam(info.params.get(5));
        rowSigC.setParam(info.params.get(6));
    }

    @Override
    protected void loadSetting() {
        // Current values come from the stored info, while default colors for params 0 to 3 come
        // from a fresh default info, in the same order as mSettingColorValues.
        TechnicalInfo ti = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.BOLLINGERBANDS);
        setSetting(ti);
        
        TechnicalInfo info = TechnicalKind.BOLLINGERBANDS.createInfo();
        mDefaultColorValues.clear();
        
        TechParam prm = info.params.get(0);
        this.mDefaultColorValues.add(prm.lineColor);

        prm = info.params.get(1);
        this.mDefaultColorValues.add(prm.lineColor);

        prm = info.params.get(2);
        this.mDefaultColorValues.add(prm.lineColor);
        
        prm = info.params.get(3);
        this.mDefaultColorValues.add(prm.lineColor);
    }
    
    @Override
    public void setupViewForCustomize(){        
        // Density converts the 10 dp margin below into pixels; for example, density 2.0 gives 20
        // px.
        float dp = getContext().getResources().getDisplayMetrics().density;
        TechnicalInfo ti = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.BOLLINGERBANDS);
        TechnicalInfo info_default = TechnicalKind.BOLLINGERBANDS.createInfo();
        
        // Each row is built from the stored param and keeps the default color of the same param
        // index for later use.
        rowSigA = new ChartSettingRowView(mMainActivity);
        rowSigA.build(ti.params.get(4));
        rowSigA.defaultColor = info_default.params.get(4).lineColor;
        
        rowSigB = new ChartSettingRowView(mMainActivity);
        rowSigB.build(ti.params.get(5));
        rowSigB.defaultColor = info_default.params.get(5).lineColor;
        
        rowSigC = new ChartSettingRowView(mMainActivity);
        rowSigC.build(ti.params.get(6));
        rowSigC.defaultColor = info_default.params.get(6).lineColor;
        
        ChartSettingListView rowLayoutSigma = new ChartSettingListView(getContext());
        rowLayoutSigma.addView(rowSigA);
        rowLayoutSigma.addView(rowSigB);
        rowLayoutSigma.addView(rowSigC);
        
        // The three rows are grouped in one list view inside the extra settings area, with left
        // and bottom margins and no top or right margin.
        LinearLayout layoutUsers = (LinearLayout)findViewById(R.id.layout_setting_extra);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int marginForBorder = (int)(dp*10);
        layoutParams.setMargins(marginForBorder, 0, 0, marginForBorder);
        layoutUsers.addView(rowLayoutSigma,layoutParams);
    }
}
