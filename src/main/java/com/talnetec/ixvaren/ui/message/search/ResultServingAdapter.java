/*
 * Backs the list of serving search results, with one row per Serving showing its logo and name.
 * Rows are recycled through a holder kept under a keyed tag. Each row also carries its Serving
 * under a second tag. The shared click listener uses that Serving to open the message screen for
 * subscribed servings, or the detail screen otherwise, passing the Serving under "serving".
 */
package com.talnetec.ixvaren.ui.message.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.ui.message.serving.ServingDetailActivity;
import com.talnetec.ixvaren.ui.message.serving.ServingMessageActivity1;

import java.util.List;

public class ResultServingAdapter extends ZYAdapter {

    public ResultServingAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolde holde = null;

        if (convertView == null) {
            // Inflated without a parent, so the row's own root layout parameters are not applied
            // by the list.
            convertView = View.inflate(context, R.layout.item_result_serving, null);
            holde = new ViewHolde();
            holde.ivLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
            holde.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            
            convertView.setTag(R.string.convertview_viewholder_tag, holde);
        } else {
            holde = (ViewHolde) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        // Entries are cast to Serving, so the list passed in must hold only Serving objects.
        Serving serving = (Serving) baseModelList.get(position);
        LoadImageUtil.loadImage(context, serving.getLogo(), R.drawable.default_app_logo, R.drawable.default_app_logo, holde.ivLogo);
        holde.tvName.setText(serving.getName());

        // 设置监听器
        convertView.setTag(R.string.convertview_clicklistener_tag, serving); // 设置传递参数
        convertView.setOnClickListener(clickLis); // 设置监听器

        return convertView;
    }

    private View.OnClickListener clickLis = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Serving serving = (Serving) v.getTag(R.string.convertview_clicklistener_tag); // 获取传递参数

            Intent inte;
            // Subscription state is read at click time from the tagged Serving, so it reflects the
            // object as it was when the list was last filled.
            if (serving.isSubscribed()) {
                inte = new Intent(context, ServingMessageActivity1.class);
            } else {
                inte = new Intent(context, ServingDetailActivity.class);
            }
            inte.putExtra("serving", serving);
            // The adapter starts activities through the context given at construction;
            // SearchActivity passes itself.
            context.startActivity(inte);
        }
    };

    private class ViewHolde {
        ImageView ivLogo;
        TextView tvName;
    }
}
