/*
 * ListView adapter for the news feed, with four row layouts. Each Newsfeed's style number picks
 * the layout: 1 is the headline banner, 2 the cover image, 3 a single thumbnail and 4 up to three
 * thumbnails. The constructor works out shared image sizes once from the screen width. Each view
 * holder tags itself on its row so recycled rows can be rebound, and getView then tags the row
 * with its Newsfeed for the shared click listener. Rows and banner pages open WebNewsfeedActivity
 * with a URL, id and title. The banner's own footer counts follow the page the banner is showing.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.banner.FlyBanner;
import cn.ixvaren.android.view.banner.adapter.BaseFlyBannerAdaper;
import cn.ixvaren.android.view.banner.adapter.impl.FlyBannerAdapter;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;
import com.talnetec.ixvaren.util.ui.WebNewsfeedActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsfeedAdapter extends ZYAdapter {

    /**
     * These values must equal getStyle() - 1 and stay within 0 to getViewTypeCount() - 1.
     */
    private static final int TYPE_HEADERLINE = 0;
    private static final int TYPE_COVER = 1;
    private static final int TYPE_SINGLE_THUMBNAIL = 2;
    private static final int TYPE_MUTIPLE_THUMBNAIL = 3;

    @Override
    public int getItemViewType(int position) {
        // Style 1 maps to 0 (headline) and style 3 maps to 2 (single thumbnail).
        Newsfeed newsfeed = (Newsfeed) baseModelList.get(position);
        return newsfeed.getStyle() - 1;
    }

    /**
     * One listener serves every ordinary row. It reads the row's Newsfeed from the tag that
     * getView sets last, so it always sees the data bound most recently.
     */
    private View.OnClickListener convertViewClickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Newsfeed newsfeed = (Newsfeed) v.getTag(R.string.convertview_clicklistener_tag);
            Intent intent = new Intent(context, WebNewsfeedActivity.class);
            // An item's own link wins. Otherwise, for example, id 42 opens getNewsfeedPageUrl(42).
            intent.putExtra("url", newsfeed.hasLink() ? newsfeed.getLink() : getNewsfeedPageUrl(newsfeed.getId()));
            intent.putExtra("newsfeed_id", newsfeed.getId());
            intent.putExtra("title", newsfeed.getTitle());
            intent.putExtra("newsfeed",newsfeed);
            context.startActivity(intent);

        }
    };

    // 轮播图是否已初始化过
    boolean headelineHasInit = false;
    // 横幅大图布局参数
    private RelativeLayout.LayoutParams lpHeaderline;

    // 普通缩略图的布局参数
    private LinearLayout.LayoutParams lpThumbCommon;

    // 居中缩略图的布局参数
    private LinearLayout.LayoutParams lpThumbCenter;

    // 封面大图的布局参数
    private LinearLayout.LayoutParams lpCover;


    @Override
    public int getViewTypeCount() {
        // Four matches the four TYPE_ constants, so the list keeps a separate recycle pool for
        // each layout.
        return 4;
    }

    public NewsfeedAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
        // Every size below comes from this width. The LayoutParams objects are built once and
        // shared by all holders that use them.
        final int sw = App.getScreenWidth();

        // 横幅大图布局参数
        lpHeaderline = new RelativeLayout.LayoutParams(sw, sw * 11 / 25);

        // 普通缩略图的布局参数
        int m = context.getResources().getDimensionPixelSize(R.dimen.double_common_margin_1);
        // The width left after four margins is split across three thumbnails, with height at 6/7
        // of width. For example, sw=1080 and m=20 give 333 by 285; the headline banner is 1080 by
        // 475, since 11880/25 is truncated.
        int thumbCommonW = (sw - m * 4) / 3;
        int thumbCommonH = thumbCommonW * 6 / 7;
        lpThumbCommon = new LinearLayout.LayoutParams(thumbCommonW, thumbCommonH);

        // 居中缩略图的布局参数
        lpThumbCenter = new LinearLayout.LayoutParams(thumbCommonW, thumbCommonH);
        // Only the middle thumbnail gets side margins, which creates the gaps between the three
        // images.
        lpThumbCenter.setMargins(m, 0, m, 0);

        // 封面大图的布局参数
        int coverW = sw - m * 2;
        // With sw=1080 and m=20, the cover is 1040 wide and 249 high (6240/25, truncated).
        int coverH = coverW * 6 / 25;
        lpCover = new LinearLayout.LayoutParams(coverW, coverH);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the holder that matches this position's type is assigned; the other three stay
        // null.
        ViewHolder0 viewHolder0 = null;
        ViewHolder1 viewHolder1 = null;
        ViewHolder2 viewHolder2 = null;
        ViewHolder3 viewHolder3 = null;

        // Each holder constructor stores itself on the new view through BaseViewHolder, so the
        // recycled path below can fetch it again.
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case TYPE_HEADERLINE:
                    convertView = View.inflate(context, R.layout.item_newsfeed_style_headerline, null);
                    viewHolder0 = new ViewHolder0(convertView);
                    break;
                case TYPE_COVER:
                    convertView = View.inflate(context, R.layout.item_newsfeed_style_cover, null);
                    viewHolder3 = new ViewHolder3(convertView);
                    break;
                case TYPE_SINGLE_THUMBNAIL:
                    convertView = View.inflate(context, R.layout.item_newsfeed_style_single_thumb, null);
                    viewHolder1 = new ViewHolder1(convertView);
                    break;
                case TYPE_MUTIPLE_THUMBNAIL:
                    convertView = View.inflate(context, R.layout.item_newsfeed_style_mutiple_thumb, null);
                    viewHolder2 = new ViewHolder2(convertView);
                    break;
            }
        } else {
            // A recycled view comes from the pool for the same type, so the cast matches the
            // holder the view was inflated with.
            switch (getItemViewType(position)) {
                case TYPE_HEADERLINE:
                    viewHolder0 = (ViewHolder0) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
                case TYPE_COVER:
                    viewHolder3 = (ViewHolder3) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
                case TYPE_SINGLE_THUMBNAIL:
                    viewHolder1 = (ViewHolder1) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
                case TYPE_MUTIPLE_THUMBNAIL:
                    viewHolder2 = (ViewHolder2) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
            }
        }

        Newsfeed newsfeed = (Newsfeed) baseModelList.get(position);

        // dispatch, to fill different type of view
        switch (getItemViewType(position)) {
            case TYPE_HEADERLINE:
                // The banner is filled only when its headlines change; clearing the click listener
                // keeps taps on the banner from opening the row's tag.
                setupHeaderlineView(viewHolder0.fbHeaderline, newsfeed.getHeaderlineList(), viewHolder0);
                // A banner row therefore never triggers convertViewClickLis, even though its tag
                // is still set below.
                convertView.setOnClickListener(null);
                break;
            case TYPE_COVER:
                viewHolder3.tvTitle.setText(newsfeed.getTitle());
                // Cover rows take their image from the first entry of getPics().
                LoadImageUtil.loadImage(
                        context,
                        newsfeed.getPics().get(0),
                        R.drawable.default_attach_image,
                        R.drawable.default_attach_image,
                        viewHolder3.ivCover, false, true);
                viewHolder3.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
                viewHolder3.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
                // The up marker shows only when IsUp() is true. It is set explicitly every time
                // because a recycled row may have shown it before.
                viewHolder3.ivNewsfeedUp.setVisibility(newsfeed.IsUp() ? View.VISIBLE : View.GONE);
                convertView.setOnClickListener(convertViewClickLis);
                break;
            case TYPE_SINGLE_THUMBNAIL:
                viewHolder1.tvTitle.setText(newsfeed.getTitle());
                viewHolder1.tvSummary.setText(newsfeed.getSummary());
                LoadImageUtil.loadImage(context,
                        newsfeed.getPics().get(0),
                        R.drawable.default_attach_image,
                        R.drawable.default_attach_image,
                        viewHolder1.ivThumb);
                viewHolder1.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
                viewHolder1.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
                viewHolder1.ivNewsfeedUp.setVisibility(newsfeed.IsUp() ? View.VISIBLE : View.GONE);

                convertView.setOnClickListener(convertViewClickLis);

                break;
            case TYPE_MUTIPLE_THUMBNAIL:
                // A recycled row may have shown more pictures than this item has, so every
                // thumbnail's visibility is set on each branch.
                viewHolder2.tvTitle.setText(newsfeed.getTitle());
                // 满足 pic 数量显示规则
                if (newsfeed.getPics() != null && newsfeed.getPics().size() > 0) {
                    List<String> thumbUrlList = newsfeed.getPics();
                    viewHolder2.ivThumb1.setVisibility(View.VISIBLE);

                    LoadImageUtil.loadImage(
                            context,
                            thumbUrlList.get(0),
                            R.drawable.default_attach_image,
                            R.drawable.default_attach_image,
                            viewHolder2.ivThumb1);
                    // With two pictures, thumbnails one and two show and three is hidden. Pictures
                    // after the third are never shown.
                    if (1 < thumbUrlList.size()) {
                        viewHolder2.ivThumb2.setVisibility(View.VISIBLE);
                        LoadImageUtil.loadImage(context,
                                thumbUrlList.get(1),
                                R.drawable.default_attach_image,
                                R.drawable.default_attach_image,
                                viewHolder2.ivThumb2);
                        if (2 < thumbUrlList.size()) {
                            viewHolder2.ivThumb3.setVisibility(View.VISIBLE);
                            LoadImageUtil.loadImage(context,
                                    thumbUrlList.get(2),
                                    R.drawable.default_attach_image,
                                    R.drawable.default_attach_image,
                                    viewHolder2.ivThumb3);
                        } else {
                            viewHolder2.ivThumb3.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder2.ivThumb2.setVisibility(View.GONE);
                        viewHolder2.ivThumb3.setVisibility(View.GONE);
                    }
                } else {
                    // An item with a null or empty picture list shows only its title and counters.
                    viewHolder2.ivThumb1.setVisibility(View.GONE);
                    viewHolder2.ivThumb2.setVisibility(View.GONE);
                    viewHolder2.ivThumb3.setVisibility(View.GONE);
                }

                viewHolder2.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
                viewHolder2.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
                viewHolder2.ivNewsfeedUp.setVisibility(newsfeed.IsUp() ? View.VISIBLE : View.GONE);

                convertView.setOnClickListener(convertViewClickLis);
                break;
        }

        // The tag is set after binding and before the row is returned, so a click always resolves
        // to this position's item.
        convertView.setTag(R.string.convertview_clicklistener_tag, newsfeed);
        return convertView;
    }

    private String getNewsfeedPageUrl(long newsfeedId) {
        // For id 42 the result is NEWSFEED_DETAIL_PAGE_URL + "42/userCode/" + the current user's
        // code + "/tenant/" + NEWSFEED_UNIQUE_SIGN.
        return AppConfig.NEWSFEED_DETAIL_PAGE_URL + newsfeedId
                + "/userCode/" + App.getCurrentUser().getCode() + "/tenant/"
                + AppConfig.NEWSFEED_UNIQUE_SIGN;
    }

    /**
     * Builds the banner pages and binds the footer counters of holder vh to whichever headline is
     * on screen.
     */
    private void setupHeaderlineView(FlyBanner fbHeaderline,
                                     final List<Newsfeed> headerlineList, final ViewHolder0 vh) {
        // Set up again only when this banner view last showed a different headline list.
        if (headerlineList == vh.boundHeaderlineList) {
            return;
        }
        // Images keep the list's order, so a banner position indexes straight back into
        // headerlineList.
        List<BaseFlyBannerAdaper.ImageInfo> images = new ArrayList<>();
        for (int i = 0; i < headerlineList.size(); i++) {
            Newsfeed newsfeed = headerlineList.get(i);
            // Each headline needs at least one picture; its first one becomes the page image.
            BaseFlyBannerAdaper.ImageInfo ii = new BaseFlyBannerAdaper.ImageInfo(newsfeed.getPics().get(0), newsfeed.getTitle(), newsfeed);
            images.add(ii);
        }
        // The banner gets an adapter only when there is at least one headline. The page listener
        // and the bound list are still recorded for an empty list.
        if(images.size()!=0){
            fbHeaderline.setup(new FlyBannerAdapter(context, images, R.drawable.default_attach_image) {

                @Override
                protected void onItemClick(int position) {
                    Newsfeed headerline = headerlineList.get(position);
                    Intent intent = new Intent(context, WebNewsfeedActivity.class);
                    // Unlike row clicks, banner clicks always use the built page URL and send no
                    // newsfeed extra.
                    intent.putExtra("url", getNewsfeedPageUrl(headerline.getId()));
                    intent.putExtra("newsfeed_id", headerline.getId());
                    intent.putExtra("title", headerline.getTitle());
                    context.startActivity(intent);
                }
            });
        }


        // The listener replaces any earlier one. The whole banner row shares one set of footer
        // views, so they show the counts of the current page.
        fbHeaderline.setOnPageSelectedListener(new FlyBanner.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                Newsfeed newsfeed = headerlineList.get(position);
                // 显示该资讯底下的评论数. pageView数,和赞的状态
                vh.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
                vh.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
                vh.ivNewsfeedUp.setVisibility((newsfeed.IsUp() ? View.VISIBLE : View.GONE));
            }
        });

        if (!headerlineList.isEmpty()) {
            // The first headline's counts are filled in right away, so the footer is correct
            // before any page change.
            Newsfeed newsfeed = headerlineList.get(0);
            vh.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
            vh.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
            vh.ivNewsfeedUp.setVisibility((newsfeed.IsUp() ? View.VISIBLE : View.GONE));
        }
        //在这次对数据填充成功将其值变为true
        headelineHasInit =true;
        // The early return above compares by reference. A new list object with equal contents
        // therefore sets the banner up again.
        vh.boundHeaderlineList = headerlineList;
    }

    /**
     * 针对多缩略图
     */
    private class ViewHolder2 extends BaseViewHolder {
        TextView tvTitle;
        ImageView ivThumb1;
        ImageView ivThumb2;
        ImageView ivThumb3;


        /**
         * Thumbnails one and three share lpThumbCommon and the middle one gets lpThumbCenter.
         * These objects are shared by every row of this type.
         */
        public ViewHolder2(View convertView) {
            super(convertView);
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            ivThumb1 = (ImageView) convertView.findViewById(R.id.iv_thumb_1);
            ivThumb1.setLayoutParams(lpThumbCommon);
            ivThumb2 = (ImageView) convertView.findViewById(R.id.iv_thumb_2);
            ivThumb2.setLayoutParams(lpThumbCenter);
            ivThumb3 = (ImageView) convertView.findViewById(R.id.iv_thumb_3);
            ivThumb3.setLayoutParams(lpThumbCommon);
        }
    }

    /**
     * 针对单缩略图
     */
    private class ViewHolder1 extends BaseViewHolder {
        TextView tvTitle;
        TextView tvSummary;
        ImageView ivThumb;

        public ViewHolder1(View convertView) {
            super(convertView);

            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            tvSummary = (TextView) convertView.findViewById(R.id.tv_summary);
            ivThumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
            // The single thumbnail uses the same shared size as the multiple-thumbnail rows.
            ivThumb.setLayoutParams(lpThumbCommon);
        }
    }


    private class ViewHolder0 extends BaseViewHolder {
        FlyBanner fbHeaderline;
        /**
         * The headline list most recently set up on this banner view; setupHeaderlineView compares
         * against it and records it.
         */
        List<Newsfeed> boundHeaderlineList;

        public ViewHolder0(View convertView) {
            super(convertView);
            fbHeaderline = (FlyBanner) convertView.findViewById(R.id.fb_headerline);
            // Every banner row shares one lpHeaderline, which is full screen width and 11/25 as
            // high.
            fbHeaderline.setLayoutParams(lpHeaderline);
        }
    }

    /**
     * 针对封面图样式
     */
    private class ViewHolder3 extends BaseViewHolder {
        TextView tvTitle;
        ImageView ivCover;

        public ViewHolder3(View convertView) {
            super(convertView);

            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
            // Every cover row shares the single lpCover instance.
            ivCover.setLayoutParams(lpCover);
        }
    }

    /**
     * Comment count, view count and up marker are common to all four layouts, so each holder finds
     * them by the same ids.
     */
    private class BaseViewHolder {
        protected TextView tvCommentCount;
        protected TextView tvViewCount;
        protected ImageView ivNewsfeedUp;

        public BaseViewHolder(View convertView) {
            tvCommentCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
            tvViewCount = (TextView) convertView.findViewById(R.id.tv_view_count);
            ivNewsfeedUp = (ImageView) convertView.findViewById(R.id.iv_newsfeed_up);
            // The holder tags itself under convertview_viewholder_tag, which getView reads back
            // when rows are recycled. The row's Newsfeed is stored under a different key.
            convertView.setTag(R.string.convertview_viewholder_tag, this);
        }

    }
}
