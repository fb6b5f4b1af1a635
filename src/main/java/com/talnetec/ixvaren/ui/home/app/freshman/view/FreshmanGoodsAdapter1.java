/*
 * Turns each goods record into a row with its first image, name, count, price, property, a
 * computed line total and a status label. The status label is the same on every row: it comes from
 * nodeStatus and statusVisiable, which are set from outside the adapter. Changes to either setter
 * show only when rows are next bound. Count and price arrive as strings and are parsed only to
 * build the total.
 */
package com.talnetec.ixvaren.ui.home.app.freshman.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.freshman.model.NodeInfo;

import java.text.DecimalFormat;
import java.util.List;

public class FreshmanGoodsAdapter1 extends BaseAdapter {

    /**
     * Defaults to true, so the status label shows unless setStatusVisiable(false) is called.
     */
    private boolean statusVisiable = true;
    private List<NodeInfo.FreshmanGoods> goodsList;
    private Context context;
    private DecimalFormat df;
    /**
     * Defaults to 0, which picks the unfinished text and color until setNodeStatus is called.
     */
    private int nodeStatus;


    public FreshmanGoodsAdapter1(Context context, List<NodeInfo.FreshmanGoods> goodsList) {
        this.goodsList = goodsList;
        this.context = context;
        // The pattern gives at least one integer digit and exactly two decimals, so 0.5 formats as
        // "0.50".
        df = new DecimalFormat("#0.00");
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_freshman_goods1, null);
            vh = new ViewHolder(convertView);
            // The holder is stored under a resource-id key rather than the plain tag, and it must
            // be read back under the same key.
            convertView.setTag(R.string.convertview_viewholder_tag, vh);
        } else {
            vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }
        NodeInfo.FreshmanGoods goods = goodsList.get(position);
        vh.tvGoodsName.setText(goods.getName());
        vh.tvGoodsNum.setText(goods.getNum());
        vh.tvGoodsPrice.setText(goods.getPrice());
        vh.tvGoodsProperty.setText(goods.getProperty());
        // Any parse failure, such as a blank or non-numeric count or price, clears the total
        // instead of failing the row. Example: count "3" and price "2.5" give 7.5, shown as
        // "7.50".
        try {
			int num = Integer.parseInt(goods.getNum());
			double price = Double.parseDouble(goods.getPrice());
			double totoMoney = num * price;
			vh.tvGoodsNumAndMoney.setText(context.getString(R.string.freshman_goods_num_and_money_format, num, df.format(totoMoney)));
		} catch (Exception e) {
			vh.tvGoodsNumAndMoney.setText("");
		}

        // With no images the URL stays empty, and the same default drawable is passed as both the
        // placeholder and the error image.
        String imageUrl = "";
        if (goods.getImageList() != null && goods.getImageList().size() > 0) {
            imageUrl = goods.getImageList().get(0).getUrl();
        }
        LoadImageUtil.loadImage(
                context,
                imageUrl,
                R.drawable.default_attach_image,
                R.drawable.default_attach_image,
                vh.ivIcon);

        // Only 0, 1 and 2 set text and color; for any other value the label keeps whatever text a
        // recycled row last had.
        if (statusVisiable) {
        	vh.tvNodeStatus.setVisibility(View.VISIBLE);
            switch (nodeStatus) {
	            case 0:
	                vh.tvNodeStatus.setText(R.string.freshman_goods_status_unfinished);
	                vh.tvNodeStatus.setTextColor(ContextCompat.getColor(context, R.color.freshman_node_status_unfinished));
	                break;
	            case 1:
	            	vh.tvNodeStatus.setText(R.string.freshman_goods_status_finished);
	            	vh.tvNodeStatus.setTextColor(ContextCompat.getColor(context, R.color.freshman_node_status_finished));
	                break;
	            case 2:
	            	vh.tvNodeStatus.setText(R.string.freshman_goods_status_single_confirm);
	            	vh.tvNodeStatus.setTextColor(ContextCompat.getColor(context, R.color.freshman_node_status_single_confirm));
	                break;
            }
        } else {
        	// INVISIBLE rather than GONE, so the label still takes up its space and the row layout
        	// does not shift.
        	vh.tvNodeStatus.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Applies to every row, not to one item.
     */
    public void setNodeStatus(int nodeStatus) {
        this.nodeStatus = nodeStatus;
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

    private class ViewHolder {
        TextView tvGoodsName;
        TextView tvGoodsProperty;
        TextView tvGoodsNum;
        TextView tvGoodsPrice;
        ImageView ivIcon;
        TextView tvNodeStatus;
        TextView tvGoodsNumAndMoney;

        public ViewHolder(View convertView) {
            tvGoodsName = (TextView) convertView.findViewById(R.id.tv_goods_name);
            tvNodeStatus = (TextView) convertView.findViewById(R.id.tv_status);
            tvGoodsProperty = (TextView) convertView.findViewById(R.id.tv_freshman_goods_property);
            tvGoodsPrice = (TextView) convertView.findViewById(R.id.tv_freshman_goods_price);
            tvGoodsNum = (TextView) convertView.findViewById(R.id.tv_freshman_goods_num);
            tvGoodsNumAndMoney=(TextView) convertView.findViewById(R.id.tv_num_and_money);
            ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
        }
    }

    /**
     * Switches the status label on or off for all rows when they are next bound.
     */
    public void setStatusVisiable(boolean statusVisiable) {
        this.statusVisiable = statusVisiable;
    }
}
