/*
 * Describes a selectable image with a display path and a settable real path.
 */
package cn.ixvaren.android.utils.image.select;

import java.io.Serializable;

public interface IImage extends Serializable {

    public String getDisplayPath();

    public String getRealPath();

    public void setRealPath(String mRealPath);

}
