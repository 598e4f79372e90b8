/*
 * Edits the DMI settings. Param indexes 0 to 3 each get a switch, color and line type, while only
 * params 0, 2 and 3 carry a period, held in three list slots. loadSetting and loadDefaultSetting
 * rebuild the lists from the stored TechnicalInfo or a freshly created one, and applySetting maps
 * them back by index; params past index 3 are ignored. A separate check row in the footer toggles
 * the is_show_technical_olddmi flag of the chart common settings rather than a DMI param.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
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
public class ChartDmiSetting extends BaseChartSetting{  
    /**
     * Check row for the old-DMI flag; it is created in setupViewForCustomize and read by
     * applySetting, so that method must have run first.
     */
    private ChartSettingRowView rowOldDmi; 
    
    public ChartDmiSetting(MainActivity mainActivity){
        super(mainActivity);
        setTitle(R.string.CHART_SETTING_DMI);
    }

    /**
     * Empties all five lists, default colors included; of the loaders, only loadSetting refills
     * the default colors afterwards.
     */
    private void clear() {
        mSettingValues.clear();
        mSwitchStateValues.clear();
        mSettingColorValues.clear();
        mDefaultColorValues.clear();
        mSettingLineTypeValues.clear();
    }

    @Override
    protected void applySetting() {
        TechnicalInfo ti = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.DMI);
        for(int i=0; i<ti.params.size(); i++){
            TechParam param = ti.params.get(i);
            Dates.DecimalField d;
            // params 0, 2 and 3 carry a period; param 1 shares the period column of param 0
            if(i==0 || i==2 || i==3){
                // Maps the param index to its period slot: 0 to 0, 2 to 1, 3 to 2.
                int index = i == 0 ? i: i-1;
                d = new Dates.DecimalField(mSettingValues.get(index),0);
                param.param = d;
            }
            // The switch, color and line type lists have one slot for each param 0 to 3, so the
            // param index is used directly.
            if(i==0 || i==1 || i==2 || i==3){
                param.enabled = mSwitchStateValues.get(i);
                param.lineColor = mSettingColorValues.get(i);
                param.lineType = mSettingLineTypeValues.get(i);
            }
        }   
        
        // The old-DMI choice is saved on the common chart settings, not on the DMI info.
        getMainActivity().getFXManager().getAppSettings().getChartCommonSettings().is_show_technical_olddmi=rowOldDmi.getParamEnabled();
    }

    @Override
    protected void initView() {
        
        Collection<String> periodsOption = new ArrayList<>();      
        //期間Ｉ
        for(int i= 2; i<=999; ++i){
            periodsOption.add(String.valueOf(i));
        }
        // A switch-only column is added before the three period columns, whose options run from
        // "2" to "999".
        addSettingColumnSwitchOnly(true);
        addSettingColumn("+DI    -DI", periodsOption.toArray(new String[1]), true);
        addSettingColumn("ADX", periodsOption.toArray(new String[1]), true);
        addSettingColumn("ADXR", periodsOption.toArray(new String[1]), true);

        addSettingColorColumn("",true);
        addSettingColorColumn("",true);
        addSettingColorColumn("",true);
        addSettingColorColumn("",true);
        
        addSettingLineType("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);
        
        // Titles are appended in the order of color list indexes 0 to 3.
        mTitlesColorPicker.add("+DI");
        mTitlesColorPicker.add("-DI");
        mTitlesColorPicker.add("ADX");
        mTitlesColorPicker.add("ADXR");
    }
        
    @Override
    protected void loadDefaultSetting() {
        // Clearing first keeps repeated loads from appending to earlier entries; the filter yields
        // three period slots and four slots in each of the other lists.
        clear();
        TechnicalInfo info = TechnicalKind.DMI.createInfo();
        for(int i=0; i<info.params.size(); i++){
            TechParam param = info.params.get(i);
            if(i == 0 || i == 2 || i == 3){
                mSettingValues.add((int)param.param.toUnscaledAtScale());
            }
            if(i == 0 || i == 1 || i == 2 || i == 3){
                mSwitchStateValues.add(param.enabled);
                mSettingColorValues.add(param.lineColor);
                mSettingLineTypeValues.add(param.lineType);
            }
        }        
    }

    @Override
    protected void loadSetting() {
        clear();
        TechnicalInfo ti = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.DMI);
        
        for(int i=0; i<ti.params.size(); i++){
            TechParam  param = ti.params.get(i);
            if(i == 0 || i == 2 || i == 3){
                mSettingValues.add((int)param.param.toUnscaledAtScale());
            }
            if(i == 0 || i == 1 || i == 2 || i == 3){
                mSwitchStateValues.add(param.enabled);
                mSettingColorValues.add(param.lineColor);
                mSettingLineTypeValues.add(param.lineType);
            }
        }

        // Default colors come from a fresh default info for params 0 to 3, matching
        // mSettingColorValues by index.
        TechnicalInfo info = TechnicalKind.DMI.createInfo();
        for(int i=0; i<info.params.size(); i++){
            TechParam prm = info.params.get(i);
            if(i == 0 || i == 1 || i == 2 || i == 3){
                mDefaultColorValues.add(prm.lineColor);
            }
        }
    }
    
    @Override
    public void setupViewForCustomize(){
        float dp = getContext().getResources().getDisplayMetrics().density;
        
        LinearLayout footer = (LinearLayout)findViewById(R.id.layout_setting_footer);
        
        // White divider above the old-DMI row; its height truncates 0.5 dp to whole pixels, so
        // density 3.0 gives 1 px.
        View divider = new View(getContext());
        divider.setBackgroundColor(Color.WHITE);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(0.5*dp)));
        footer.addView(divider);
        
        // A check-only param, seeded from the saved flag, drives the row.
        TechParam paramOLD = TechParam.asCheckOnly("showOldDmi", getResources().getString(R.string.CHART_SETTING_OLDDMI));
        paramOLD.enabled = getMainActivity().getFXManager().getAppSettings().getChartCommonSettings().is_show_technical_olddmi;
        
        // Anonymous row that attaches a click listener whenever setParam runs and a switch exists.
        // Turning the switch on shows a notice dialog; turning it off does nothing here.
        rowOldDmi = new ChartSettingRowView(mMainActivity) {   
            @Override
            public void setParam(TechParam param) {
                super.setParam(param);
                final ChartSettingRowView row = this;
                if(switchBtn != null){
                    switchBtn.setOnClickListener(v -> {
                        if(row.switchBtn.isChecked()){
                            String msg = "「旧バージョンのDMI」が使用可能になりました。"
                                    +"\nテクニカル選択画面に戻り、選択してください";
                            ChartDmiSetting.this.showErrorDialog(null, msg, "OK", null);
                        }
                    });
                }
            }          
        };
        rowOldDmi.build(paramOLD);        
        
        ChartSettingListView rowLayoutOldDmi = new ChartSettingListView(getContext());
        rowLayoutOldDmi.addView(rowOldDmi);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);  
        // Only a 10 dp left margin, with no bottom gap.
        layoutParams.setMargins((int)(dp*10), 0, 0, 0); 
        footer.addView(rowLayoutOldDmi,layoutParams);
    }
}
