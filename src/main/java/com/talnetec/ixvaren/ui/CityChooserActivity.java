/*
 * Shows the cities of one province, received through the intent that AreaItemAdapter builds for
 * the province list. Tapping a city marks it in the adapter and sets the right header text to the
 * OK label. A tap on the right header then writes the province and the marked city onto the
 * current user and sends them through CommonOperation.modifyUserInfo. The screen finishes when
 * that call reports success.
 */
package com.talnetec.ixvaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.ArrayList;

public class CityChooserActivity extends BaseHeaderActivity implements AreaItemAdapter.OnAreaItemClickListener {

    private ListView lvCity;
    private ArrayList<String> cities;
    private String selectedProvince; // 所属省份
    private AreaItemAdapter areaItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_province_and_city);
        setHeaderCenterTextRes(R.string.personal_profile_choose_area);

        lvCity = (ListView) findViewById(R.id.lv_area);
        setHeaderView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        // The extra keys must match the ones AreaItemAdapter puts, including the "provice"
        // spelling.
        selectedProvince = intent.getStringExtra("provice");
        cities = intent.getStringArrayListExtra("cities");
        // No map is passed, so tapping a city only selects it.
        areaItemAdapter = new AreaItemAdapter(CityChooserActivity.this, cities);
        areaItemAdapter.setOnAreaItemClickListener(this);
        lvCity.setAdapter(areaItemAdapter);
    }

    private void setHeaderView() {
        LinearLayout llHeaderProvince = (LinearLayout) View.inflate(CityChooserActivity.this,
                R.layout.header_province_and_city, null);
        // The header view is added before initData sets the adapter, as older ListView versions
        // require.
        lvCity.addHeaderView(llHeaderProvince);
    }

    @Override
    protected void onClickHeaderRight() {
        User currentUser = App.getCurrentUser();
        currentUser.setProvince(selectedProvince);
        // The city is the adapter's current selection, which is null if no city has been tapped.
        currentUser.setCity(areaItemAdapter.getCurrentSelectedArea());

        CommonOperation.modifyUserInfo(this, currentUser,
                getSimpleLoadingView(), new CommonOperation.OnModifyUserInfoSucceededListener() {
                    @Override
                    public void onModifySucceeded() {
                        CityChooserActivity.this.finish();
                    }
                });

    }

    @Override
    public void clickAreaItem() {
        // The OK label appears on the first tap and simply stays for later taps.
        setHeaderRightTextRes(R.string.ok);
    }
}
