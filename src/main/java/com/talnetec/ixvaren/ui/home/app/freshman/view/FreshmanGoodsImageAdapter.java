/*
 * Feeds a horizontal list of goods images into a RecyclerView, loading each URL into a square
 * ImageView with a placeholder drawable. The tile size comes from the screen width using the same
 * formula FreshmanGoodsAdapter uses for its strip height, so the tiles fill that strip exactly.
 */
package com.talnetec.ixvaren.ui.home.app.freshman.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.freshman.model.NodeInfo;

import java.util.List;

public class FreshmanGoodsImageAdapter extends RecyclerView.Adapter<FreshmanGoodsImageAdapter.FreshmanGoodsImageViewHolder> {
    private Context context;
    private List<NodeInfo.FreshmanGoods.GoodsImage> goodsImages;
    /**
     * One square LayoutParams instance, shared by every view holder this adapter creates.
     */
    private LinearLayout.LayoutParams lp;

    public FreshmanGoodsImageAdapter(Context context, List<NodeInfo.FreshmanGoods.GoodsImage> goodsImages) {
        this.context = context;
        this.goodsImages = goodsImages;
        // Four tiles with two 20dp edges and three 10dp gaps fit the screen width, and integer
        // division rounds down.
        int itemSize = (App.getScreenWidth() - DensityUtil.dip2px(context, 20f) * 2 - DensityUtil.dip2px(context, 10f) * 3) / 4;
        // Logs the computed size at error level under the "DevLog" tag each time an adapter is
        // built.
        Log.e("DevLog", "itemSize = " + itemSize);
        lp = new LinearLayout.LayoutParams(itemSize, itemSize);
    }

    @Override
    public int getItemCount() {
        return goodsImages.size();
    }

    @Override
    public void onBindViewHolder(FreshmanGoodsImageViewHolder holder, int position) {
        LoadImageUtil.loadImage(
                context,
                goodsImages.get(position).getUrl(),
                R.drawable.freshman_goods_image_placeholder,
                R.drawable.freshman_goods_image_placeholder,
                holder.ivGoodsImage);
    }

    @Override
    public FreshmanGoodsImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent ignores the layout's own root params; the holder sets its
        // size instead.
        View view = View.inflate(context, R.layout.item_frashman_goods_image, null);
        return new FreshmanGoodsImageViewHolder(view);
    }

    public class FreshmanGoodsImageViewHolder extends RecyclerView.ViewHolder {
        ImageView ivGoodsImage;

        public FreshmanGoodsImageViewHolder(View itemView) {
            super(itemView);
            ivGoodsImage = (ImageView) itemView.findViewById(R.id.iv_goods_image);
            // Fixes the image to itemSize by itemSize on each new holder.
            ivGoodsImage.setLayoutParams(lp);
        }
    }
}
