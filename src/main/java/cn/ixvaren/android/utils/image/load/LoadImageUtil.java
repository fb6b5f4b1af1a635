/*
 * Loads an image string into an ImageView through Glide. The string's prefix picks the source: a
 * drawable resource id, a local file, or anything else passed to Glide unchanged. The Context and
 * Fragment overloads run the same steps. Each first gives up when the host is null or its Activity
 * is destroyed, then builds one Glide request with placeholder and error images and no animation.
 */
package cn.ixvaren.android.utils.image.load;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import cn.ixvaren.android.utils.LogUtil;
import cn.ixvaren.config.glide.GlideModelConfig;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

@SuppressLint("NewApi")
public class LoadImageUtil {

    /**
     * Scheme strings matched by startsWith; both are public and non-final, so reassigning them
     * changes how every later call sorts its input.
     */
    public static String PREFIX_DRAWABLE = "drawable://";
    public static String PREFIX_FILE = "file://";

    /**
     * Defaults to using the memory cache and to DiskCacheStrategy.ALL, since isCrossFade is true.
     */
    public static void loadImage(Context context, String imageUrl, int holderImage, int errorImage, ImageView imageView) {
        loadImage(context, imageUrl, holderImage, errorImage, imageView, false, true);
    }

    public static void loadImage(Fragment fragment, String imageUrl, int holderImage, int errorImage, ImageView imageView) {
        loadImage(fragment, imageUrl, holderImage, errorImage, imageView, false, true);
    }

    @SuppressLint("NewApi")
    public static void loadImage(final Context context, String imageUrl, int holderImage, int errorImage, ImageView imageView, boolean isSkipMemoryCache, boolean isCrossFade) {
        // Turning null into an empty string lets the startsWith checks below run without a
        // NullPointerException; the empty string then falls to the plain load branch.
        if (imageUrl == null) {
            imageUrl = "";
        }
        if (context == null) {
            return;
        }
        // Activity.isDestroyed exists only from API 17, so older devices skip this guard.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= 17) {
            if (((Activity) context).isDestroyed()) {
                return;
            }
        }
        if (GlideModelConfig.isOpenGlideLog) {
            LogUtil.e("LOAD_IMAGE", "IMAGE_URL=" + imageUrl);
        }
        if (imageUrl.startsWith(PREFIX_DRAWABLE)) {
            Glide.with(context).load(Integer.parseInt(imageUrl.replace(PREFIX_DRAWABLE, ""))).placeholder(holderImage).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).dontAnimate().error(errorImage).into(imageView);
        } else {
            if (imageUrl.startsWith(PREFIX_FILE)) {
                Glide.with(context).load(new File(imageUrl.replace(PREFIX_FILE, ""))).placeholder(holderImage).diskCacheStrategy(isCrossFade ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE).skipMemoryCache(isSkipMemoryCache).dontAnimate().error(errorImage).into(imageView);
            } else {
                Glide.with(context).load(imageUrl).placeholder(holderImage).diskCacheStrategy(isCrossFade ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE).skipMemoryCache(isSkipMemoryCache).dontAnimate().error(errorImage).into(imageView);
            }
        }
    }

    @SuppressLint("NewApi")
    public static void loadImage(Fragment fragment, String imageUrl, int holderImage, int errorImage, ImageView imageView, boolean isSkipMemoryCache, boolean isCrossFade) {
        if (imageUrl == null) {
            imageUrl = "";
        }
        if (fragment == null) {
            return;
        }
        // A fragment that is not attached has no Activity, so the request is skipped.
        if (fragment.getActivity() == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (fragment.getActivity().isDestroyed()) {
                return;
            }
        }
        if (GlideModelConfig.isOpenGlideLog) {
            LogUtil.e("LOAD_IMAGE", "IMAGE_URL=" + imageUrl);
        }
        if (imageUrl.startsWith(PREFIX_DRAWABLE)) {
            Glide.with(fragment).load(Integer.parseInt(imageUrl.replace(PREFIX_DRAWABLE, ""))).placeholder(holderImage).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false).dontAnimate().error(errorImage).into(imageView);
        } else {
            if (imageUrl.startsWith(PREFIX_FILE)) {
                Glide.with(fragment).load(new File(imageUrl.replace(PREFIX_FILE, ""))).placeholder(holderImage).diskCacheStrategy(isCrossFade ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE).skipMemoryCache(isSkipMemoryCache).dontAnimate().error(errorImage).into(imageView);
            } else {
                Glide.with(fragment).load(imageUrl).placeholder(holderImage).diskCacheStrategy(isCrossFade ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE).skipMemoryCache(isSkipMemoryCache).dontAnimate().error(errorImage).into(imageView);
            }
        }
    }
}
