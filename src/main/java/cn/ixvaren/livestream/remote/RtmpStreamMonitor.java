/*
 * Wraps remote calls for the configured stream. Each method names a service and a method, passes
 * the publish name from mConfig (and also the record name when recording), and turns the raw
 * result into a typed callback. The same callback object is also handed to call alongside the
 * responder.
 */
package cn.ixvaren.livestream.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Remote calls about the configured stream: starting the server-side recording ("rec.start" with
 * the publish name and the record name) and the stream monitor service ("stream.available",
 * "stream.get" with the publish name, "stream.list").
 */
public class RtmpStreamMonitor extends RtmpRemoteCall {

    public static final String SERVICE_RECORD = "rec";
    public static final String SERVICE_STREAM = "stream";

    public interface RtmpStreamStartRecordCallback extends RtmpRemoteCallCallback {
        void onStreamRecordStart(String record);
    }

    public interface RtmpStreamCheckAvailableCallback extends RtmpRemoteCallCallback {
        void onStreamCheckAvailableResult(boolean available);
    }

    public interface RtmpStreamGetCallback extends RtmpRemoteCallCallback {
        void onStreamGetResult(Map<String, Object> streamInfo);
    }

    public interface RtmpStreamListCallback extends RtmpRemoteCallCallback {
        void onStreamListResult(List<Map<String, Object>> streamInfos);
    }

    public void startRecord(final RtmpStreamStartRecordCallback callback) {
        call(SERVICE_RECORD, "start", new RemoteCallResponder() {
            @Override
            protected void onRemoteResult(Object result) {
                // A null result stays null; anything else becomes text, so a number 5 arrives as
                // "5".
                callback.onStreamRecordStart(result == null ? null : String.valueOf(result));
            }
        }, callback, mConfig.getPublishName(), mConfig.getRecordName());
    }

    public void checkStreamAvailable(final RtmpStreamCheckAvailableCallback callback) {
        call(SERVICE_STREAM, "available", new RemoteCallResponder() {
            @Override
            protected void onRemoteResult(Object result) {
                // Counts as available only on Boolean true or a nonzero number: 1 gives true, 0
                // gives false, and a string such as "true" gives false.
                callback.onStreamCheckAvailableResult(Boolean.TRUE.equals(result)
                        || (result instanceof Number && ((Number) result).intValue() != 0));
            }
        }, callback, mConfig.getPublishName());
    }

    public void getStream(final RtmpStreamGetCallback callback) {
        call(SERVICE_STREAM, "get", new RemoteCallResponder() {
            @SuppressWarnings("unchecked")
            @Override
            protected void onRemoteResult(Object result) {
                // Any result that is not a map, including null, reaches the callback as null.
                callback.onStreamGetResult(result instanceof Map ? (Map<String, Object>) result : null);
            }
        }, callback, mConfig.getPublishName());
    }

    public void listStreams(final RtmpStreamListCallback callback) {
        call(SERVICE_STREAM, "list", new RemoteCallResponder() {
            @SuppressWarnings("unchecked")
            @Override
            protected void onRemoteResult(Object result) {
                List<Map<String, Object>> streams = new ArrayList<Map<String, Object>>();
                // An array or collection result is walked item by item; any other result leaves
                // items null.
                Collection<Object> items = result instanceof Object[] ? java.util.Arrays.asList((Object[]) result)
                        : result instanceof Collection ? (Collection<Object>) result : null;
                if (items != null) {
                    for (Object item : items) {
                        // Items that are not maps are skipped rather than failing the whole list.
                        if (item instanceof Map) streams.add((Map<String, Object>) item);
                    }
                } else if (result instanceof Map) {
                    // A single map result is taken as a one-element list.
                    streams.add((Map<String, Object>) result);
                }
                // The callback always gets a list, which is empty when the result is null or holds
                // no maps.
                callback.onStreamListResult(streams);
            }
        }, callback);
    }
}
