/*
 * Lets the user pick a province from a list built from a bundled JSON asset that maps each
 * province name to its cities, then saves the choice to the current user. onCreate sets the layout
 * and adds a list header, then initData reads the asset, parses it into an insertion-ordered map
 * and hands the map and its keys to the adapter. Tapping an item makes the header's right button
 * show a confirm label. Pressing that button stores the adapter's selected area as the province,
 * clears the city and closes the screen once modifyUserInfo reports success.
 */
package com.talnetec.ixvaren.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.util.CommonOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProvinceChooserActivity extends BaseHeaderActivity implements AreaItemAdapter.OnAreaItemClickListener {
    private ListView lvProvince;
    private AreaItemAdapter areaItemAdapter;

    /**
     * Province names in the order the map yields them; these are the rows the adapter shows.
     */
    private List<String> provinces = new ArrayList<String>();

    /**
     * Gson fills a LinkedHashMap here, so provinces keep the key order of the JSON object rather
     * than a hashed order.
     */
    private LinkedHashMap<String, ArrayList<String>> areaMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_province_and_city);
        lvProvince = (ListView) findViewById(R.id.lv_area);
        setHeaderCenterTextRes(R.string.personal_profile_choose_area);
        // The header is added before initData sets the adapter, keeping the list header in place
        // ahead of the rows.
        setHeaderView();
        initData();
    }

    private void initData() {
        String jsonArea = readLocalAreaJson();
        // Parsing runs only when the asset text was actually read; readLocalAreaJson returns null
        // on an exception.
        if (!StringUtil.isEmpty(jsonArea))
            parseJson(jsonArea);

        // Each map key becomes one row, in insertion order; the city lists stay in the map for the
        // adapter.
        for (Map.Entry<String, ArrayList<String>> entry : areaMap.entrySet()) {
            provinces.add(entry.getKey());
            System.out.println(entry.getKey() + ":" + entry.getValue());
        }
        areaItemAdapter = new AreaItemAdapter(this, provinces, areaMap);
        areaItemAdapter.setOnAreaItemClickListener(this);
        lvProvince.setAdapter(areaItemAdapter);
    }

    private void setHeaderView() {
        LinearLayout headerProvince = (LinearLayout) View.inflate(this, R.layout.header_province_and_city, null);
        lvProvince.addHeaderView(headerProvince);
    }

    private String readLocalAreaJson() {
        String areaJson = null;
        try {
            InputStream is = getAssets().open("provinceAndCity.json");
            // The buffer is sized from available() and filled with a single read, then decoded as
            // UTF-8.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            areaJson = new String(buffer, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return areaJson;
    }

    private void parseJson(String json) {
        Gson gson = new GsonBuilder().create();
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a LinkedHashMap
        // of String to ArrayList of city names instead of a raw map.
        areaMap = gson.fromJson(json, new TypeToken<LinkedHashMap<String, ArrayList<String>>>() {}.getType());
    }

    @Override
    protected void onClickHeaderRight() {
        User user = App.getCurrentUser();
        // The province comes from whatever the adapter currently holds as selected, and the city
        // is reset to empty because this screen chooses only a province.
        user.setProvince(areaItemAdapter.getCurrentSelectedArea());
        user.setCity("");
        CommonOperation.modifyUserInfo(this, user, getSimpleLoadingView(), new CommonOperation.OnModifyUserInfoSucceededListener() {
            @Override
            public void onModifySucceeded() {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void clickAreaItem() {
        // Showing the OK label on the right of the header exposes the action that
        // onClickHeaderRight handles.
        setHeaderRightTextRes(R.string.ok);

    }
}
