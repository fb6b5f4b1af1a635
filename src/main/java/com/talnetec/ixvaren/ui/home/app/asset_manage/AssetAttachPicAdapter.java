/*
 * Builds a grid of square attachment thumbnails and, when editable, adds delete buttons and a
 * trailing add tile. getCount and getView share one rule: positions below the list size are
 * images, and the position just past them is the add tile. Image clicks open ImageBrowserActivity
 * with the whole list and the tapped index. Delete removes the picture from the list the caller
 * passed in, tells an AssetCreateActivity host, and refreshes. Add is handed to an
 * AssetCreateActivity host, and the editable flag takes effect on the next count and bind.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;

import java.util.ArrayList;

public class AssetAttachPicAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<AttachPic> attachPicList;
    /**
     * Square size shared by every thumbnail, computed once in the constructor.
     */
    private RelativeLayout.LayoutParams lp;

    private boolean editable;

    private class ViewHolder {
        ImageView ivImage;
        ImageView ivDel;
    }

    public AssetAttachPicAdapter(ArrayList<AttachPic> attachPicList,
                                 Context context) {
        this.context = context;
        this.attachPicList = attachPicList;

        Resources res = context.getResources();
        // Three columns plus four margins fill the screen width; for example, a 1080 px screen
        // with a 30 px margin gives (1080 - 120) / 3 = 320 px squares.
        int width = (App.getScreenWidth() - res
                .getDimensionPixelSize(R.dimen.common_margin) * 4) / 3;

        lp = new RelativeLayout.LayoutParams(width, width);
    }

    @Override
    public int getCount() {

        // Editable mode reserves one extra slot for the add tile until nine images exist: 5 images
        // give 6 items, while 9 or more give exactly the image count.
        if (editable) {
            int count = attachPicList.size();
            if (count >= 9) {
                return count;
            }
            return count + 1;
        } else {
            return attachPicList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // The add tile position has no model, so it returns null.
        if (position < attachPicList.size()) {
            return attachPicList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row gets its holder and square size here; a recycled row keeps the LayoutParams
        // set when it was inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context,R.layout.item_asset_attach_pic, null);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.ivImage.setLayoutParams(lp);
            holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        // Positions inside the list are image tiles; the only other position getCount can produce
        // is the add tile.
        if (position < attachPicList.size()) {
            AttachPic pic = attachPicList.get(position);

            LoadImageUtil.loadImage(context, pic.getThumbMiddleUrl(),
                    R.drawable.default_attach_image,
                    R.drawable.default_attach_image, holder.ivImage);

            // Visibility, tag and listener are set on each bind because a recycled row may have
            // been an add tile or been bound in another mode.
            if (editable) {
                holder.ivDel.setVisibility(View.VISIBLE);
                holder.ivDel.setTag(R.integer.global_image_tag_one, pic);
                holder.ivDel.setOnClickListener(onDelClick);
            } else {
                holder.ivDel.setVisibility(View.GONE);
            }

            // The position and the list ride on the row as tags so the shared onImageClick
            // listener can tell which image was tapped.
            convertView.setTag(R.string.add, position);
            convertView.setTag(R.string.add1, attachPicList);
            convertView.setOnClickListener(onImageClick);
        } else {
            // The add tile hides the delete button and loads a drawable resource through the same
            // image loader by prefixing its resource id.
            holder.ivDel.setVisibility(View.GONE);
            LoadImageUtil.loadImage(context, LoadImageUtil.PREFIX_DRAWABLE + R.drawable.add_image_icon,
                    R.drawable.default_attach_image,
                    R.drawable.default_attach_image, holder.ivImage);
            // Replacing the click listener makes a recycled image row act as the add tile.
            convertView.setOnClickListener(onAddClick);
        }

        return convertView;
    }

    private View.OnClickListener onImageClick = new View.OnClickListener() {

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {

            int index = (Integer) v.getTag(R.string.add);
            ArrayList<AttachPic> pics = (ArrayList<AttachPic>) v
                    .getTag(R.string.add1);

            Intent intent = new Intent(context, ImageBrowserActivity.class);
            intent.putExtra("index", index);
            intent.putExtra("pics", pics);
            ((Activity) context).startActivity(intent);
        }
    };

    private View.OnClickListener onDelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            AttachPic pic = (AttachPic) v
                    .getTag(R.integer.global_image_tag_one);
            // Removal matches with AttachPic.equals and changes the caller's list itself, because
            // the adapter holds the same reference.
            attachPicList.remove(pic);

            // Only the create screen is told which picture was removed; other hosts just see it
            // disappear.
            if(context instanceof AssetCreateActivity) {
                ((AssetCreateActivity) context).onDeleteImageClick(pic);
            }

            // Refreshing recomputes getCount, so the add tile can reappear once the count drops
            // below nine.
            notifyDataSetChanged();
        }
    };

    private View.OnClickListener onAddClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Outside AssetCreateActivity, tapping the add tile does nothing.
            if(context instanceof AssetCreateActivity) {
                ((AssetCreateActivity) context).onAddImageClick();
            }
        }
    };

}
