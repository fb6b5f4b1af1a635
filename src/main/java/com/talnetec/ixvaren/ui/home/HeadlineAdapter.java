/*
 * Feeds a ViewPager with one full-size, center-cropped ImageView per headline. Each position's
 * view is built once, added to the container and cached; later calls reuse it and only reload its
 * image. Because destroyItem removes nothing, every view created stays in the container. Tapping a
 * view opens that headline's URL and title through SCWebUtil.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Headline;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 头条适配器（每个View均为ImageView）
 */
public class HeadlineAdapter extends PagerAdapter {
    private Context context;
    private List<Headline> newses;
    /**
     * Keyed by position, and no entry is ever removed, so at most one view exists per position.
     */
    private Map<Integer, ImageView> newsCache;

    private ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    public HeadlineAdapter(Context context, List<Headline> newses) {
        this.context = context;
        this.newses = newses;
        this.newsCache = new HashMap<Integer, ImageView>();
    }

    @Override
    public int getCount() {
        return newses.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = newsCache.get(position);
        final Headline news = newses.get(position);
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Only a newly built view is added, since a cached one is still a child of the
            // container.
            container.addView(imageView, lp);
            newsCache.put(position, imageView);

            // The click listener reads the headline back from this tag, which is set only when the
            // view is first created.
            imageView.setTag(news);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Headline n = (Headline) v.getTag();
                    SCWebUtil.openWeb(context, n.getUrl(), n.getTitle());
                }
            });
        }

        // Runs on every call, for new and reused views alike, with R.drawable.bg passed for both
        // drawable arguments.
        LoadImageUtil.loadImage(context,
                news.getImageUrl(),
                R.drawable.bg,
                R.drawable.bg,
                imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 视图已缓存，不从容器中移除
    }

}
