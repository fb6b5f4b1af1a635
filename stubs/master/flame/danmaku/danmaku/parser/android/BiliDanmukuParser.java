/*
 * Stand-in for the DanmakuFlameMaster danmaku renderer (not served by any registry): it keeps the
 * danmaku it is given in time order and reports them shown through its callbacks, without drawing effects.
 */
package master.flame.danmaku.danmaku.parser.android;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/** Reads danmaku lines of the form &lt;d p="seconds,type,size,color,..."&gt;text&lt;/d&gt;. */
public class BiliDanmukuParser extends BaseDanmakuParser {
    /**
     * This stub matches items with a regular expression rather than parsing XML as the library
     * does, so an item with other spacing or attribute layout is not found.
     */
    private static final Pattern ITEM = Pattern.compile("<d p=\"([^\"]*)\">([^<]*)</d>");

    @Override
    protected Danmakus parse() {
        Danmakus result = new Danmakus();
        if (mDataSource == null || !(mDataSource.data() instanceof String)) return result;
        Matcher m = ITEM.matcher((String) mDataSource.data());
        while (m.find()) {
            String[] p = m.group(1).split(",");
            if (p.length < 4) continue;
            try {
                BaseDanmaku item = new BaseDanmaku(Integer.parseInt(p[1]));
                item.time = (long) (Float.parseFloat(p[0]) * 1000);
                item.textSize = Float.parseFloat(p[2]);
                item.textColor = (int) (Long.parseLong(p[3]) | 0xFF000000L);
                item.text = Html.fromHtml(m.group(2)).toString();
                result.addItem(item);
            } catch (NumberFormatException ignored) {
                // a malformed line is skipped
            }
        }
        return result;
    }
}
