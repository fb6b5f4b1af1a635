/*
 * Shows a card post from the serializable "weibo" extra, using a nine-cell image grid and a
 * WeiboAttachFilesView instead of hand-built views. initViews fills title, time and content. It
 * hands the post's pictures to the grid through NineGridImageAdapter and its display-type-file
 * entries to the files view, hiding each when empty. The adapter creates one cropped ImageView per
 * cell and loads each picture's middle thumbnail. On tap it opens ImageBrowserActivity at the
 * tapped position with all the grid's pictures.
 */
package com.talnetec.ixvaren.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.ninegrid.NineGridView;
import cn.ixvaren.android.view.ninegrid.NineGridViewAdapter;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.CardWeibo;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.widget.WeiboAttachFilesView;

import java.util.ArrayList;
import java.util.List;

public class CardWeiboDetailActivity1 extends BaseHeaderActivity {

    private Weibo weibo;
    /**
     * One adapter per activity, created with the instance and handed to the grid in initViews.
     */
    private NineGridImageAdapter nineGridImageAdapter = new NineGridImageAdapter();
    private WeiboAttachFilesView attachFilesView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_weibo_detail1);
        setHeaderCenterTextRes(R.string.my_detail);
        weibo = (Weibo) getIntent().getSerializableExtra("weibo");
        if (weibo != null) {
            initViews();
        }
    }

    private void initViews() {
        CardWeibo cardWeibo = weibo.getCardWeibo();
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvTime = (TextView) findViewById(R.id.tv_publish_time);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);

        tvTitle.setText(cardWeibo.getTitle());
        // The formatted time is inserted into the publish_card_weibo_time format string.
        tvTime.setText(getString(R.string.publish_card_weibo_time,DatetimeUtil.toTimeString(cardWeibo.getTime())) );
        WeiboContentUtil.setMessageContent(this, cardWeibo.getContent(), tvContent);

        NineGridView nineGridView = (NineGridView) findViewById(R.id.nine_grid_view);
        if (weibo.getAttachPics().size() > 0) {
            nineGridView.setVisibility(View.VISIBLE);
            nineGridView.setAdapter(nineGridImageAdapter);
            nineGridView.setData(weibo.getAttachPics());
        } else {
            nineGridView.setVisibility(View.GONE);
        }

        attachFilesView = (WeiboAttachFilesView) findViewById(R.id.attach_file_list);
        // File rows come from getTypeDataListOfDisplayTypeFile, not from getAttacheFiles.
        if (weibo.getTypeDataListOfDisplayTypeFile().size() > 0) {
            attachFilesView.setVisibility(View.VISIBLE);
            attachFilesView.fillAttachFilesView(weibo.getTypeDataListOfDisplayTypeFile());
        } else {
            attachFilesView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one TextView per file with 2 dp vertical padding; a tap opens that file through
     * CommonOperation.openAttachFile.
     */
    private void setAttachFileView(LinearLayout llAttachFileContainer, List<AttachFile> attachFiles) {
        int verticalPadding = DensityUtil.dip2px(this, 2);
        for (final AttachFile attachFile : attachFiles) {
            TextView tvAttachFile = (TextView) View.inflate(this, R.layout.item_attach_file, null);
            tvAttachFile.setPadding(0, verticalPadding, 0, verticalPadding);
            tvAttachFile.setText(attachFile.getName());
            tvAttachFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonOperation.openAttachFile(CardWeiboDetailActivity1.this, attachFile);
                }
            });
            llAttachFileContainer.addView(tvAttachFile);
        }
    }


    /**
     * Typed on Object, so every item given to the grid through setData is cast back to AttachPic
     * here.
     */
    private class NineGridImageAdapter extends NineGridViewAdapter<Object> {

        @Override
        protected void onItemClick(Context context, View item, int mPosition, List<Object> data) {
            // The base handling runs first, before the browser is opened.
            super.onItemClick(context,item,mPosition,data);
            data.get(mPosition);
            Intent intent = new Intent(context, ImageBrowserActivity.class);
            // Copies into an ArrayList<AttachPic> so the extra holds a serializable list of
            // pictures; any item that is not an AttachPic throws ClassCastException.
            ArrayList<AttachPic> imageRealUrlList = new ArrayList<>();
            intent.putExtra("index", mPosition);
            for(int i=0;i<data.size();i++){
                AttachPic attachPic = (AttachPic) data.get(i);
                imageRealUrlList.add(attachPic);
            }
            intent.putExtra("pics", imageRealUrlList);
            ((Activity)context).startActivity(intent);
        }

        @Override
        protected View genItemView(Context context) {
            // Cells are plain ImageViews; onDisplayItem receives this view and casts it back.
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);//把小的图片放大。
            return imageView;
        }

        @Override
        protected void onDisplayItem(Context context, View itemView, Object url) {
            ImageView imageView = (ImageView) itemView;
            // Sizes the image from the item's current width and height; both are 0 until the item
            // has been laid out.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(itemView.getWidth(), itemView.getHeight()));
            AttachPic attachPic = (AttachPic) url;
            // Uses the middle-size thumbnail, with default_attach_image for both drawable
            // arguments.
            LoadImageUtil.loadImage(context, attachPic.getThumbMiddleUrl(),R.drawable.default_attach_image, R.drawable.default_attach_image,imageView);
        }

    }

}
