/*
 * Stand-in for the DanmakuFlameMaster danmaku renderer (not served by any registry): it keeps the
 * danmaku it is given in time order and reports them shown through its callbacks, without drawing effects.
 */
package master.flame.danmaku.danmaku.loader.android;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.parser.IDataSource;

public class DanmakuLoaderFactory {
    public static final String TAG_BILI = "bili";
    public static final String TAG_ACFUN = "acfun";

    /** Every tag gets a loader that reads the whole text of a stream or a file uri. */
    public static ILoader create(String tag) {
        // Any tag, even an unknown one, gets a new loader here, whereas the library returns a
        // shared loader for "bili" or "acfun" and null for any other tag.
        return new ILoader() {
            private String text;

            @Override
            public void load(InputStream in) throws IllegalDataException {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalDataException(e);
                }
            }

            @Override
            public void load(Uri uri) throws IllegalDataException {
                try (InputStream in = new FileInputStream(uri.getPath())) {
                    load(in);
                } catch (IOException e) {
                    throw new IllegalDataException(e);
                }
            }

            @Override
            public IDataSource<?> getDataSource() {
                return new IDataSource<String>() {
                    @Override
                    public String data() {
                        return text;
                    }

                    @Override
                    public void release() {
                    }
                };
            }
        };
    }
}
