/*
 * Supplies the page views for an image banner. Each page is a new centre-cropped ImageView filling
 * its parent, whose image LoadImageUtil loads from the entry's image value. Click handling is left
 * to subclasses.
 */
package cn.ixvaren.android.view.banner.adapter.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.banner.adapter.BaseFlyBannerAdaper;

import java.util.List;

/**
 * Banner pages that show the image of each ImageInfo, filling the page; the image is a URL or
 * file path string, or a drawable resource id. The default drawable shows while it loads and when
 * it fails. Subclasses handle the clicks.
 */
public abstract class FlyBannerAdapter extends BaseFlyBannerAdaper {

    private final int defaultDrawable;

    public FlyBannerAdapter(Context context, List<ImageInfo> imageInfoList, int defaultDrawable) {
        super(context, imageInfoList);
        this.defaultDrawable = defaultDrawable;
    }

    @Override
    protected View genItemView(int position) {
        ImageView imageView = new ImageView(context);
        // CENTER_CROP scales the image to cover the whole page while keeping its aspect ratio, and
        // cuts off what overflows.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Object image = imageInfoList.get(position).getImage();
        // An Integer is read as a drawable resource id and prefixed with
        // LoadImageUtil.PREFIX_DRAWABLE, which sets it apart from a URL. Any other object is
        // passed as its toString, and null stays null.
        String url = image instanceof Integer ? LoadImageUtil.PREFIX_DRAWABLE + image : (image == null ? null : image.toString());
        // The default drawable is passed twice, for the loading image and the failure image the
        // class comment describes.
        LoadImageUtil.loadImage(context, url, defaultDrawable, defaultDrawable, imageView);
        return imageView;
    }
}
