/*
 * Shows a list of goods records, one row each, in an AdapterView, binding name, price, property
 * and count through format strings. When a record has images, a horizontal RecyclerView inside the
 * row shows them through FreshmanGoodsImageAdapter; when it has none, that strip is hidden. The
 * constructor works out one size from the screen width and keeps one LayoutParams object, which
 * every row's image strip then shares as its layout.
 */
package com.talnetec.ixvaren.ui.home.app.freshman.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.freshman.model.NodeInfo;

import java.util.List;

public class FreshmanGoodsAdapter extends BaseAdapter {

    private List<NodeInfo.FreshmanGoods> goodsList;
    private Context context;
    private int itemSize;
    /**
     * One instance shared by all ViewHolders; it sets the image strip to full width and to
     * itemSize in height.
     */
    LinearLayout.LayoutParams lp;

    public FreshmanGoodsAdapter(Context context, List<NodeInfo.FreshmanGoods> goodsList) {
        this.context = context;
        this.goodsList = goodsList;
        // Screen width minus two 20dp edges and three 10dp gaps, split four ways with integer
        // division. If dip2px gives 60 and 30 on a 1080px screen, this is (1080 - 120 - 90) / 4 =
        // 217.
        itemSize = (App.getScreenWidth() - DensityUtil.dip2px(context, 20f) * 2 - DensityUtil.dip2px(context, 10f) * 3) / 4;
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize);
        // The -5dp side margins let the image strip reach a little past the row's padding on each
        // side.
        lp.setMargins(DensityUtil.dip2px(context, -5f), 0, DensityUtil.dip2px(context, -5f), 0);
    }

    @Override
    public int getCount() {
        return goodsList.size();
    }

    @Override
    public Object getItem(int position) {
        return goodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled row keeps its holder in the plain view tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_freshman_goods, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        NodeInfo.FreshmanGoods goods = goodsList.get(position);
        // A null list and an empty list are both treated as having no images, so the strip is
        // hidden and takes no space.
        if (goods.getImageList() == null || goods.getImageList().size() == 0) {
            vh.rvPayingImage.setVisibility(View.GONE);
        } else {
            vh.rvPayingImage.setVisibility(View.VISIBLE);
            // Each bind gives the recycled strip a new horizontal layout manager and a new
            // adapter, replacing whatever it showed for an earlier row.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            vh.rvPayingImage.setLayoutManager(layoutManager);
            FreshmanGoodsImageAdapter adapter = new FreshmanGoodsImageAdapter(context, goods.getImageList());
            vh.rvPayingImage.setAdapter(adapter);
        }
        vh.tvPayItemName.setText(goods.getName());
        vh.tvPrice.setText(context.getString(R.string.freshman_goods_price_format, goods.getPrice()));
        vh.tvProperty.setText(context.getString(R.string.freshman_goods_property_format, goods.getProperty()));
        vh.tvNum.setText(context.getString(R.string.freshman_goods_num_format, goods.getNum()));
        return convertView;
    }

    class ViewHolder {
        TextView tvPayItemName;
        RecyclerView rvPayingImage;
        TextView tvPrice;
        TextView tvProperty;
        TextView tvNum;

        public ViewHolder(View convertView) {
            tvPayItemName = (TextView) convertView.findViewById(R.id.tv_pay_item_name);
            rvPayingImage = (RecyclerView) convertView.findViewById(R.id.rv_paying_image);
            // Applies the shared size from the constructor, so every image strip has the same
            // height.
            rvPayingImage.setLayoutParams(lp);
            tvProperty = (TextView) convertView.findViewById(R.id.tv_property);
            tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
            tvNum = (TextView) convertView.findViewById(R.id.tv_num);
        }
    }
}
