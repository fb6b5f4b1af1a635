// Stand-in for the PhotoView library (uk.co.senab.photoview): holds the tap listener type that PhotoView reports to.
package uk.co.senab.photoview;

import android.view.View;

/**
 * Listener types of the zoomable image view.
 */
public class PhotoViewAttacher {

    /** Told of a single tap on the view, with the tap's position in view coordinates. */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
