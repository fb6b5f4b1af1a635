/*
 * A list adapter whose second text line in each weibo row shows the converted timestamp, two
 * spaces, the "from" string and the post's organization name.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.home.HomeAdapter1;

import java.util.List;

public class UserWeiboAdapter extends HomeAdapter1 {
    public UserWeiboAdapter(List<BaseModel> listData,
                            BaseFragment fragment) {
        super(listData, fragment);
    }

    public UserWeiboAdapter(List<BaseModel> listData,
                            Context context) {
        super(listData, context);
    }

    @Override
    protected String genSecondLineTextViewContent(Weibo weibo) {
        // E.g. a converted time "10:05" and organization "Math Dept" give "10:05  " + from + "Math
        // Dept".
        return DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  " +
                context.getString(R.string.from) + weibo.getOrgName();
    }
}
