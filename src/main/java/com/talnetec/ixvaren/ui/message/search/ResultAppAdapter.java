/*
 * Backs the app-results grid. Each cell shows a ZyApp's large icon and name and is sized as a
 * square so four fit across the screen. Cells are recycled: a view holder is kept under one tag
 * key, and the current ZyApp under another. A single shared listener reads the ZyApp back from the
 * tapped view and calls its onClickApp.
 */
package com.talnetec.ixvaren.ui.message.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.ZyApp;

import java.util.List;

public class ResultAppAdapter extends ZYAdapter {

    /**
     * Shared by every cell and computed once, so the cell size does not follow later screen-width
     * changes.
     */
    private AbsListView.LayoutParams lp;

    public ResultAppAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
        // Room for four columns after five spacings. For example, a 1080 px screen with 10 px
        // spacing gives 1080 - 50 = 1030, and 1030 / 4 = 257 px per side, using integer division.
        int width = App.getScreenWidth() - context.getResources().getDimensionPixelSize(R.dimen.compound_grid_view_space ) * 5; 
        width /= 4;
        lp = new AbsListView.LayoutParams(width, width); 
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_result_app, null);
            holder = new ViewHolder();
            holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_app_name);
            // Only freshly inflated cells get the size; recycled cells already carry it.
            convertView.setLayoutParams(lp);
            
            // Keyed tags let the holder and the clicked item live on the same view without
            // overwriting each other.
            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        ZyApp app = (ZyApp) baseModelList.get(position);
        LoadImageUtil.loadImage(context, app.getLargeIconUrl(), R.drawable.default_app_logo, R.drawable.default_app_logo, holder.ivLogo);
        holder.tvName.setText(app.getAppName());

        // Re-tagged on every bind, so a recycled cell reports its current app rather than the one
        // it showed before.
        convertView.setTag(R.string.convertview_clicklistener_tag, app);
        convertView.setOnClickListener(clickLis);
        return convertView;
    }

    private View.OnClickListener clickLis = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ZyApp app = (ZyApp) v.getTag(R.string.convertview_clicklistener_tag);
            // The cast assumes every list entry is a ZyApp; the list is filled only from
            // SearchResult.getAppList.
            app.onClickApp(context);
        }
    };
    

    private class ViewHolder {
        ImageView ivLogo;
        TextView tvName;
    }
}
