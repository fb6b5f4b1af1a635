/*
 * Stand-in for the DanmakuFlameMaster danmaku renderer (not served by any registry): it keeps the
 * danmaku it is given in time order and reports them shown through its callbacks, without drawing effects.
 */
package master.flame.danmaku.danmaku.loader;

import android.net.Uri;

import java.io.InputStream;

import master.flame.danmaku.danmaku.parser.IDataSource;

public interface ILoader {
    void load(InputStream in) throws IllegalDataException;

    void load(Uri uri) throws IllegalDataException;

    IDataSource<?> getDataSource();
}
