/*
 * Binds the section list for the editing grid. Headers show the category name. App rows show the
 * name, the logo and a mark whose selected state mirrors the added-to-home flag, with the mark
 * hidden for locked apps. App rows get a fixed height of a third of the screen width, and their
 * backgrounds alternate by their index within their category.
 */
package com.talnetec.ixvaren.ui.app.edit.adapter;

import android.widget.ImageView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.ZyApp;

import java.util.List;

public class AppEditAdapter extends BaseSectionQuickAdapter<AppEditSection, BaseViewHolder> {
    private int itemHeight;

    public AppEditAdapter(int layoutResId, int sectionHeadResId, List data) {
        super(layoutResId, sectionHeadResId, data);
        itemHeight = App.getScreenWidth() / 3;
    }

    @Override
    protected void convertHead(BaseViewHolder helper, AppEditSection item) {
        helper.setText(R.id.tv_category_name, item.header);
    }

    @Override
    protected void convert(BaseViewHolder helper, AppEditSection item) {
        ZyApp app = item.t;
        helper.setText(R.id.tv_app_name, app.getAppName());
        helper.getView(R.id.iv_mark).setSelected(app.isAddedToHome());
        helper.setVisible(R.id.iv_mark, ! app.isLocked());
        // Routes taps on the mark to the item-child click listener instead of the row click.
        helper.addOnClickListener(R.id.iv_mark);

        ImageView ivLogo = helper.getView(R.id.iv_logo);
        LoadImageUtil.loadImage(mContext, app.getLargeIconUrl(), R.drawable.default_app_logo, R.drawable.default_app_logo, ivLogo);

        // Example: header at 0 and apps at 1, 2 and 3 give group indices 0, 1 and 2, so
        // backgrounds go even, odd, even and restart after each header.
        if (getPositionInGroup(helper.getAdapterPosition()) % 2 == 0) {
            helper.setBackgroundRes(R.id.ll_shortcut_add_app_item, R.drawable.compound_app_even_item_bg_selector);
        } else {
            helper.setBackgroundRes(R.id.ll_shortcut_add_app_item, R.drawable.compound_app_odd_item_bg_selector);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Header rows keep the height from their own layout.
        if (! mData.get(position).isHeader) {
            holder.itemView.getLayoutParams().height = itemHeight;
        }
    }

    /**
     * Scans back to the nearest header and counts from it. Example: header at 4, position 6 gives
     * 6 − 4 − 1 = 1. If no header comes before the position, 0 is used as the header index.
     */
    private int getPositionInGroup(int position) {
        int categoryPosition = 0;
        for (int i = position - 1; i >= 0; i --) {
            AppEditSection item = mData.get(i);
            if (item.isHeader) {
                categoryPosition = i;
                break;
            }
        }
        return position - categoryPosition - 1;
    }
}
