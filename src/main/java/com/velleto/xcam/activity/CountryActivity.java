/*
 * Shows a fixed list of countries and regions with their dialling codes and returns the tapped
 * entry to the caller. The list view is built in code from the same array the click handler
 * indexes. The chosen string is returned under the extra "countryData" before the activity closes.
 */
package com.velleto.xcam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velleto.xcam.R;

/**
 *
 * Description： 选择国家/地区，返回 "名称 +区号"
 */

public class CountryActivity extends AppCompatActivity {

    //国家/地区和区号
    private static final String[] 国家列表 = {
            "中国 +86", "中国香港 +852", "中国澳门 +853", "中国台湾 +886",
            "美国 +1", "加拿大 +1", "英国 +44", "法国 +33", "德国 +49",
            "日本 +81", "韩国 +82", "新加坡 +65", "马来西亚 +60",
            "泰国 +66", "印度 +91", "俄罗斯 +7", "澳大利亚 +61", "新西兰 +64"};

    private ListView countryListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before the list view is created and set as content.
        setTheme(R.style.ActivityTheme);
        setTitle(getString(R.string.please_choose_the_country));

        countryListView = new ListView(this);
        countryListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, 国家列表));
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //返回选择的国家，结果码66
                Intent intent = new Intent();
                // position indexes 国家列表 directly, which holds because the adapter shows that same
                // array in the same order. The caller receives the whole string, such as "中国 +86".
                // "美国 +1" and "加拿大 +1" share a code, so the code alone does not identify an entry.
                intent.putExtra("countryData", 国家列表[position]);
                setResult(66, intent);
                finish();
            }
        });
        setContentView(countryListView);
    }
}
