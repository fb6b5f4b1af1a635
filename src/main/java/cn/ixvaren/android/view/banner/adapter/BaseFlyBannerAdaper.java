/*
 * Pager adapter base for the banner. It holds the image list and maps padded pager items to real
 * image indexes, so the extra page at each end shows a copy of the opposite end. Each item is the
 * view returned by genItemView, added to the container and removed again in destroyItem. Clicks
 * report the real index to onItemClick.
 */
package cn.ixvaren.android.view.banner.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseFlyBannerAdaper extends PagerAdapter {

    protected Context context;
    protected List<ImageInfo> imageInfoList;

    public BaseFlyBannerAdaper(Context context, List<ImageInfo> imageInfoList) {
        this.context = context;
        this.imageInfoList = imageInfoList;
    }

    @Override
    public int getCount() {
        // Any count above one gets two padding pages, one copy of the last image before the
        // first and one copy of the first after the last. This is what lets swiping loop. With 3
        // images the count is 5.
        return imageInfoList.size() <= 1 ? imageInfoList.size() : imageInfoList.size() + 2;
    }

    /**
     * Number of images without padding pages; FlyBanner uses it for the point count.
     */
    public int getRealCount() {
        return imageInfoList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Padding pages are built from the real image they copy, so item 0 and the last item
        // repeat the opposite end.
        final int realPosition = toRealPosition(position);
        View view = genItemView(realPosition);
        container.addView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(realPosition);
            }
        });
        return view;
    }

    /**
     * Java's % keeps the sign of the dividend, so item 0 gives -1 and is moved to the last index.
     * With 3 images: 0→2, 1→0, 3→2, 4→0. The list must not be empty, because the remainder would
     * then throw ArithmeticException.
     */
    public int toRealPosition(int position) {
        position = (position - 1) % imageInfoList.size();
        return position < 0 ? position + imageInfoList.size() : position;
    }

    public String getItemTitle(int realPosition) {
        return imageInfoList.get(realPosition).getTitle();
    }

    protected abstract View genItemView(int position);

    protected abstract void onItemClick(int position);

    /**
     * One banner entry; FlyBanner reads only its title, through getItemTitle.
     */
    public static class ImageInfo {
        private Object image;
        private String title;
        private Object obj;

        public ImageInfo(Object image, String title, Object obj) {
            this.image = image;
            this.title = title;
            this.obj = obj;
        }

        public Object getImage() {
            return image;
        }

        public void setImage(Object image) {
            this.image = image;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Object getObj() {
            return obj;
        }

        public void setObj(Object obj) {
            this.obj = obj;
        }
    }
}
