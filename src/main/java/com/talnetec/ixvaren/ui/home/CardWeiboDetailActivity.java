/*
 * Shows a card post passed in the serializable "weibo" extra: title, formatted time and content, a
 * horizontal strip of attached thumbnails and a list of attached file names. The strip and the
 * list are each hidden when their collection is empty. Tapping a thumbnail opens
 * ImageBrowserActivity at that picture's position with the whole picture list. Tapping a file name
 * hands the file to CommonOperation.openAttachFile. Without the extra only the header and layout
 * appear.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.ActivityUtil;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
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
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.BetterHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class CardWeiboDetailActivity extends BaseHeaderActivity {

    private Weibo weibo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_weibo_detail);
        setHeaderCenterTextRes(R.string.my_detail);
        weibo = (Weibo) getIntent().getSerializableExtra("weibo");
        // Views are filled only when a post arrived; initViews also needs getCardWeibo to return a
        // non-null card.
        if (weibo != null) {
            initViews();
        }
    }

    private void initViews() {
        CardWeibo cardWeibo = weibo.getCardWeibo();
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvTime = (TextView) findViewById(R.id.tv_time);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);

        tvTitle.setText(cardWeibo.getTitle());
        tvTime.setText(DatetimeUtil.toTimeString(cardWeibo.getTime()));
        WeiboContentUtil.setMessageContent(cardWeibo.getContent(), tvContent);

        BetterHorizontalScrollView hsvImageContainer = (BetterHorizontalScrollView) findViewById(R.id.hs_images);
        // GONE rather than INVISIBLE, so an empty strip takes no space.
        if (weibo.getAttachPics().size() > 0) {
            hsvImageContainer.setVisibility(View.VISIBLE);
            setAttachPicView(hsvImageContainer, weibo.getAttachPics());
        } else {
            hsvImageContainer.setVisibility(View.GONE);
        }

        android.widget.LinearLayout llAttachFileContainer = (LinearLayout) findViewById(R.id.ll_attach_file_container);
        if (weibo.getAttacheFiles().size() > 0) {
            llAttachFileContainer.setVisibility(View.VISIBLE);
            setAttachFileView(llAttachFileContainer, weibo.getAttacheFiles());
        } else {
            llAttachFileContainer.setVisibility(View.GONE);
        }
    }

    /**
     * 设置附件图片
     */
    private void setAttachPicView(View v, final ArrayList<AttachPic> pics) {
        // Cleared first so a repeat call does not append a second set of thumbnails.
        LinearLayout llAttachPicCotainer = (LinearLayout) v.findViewById(R.id.ll_attach_pic_cotainer);
        llAttachPicCotainer.removeAllViews();

        // Every tile is a square of ATTACH_PIC_MAX_SIZE pixels; the first has no margin and each
        // later one 10 px on the left, so three pictures give two 10 px gaps.
        final LinearLayout.LayoutParams normalAttachPicLp = new LinearLayout.LayoutParams(
                ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        normalAttachPicLp.setMargins(10, 0, 0, 0);
        LinearLayout.LayoutParams firstAttachPicLp = new LinearLayout.LayoutParams(
                ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        firstAttachPicLp.setMargins(0, 0, 0, 0);

        for (int i = 0; i < pics.size(); i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setFocusable(false);
            // The position goes in the tag because the non-final loop variable cannot be read
            // inside the listener; the click reads it back as the browser's start index.
            iv.setTag(R.integer.global_image_tag_one, i);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CardWeiboDetailActivity.this,
                            ImageBrowserActivity.class);
                    intent.putExtra("index", (Integer) v.getTag(R.integer.global_image_tag_one));
                    intent.putExtra("pics", pics);
                    ActivityUtil.startActivity(CardWeiboDetailActivity.this, intent);
                }
            });
            // Placeholder set before the load starts; loadImage is given the same drawable for
            // both of its drawable arguments.
            iv.setImageResource(R.drawable.default_attach_image);
            if (i == 0) {
                llAttachPicCotainer.addView(iv, firstAttachPicLp);
            } else {
                llAttachPicCotainer.addView(iv, normalAttachPicLp);
            }
            // Loads the small thumbnail URL; the full picture list goes to the browser on tap.
            LoadImageUtil.loadImage(this, pics.get(i).getThumbUrl(), R.drawable.default_attach_image, R.drawable.default_attach_image, iv);
        }
    }

    private void setAttachFileView(LinearLayout llAttachFileContainer, List<AttachFile> attachFiles) {
        // 2 dp converted to pixels for the current screen density.
        int verticalPadding = DensityUtil.dip2px(this, 2);
        for (final AttachFile attachFile : attachFiles) {
            // Inflated without a parent, so item_attach_file must have a TextView root or this
            // cast fails.
            TextView tvAttachFile = (TextView) View.inflate(this, R.layout.item_attach_file, null);
            tvAttachFile.setPadding(0, verticalPadding, 0, verticalPadding);
            tvAttachFile.setText(attachFile.getName());
            tvAttachFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // attachFile is final in the loop, so each listener keeps its own file.
                    CommonOperation.openAttachFile(CardWeiboDetailActivity.this, attachFile);
                }
            });
            llAttachFileContainer.addView(tvAttachFile);
        }
    }


}
