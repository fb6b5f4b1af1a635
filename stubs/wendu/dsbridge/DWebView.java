// Stand-in for the DSBridge library's DWebView: a WebView whose Java objects the page calls by "namespace.method".
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects added with addJavascriptObject(object, namespace) are reached by the page through one
 * Java object named "_dsbridge":
 * <pre>
 *   _dsbridge.call("namespace.method", JSON.stringify({data: args, _dscbstub: "callbackName"}))
 * </pre>
 * The method must carry @JavascriptInterface. A method (Object args, CompletionHandler handler)
 * is asynchronous: its handler calls window[callbackName](answer) on the page. A method
 * (Object args) is synchronous: its return value comes back at once. Both answers are wrapped as
 * {"code": 0, "data": answer}; an unknown method gives {"code": -1, "message": ...}. A page can
 * wrap this in a small helper, e.g.
 * <pre>
 *   dsBridge = {call: function (m, a, cb) { var p = {data: a}; if (cb) { var n = 'dscb' + (++i);
 *       window[n] = cb; p._dscbstub = n; } return JSON.parse(_dsbridge.call(m, JSON.stringify(p))).data; }}
 * </pre>
 */
public class DWebView extends WebView {

    static final String BRIDGE_NAME = "_dsbridge";

    private final Map<String, Object> javascriptObjects = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Only this bridge object is added, unlike DSBridge's DWebView, which also registers its
        // built-in "_dsb" methods such as hasNativeMethod and can call page functions through
        // callHandler.
        super.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * Makes the object's @JavascriptInterface methods callable as "namespace.method" (a null
     * namespace is the default one: "method").
     */
    public void addJavascriptObject(Object object, String namespace) {
        if (object == null) {
            return;
        }
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    private void answerPage(final String callbackName, Object value) {
        final String answer = result(0, value, null);
        final String script = "try{window." + callbackName + "(" + answer + ".data);delete window." + callbackName + ";}catch(e){}";
        Runnable evaluate = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluate.run();
        } else {
            mainHandler.post(evaluate);
        }
    }

    private static String result(int code, Object data, String message) {
        try {
            JSONObject result = new JSONObject().put("code", code);
            if (message != null) {
                result.put("message", message);
            }
            result.put("data", data == null ? JSONObject.NULL : JSONObject.wrap(data));
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    class Bridge {

        @JavascriptInterface
        public String call(String method, String argStr) {
            String namespace = "";
            String name = method;
            int dot = method.lastIndexOf('.');
            if (dot >= 0) {
                namespace = method.substring(0, dot);
                name = method.substring(dot + 1);
            }
            Object target = javascriptObjects.get(namespace);
            Object args = JSONObject.NULL;
            String callbackName = null;
            try {
                JSONObject argJson = new JSONObject(argStr == null || argStr.isEmpty() ? "{}" : argStr);
                if (argJson.has("data")) {
                    args = argJson.get("data");
                }
                callbackName = argJson.optString("_dscbstub", null);
            } catch (JSONException e) {
                return result(-1, null, "bad arguments: " + e.getMessage());
            }
            Method found = target == null ? null : findMethod(target, name, callbackName != null);
            if (found == null) {
                return result(-1, null, "no method " + method);
            }
            try {
                if (callbackName != null) {
                    final String cb = callbackName;
                    found.invoke(target, args, new CompletionHandler<Object>() {
                        private boolean done;

                        @Override
                        public void complete(Object retValue) {
                            if (!done) {
                                done = true;
                                answerPage(cb, retValue);
                            }
                        }

                        @Override
                        public void complete() {
                            complete(null);
                        }
                    });
                    return result(0, null, null);
                }
                return result(0, found.invoke(target, args), null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                return result(-1, null, String.valueOf(cause));
            }
        }

        private Method findMethod(Object target, String name, boolean async) {
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                if (async && types.length == 2 && types[0] == Object.class && types[1] == CompletionHandler.class) {
                    return m;
                }
                if (!async && types.length == 1 && types[0] == Object.class) {
                    return m;
                }
            }
            return null;
        }
    }
}
