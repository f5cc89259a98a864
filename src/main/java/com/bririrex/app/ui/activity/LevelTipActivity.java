/*
 * Shows how experience points are earned and the experience range of each of ten levels, using two
 * parcelable lists from the launching intent. onCreate reads the lists, sets up the action bar and
 * finds the views before filling them, since the fill step writes into those views. parseRules
 * turns the gain rules into the hour, minute and count values that checkAppInitialized formats.
 * startVerifyPhoneActivity turns each level's maximum into a from–to range.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.grade.ExpLevel;

import java.util.ArrayList;

public class LevelTipActivity extends AbsActionbarActivity {
    
    private ActionBar actionBar;
    private TextView deviceRuleText;
    private TextView appRuleText;
    private TextView level1ExpText;
    private TextView level2ExpText;
    private TextView level3ExpText;
    private TextView level4ExpText;
    private TextView level5ExpText;
    private TextView level6ExpText;
    private TextView level7ExpText;
    private TextView level8ExpText;
    private TextView level9ExpText;
    private TextView level10ExpText;
    /**
     * Filled from the rule with code 22 in parseRules; it stays 0 when no such rule is present,
     * and the text then shows 0.
     */
    private double deviceRuleHours;
    private double appRuleMinutes;
    private double appRuleMaxNumber;
    /**
     * Both lists are replaced in onDeviceConfirmed by the intent extras, so either can become null
     * if its extra is missing.
     */
    private ArrayList<ExpLevel> levelExpList = new ArrayList<ExpLevel>();
    private ArrayList<AddRule> addRules = new ArrayList<AddRule>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_tip);
        onDeviceConfirmed();
        setupActionBar();
        findViews();
        saveRunningTime();
    }
    
    private void onDeviceConfirmed(){
        // level_max_explist holds each level's maximum experience in level order; gain_exp_rule
        // holds the earning rules, keyed by code.
        levelExpList = getIntent().getParcelableArrayListExtra("level_max_explist");
        addRules = getIntent().getParcelableArrayListExtra("gain_exp_rule");
    }
    
    @Override
    protected boolean isDeviceConnectionRequired() {
        return false;
    }
    
    private void saveRunningTime(){
        parseRules();
        checkAppInitialized();
        startVerifyPhoneActivity();
    }
    
    private void checkAppInitialized(){
        // The (int) casts drop fractions before formatting, so 1.5 hours is shown as 1 and 2.9
        // minutes as 2.
        deviceRuleText.setText(String.format(getString(R.string.level_how_getxp_fromdevice_text), ((int)deviceRuleHours) + ""));
        String appRuleS = String.format(getString(R.string.level_how_getxp_fromapp_text), ((int)appRuleMinutes)+"", ((int)appRuleMaxNumber)+"");
        appRuleText.setText(appRuleS);
    }
    
    private void startVerifyPhoneActivity(){
        // A non-empty list must hold at least ten entries, because levels 1 to 10 read indexes 0
        // to 9.
        if (levelExpList !=null && !levelExpList.isEmpty()) {
            level1ExpText.setText(String.format(getString(R.string.level_exp_text), "0",((int) levelExpList.get(0).maxExp)+""));
            // Each level runs from one above the previous level's truncated maximum up to its own;
            // with maxExp 100 and 300 for the first two entries, level 1 shows 0–100 and level 2
            // shows 101–300.
            level2ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(0).maxExp + 1)+"",((int) levelExpList.get(1).maxExp)+""));
            level3ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(1).maxExp + 1)+"",((int) levelExpList.get(2).maxExp)+""));
            level4ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(2).maxExp + 1)+"",((int) levelExpList.get(3).maxExp)+""));
            level5ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(3).maxExp + 1)+"",((int) levelExpList.get(4).maxExp)+""));
            level6ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(4).maxExp + 1)+"",((int) levelExpList.get(5).maxExp)+""));
            level7ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(5).maxExp + 1)+"",((int) levelExpList.get(6).maxExp)+""));
            level8ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(6).maxExp + 1)+"",((int) levelExpList.get(7).maxExp)+""));
            level9ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(7).maxExp + 1)+"",((int) levelExpList.get(8).maxExp)+""));
            level10ExpText.setText(String.format(getString(R.string.level_exp_text), ((int) levelExpList.get(8).maxExp + 1)+"",((int) levelExpList.get(9).maxExp)+""));
        }
    }
    
    private void findViews(){
        deviceRuleText = (TextView)findViewById(R.id.device_level_up_rule);
        appRuleText= (TextView)findViewById(R.id.app_level_up_rule);
        level1ExpText= (TextView)findViewById(R.id.level1_required_exp);
        level2ExpText= (TextView)findViewById(R.id.level2_required_exp);
        level3ExpText= (TextView)findViewById(R.id.level3_required_exp);
        level4ExpText= (TextView)findViewById(R.id.level4_required_exp);
        level5ExpText= (TextView)findViewById(R.id.level5_required_exp);
        level6ExpText= (TextView)findViewById(R.id.level6_required_exp);
        level7ExpText= (TextView)findViewById(R.id.level7_required_exp);
        level8ExpText= (TextView)findViewById(R.id.level8_required_exp);
        level9ExpText= (TextView)findViewById(R.id.level9_required_exp);
        level10ExpText= (TextView)findViewById(R.id.level10_required_exp);
    }
    
    private void setupActionBar(){
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.level_title);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**解析规则**/
    private void parseRules(){
        // Entries with other codes are ignored, and if a code repeats, the last entry wins.
        if (addRules !=null && !addRules.isEmpty()) {
            for (AddRule addRule: addRules) {
                switch(addRule.code){
                case 22:
                    // The rule value is divided into hours, so 7200 becomes 2.0.
                    deviceRuleHours = addRule.rule/3600.0;
                    break;
                case 21:
                    // The rule value is divided by 60, so 300 becomes 5.0; maxNumber is copied
                    // unchanged.
                    appRuleMinutes = addRule.rule/60.0;
                    appRuleMaxNumber = addRule.maxNumber;
                    break;
                default:
                    break;
                }
            }
        }
    }
}
