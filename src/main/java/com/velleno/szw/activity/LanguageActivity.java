/*
 * Language-selection screen that lists fifteen languages and checks the row whose country matches
 * the current resource locale. Tapping a row stores a country code under a preference key, sets a
 * matching locale on the resources' Configuration object, moves the checkmark and shows a toast.
 * The order in which setUpView adds rows fixes the positions used by both switch statements and by
 * the code arrays in onItemClick, so the three must be kept in step. mPosition is the state shared
 * between setup and clicks.
 */
package com.velleno.szw.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velleno.szw.R;
import com.velleno.szw.adapter.LanguageListAdapter;
import com.velleno.szw.model.LanguageModel;
import com.velleno.szw.util.DoubleClickAble;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ImageView backBtn;
    private ImageView keepBtn;
    private TextView mTitle;

    private List<LanguageModel> languageModelList;
    private ListView mListView;
    private LanguageListAdapter languageListAdapter;
    /**
     * 语言配置
     */
    private static final String SP_FILE = "P2PViewCam";//sharepreferences
    private static final String LOCAL_LANGUAGE = "local_language";
    private static final String SIMPLIFIED_CHINESE = "CN";//简体
    private static final String TRADITIONAL_CHINESE = "TW";//繁体
    private static final String ENGLISH_S = "US";//英文
    private static final String ENGLISH_K = "UK";//英文
    private SharedPreferences sharedPreferences;
    private static final String JAPAN = "JP";//日文
    private static final String GERMAN = "DE";//德文
    private static final String ITALIAN = "IT";//意大利文
    private static final String VIETNAMESE = "VN";//越南
    private static final String KOREAN = "KR" ;//韩语
    private static final String FRANCE = "FR" ;//法语
    private static final String PORTUGUESE = "PT" ;//葡萄牙语
    private static final String THAI = "TH" ;//泰语
    private static final String SPANISH = "ES" ;//西班牙语
    private static final String POLISH = "PL" ;//波兰语
    private static final String INDONESIAN = "ID" ;//印尼语
    private static final String TURKEY = "TR";//土耳其语

    /**
     * Row index of the checked language; setUpView sets it from the current locale, and
     * onItemClick moves it.
     */
    private int mPosition;//当前语言位置
    @Override
    public void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_change_language);
    }

    @Override
    public void setUpView() {
        mListView = (ListView) findViewById(R.id.lv_language);
        backBtn = (ImageView) findViewById(R.id.iv_left_back);
        keepBtn = (ImageView) findViewById(R.id.iv_right_back);
        mTitle = (TextView) findViewById(R.id.tv_top_title);
        mTitle.setText(getString(R.string.language_set));
        keepBtn.setVisibility(View.GONE);
        backBtn.setBackgroundResource(R.drawable.top_back_left_selector);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The add order below defines rows 0 to 14; note that Turkish is row 4, between Japanese
        // and German.
        languageModelList = new ArrayList<>();
        LanguageModel model = new LanguageModel(getString(R.string.language_set_zh), false);
        LanguageModel model2 = new LanguageModel(getString(R.string.language_set_zhTW), false);
        LanguageModel model3 = new LanguageModel(getString(R.string.language_set_en), false);

        LanguageModel model4 = new LanguageModel(getString(R.string.lang_jp), false);
        LanguageModel model5 = new LanguageModel(getString(R.string.lang_turkey), false);

        LanguageModel deModel = new LanguageModel(getString(R.string.language_set_de), false);
        LanguageModel itModel = new LanguageModel(getString(R.string.language_set_it), false);
        LanguageModel vnModel = new LanguageModel(getString(R.string.lang_Vietnamese), false);
        LanguageModel krModel = new LanguageModel(getString(R.string.lang_Korean), false);
        LanguageModel frModel = new LanguageModel(getString(R.string.lang_France), false);
        LanguageModel ptModel = new LanguageModel(getString(R.string.lang_Portuguese), false);
        LanguageModel thModel = new LanguageModel(getString(R.string.lang_Thai), false);
        LanguageModel esModel = new LanguageModel(getString(R.string.lang_Spanish), false);
        LanguageModel plModel = new LanguageModel(getString(R.string.lang_Polish), false);
        LanguageModel idModel = new LanguageModel(getString(R.string.lang_Indonesian), false);

        languageModelList.add(model);
        languageModelList.add(model2);
        languageModelList.add(model3);
        languageModelList.add(model4);
        languageModelList.add(model5);
        languageModelList.add(deModel);
        languageModelList.add(itModel);
        languageModelList.add(vnModel);
        languageModelList.add(krModel);
        languageModelList.add(frModel);
        languageModelList.add(ptModel);
        languageModelList.add(thModel);
        languageModelList.add(esModel);
        languageModelList.add(plModel);
        languageModelList.add(idModel);

        // Only the country part of the locale is compared; for example, a TW country checks row 1,
        // and an empty or unlisted country falls through to the English row 2.
        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        Log.e("dev_",country);
        switch (country){
            case SIMPLIFIED_CHINESE://中文
                model.setIsCheck(true);
                mPosition = 0;
                break;
            case TRADITIONAL_CHINESE://繁体
                model2.setIsCheck(true);
                mPosition = 1;
                break;
            case ENGLISH_S://英语
                model3.setIsCheck(true);
                mPosition = 2;
                break;
            case ENGLISH_K://英语
                model3.setIsCheck(true);
                mPosition = 2;
                break;
            case JAPAN://日文
                model4.setIsCheck(true);
                mPosition = 3;
                break;
            case TURKEY://土耳其
                model5.setIsCheck(true);
                mPosition = 4;
                break;
            case GERMAN://德文
                deModel.setIsCheck(true);
                mPosition = 5;
                break;
            case ITALIAN://意大利
                itModel.setIsCheck(true);
                mPosition = 6;
                break;
            case VIETNAMESE://越南
                vnModel.setIsCheck(true);
                mPosition = 7;
                break;
            case KOREAN:
                krModel.setIsCheck(true);
                mPosition = 8;
                break;
            case FRANCE:
                frModel.setIsCheck(true);
                mPosition = 9;
                break;
            case PORTUGUESE:
                ptModel.setIsCheck(true);
                mPosition = 10;
                break;
            case THAI:
                thModel.setIsCheck(true);
                mPosition = 11;
                break;
            case SPANISH:
                esModel.setIsCheck(true);
                mPosition = 12;
                break;
            case POLISH:
                plModel.setIsCheck(true);
                mPosition = 13;
                break;
            case INDONESIAN:
                idModel.setIsCheck(true);
                mPosition = 14;
                break;
            // Any unmatched country checks English and sets mPosition to 2, the same row that US
            // and UK select.
            default://默认为英语
                model3.setIsCheck(true);
                mPosition = 2;
                break;

        }
        languageListAdapter = new LanguageListAdapter(this,languageModelList);
        mListView.setAdapter(languageListAdapter);
    }

    @Override
    public void setUpListeners() {
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (DoubleClickAble.isFastDoubleClick()){
            return;
        }
        Resources resources = getResources();// 获得res资源对象
        Configuration config = resources.getConfiguration();// 获得设置对象
        resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
        // The preferences object is opened on the first tap and reused after that.
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences(SP_FILE, MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Rows 0 to 2 are handled one by one; row 2 stores the UK code but uses the plain English
        // locale with no country.
        switch (position){
            case 0:
                editor.putString(LOCAL_LANGUAGE, SIMPLIFIED_CHINESE);
                config.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 1:
                editor.putString(LOCAL_LANGUAGE, TRADITIONAL_CHINESE);
                config.locale = Locale.TRADITIONAL_CHINESE;
                break;
            case 2:
                editor.putString(LOCAL_LANGUAGE, ENGLISH_K);
                config.locale = Locale.ENGLISH;
                break;
            default:
                // Rows 3 on, in list order: the row's code, and a locale of that language and country.
                String[] codes = {JAPAN, TURKEY, GERMAN, ITALIAN, VIETNAMESE, KOREAN, FRANCE, PORTUGUESE, THAI, SPANISH, POLISH, INDONESIAN};
                String[] languages = {"ja", "tr", "de", "it", "vi", "ko", "fr", "pt", "th", "es", "pl", "id"};
                // Row 3 maps to index 0 (JP, "ja"), and row 14 maps to index 11 (ID, "id"); both
                // arrays hold 12 entries, one for each row from 3 to 14.
                editor.putString(LOCAL_LANGUAGE, codes[position - 3]);
                config.locale = new Locale(languages[position - 3], codes[position - 3]);
                break;
        }
        //提交修改
        editor.commit();

        // Tapping the row that is already checked leaves the list untouched, but the code is still
        // saved and the toast is still shown.
        if (mPosition != position){
            LanguageModel tModel = languageModelList.get(position);
            tModel.setIsCheck(true);
            LanguageModel lModel = languageModelList.get(mPosition);
            lModel.setIsCheck(false);
            mPosition = position;
            languageListAdapter.notifyDataSetChanged();
        }
        // Shown on every tap that passes the fast-click check.
        Toast.makeText(this,getString(R.string.language_set_toast),Toast.LENGTH_SHORT).show();
    }

}
