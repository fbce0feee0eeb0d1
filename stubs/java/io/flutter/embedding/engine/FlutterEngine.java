// Stand-in for Flutter's engine (not served): an in-process host that plays the Dart side.
// It attaches plugins, keeps the handlers of their channels, platform view factories and
// textures, delivers calls to channels with their replies, and hands Java->Dart calls and events
// to a listener.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public class FlutterEngine implements BinaryMessenger, PlatformViewRegistry, TextureRegistry {

    /** The Dart side: receives Java->Dart method calls and events. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);

        void onEvent(String channel, Object event);
    }

    private final Context context;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final AtomicLong nextTextureId = new AtomicLong();
    private volatile DartListener dartListener;
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setDartListener(DartListener listener) {
        this.dartListener = listener;
    }

    /**
     * Flutter ignores a plugin whose class is already added and only logs a warning. Here a second
     * add of the same plugin adds it to the list again and attaches it again.
     */
    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this, this, this));
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** Gives the activity to every ActivityAware plugin; its binding carries results and intents. */
    public ActivityPluginBinding attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
        return activityBinding;
    }

    public ActivityPluginBinding getActivityBinding() {
        return activityBinding;
    }

    /** Detaches every plugin from the activity and the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context, this, this, this));
        }
        plugins.clear();
        activityBinding = null;
    }

    /** A Dart call to a channel. A channel without a handler answers notImplemented. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // Flutter sends the exception's stack trace as the error details, but here the details
            // are null.
            reply.error("error", e.getMessage(), null);
        }
        return reply;
    }

    /** Dart listens to an event channel; its events reach the DartListener. */
    public boolean listen(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        // Flutter cancels a stream that is already being listened to before it listens again, and
        // it passes the decoded listen arguments. Here onListen always gets null, and an earlier
        // sink stays live. Flutter's sink also drops events after endOfStream or once cancelled,
        // but this sink keeps delivering them.
        handler.onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                DartListener listener = dartListener;
                if (listener != null) {
                    listener.onEvent(channel, event);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Flutter delivers this as an error on the Dart stream. Here it becomes an
                // ordinary event string.
                success("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
                // Flutter closes the Dart stream. Here only a string event stands for the end, and
                // later events still pass.
                success("endOfStream");
            }
        });
        return true;
    }

    public void cancel(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(null);
        }
    }

    /**
     * Creates a platform view. argsJson is decoded as the factory's codec says: org.json values for
     * JSONMessageCodec, Map and List for StandardMessageCodec.
     */
    public PlatformView createView(String viewType, int viewId, String argsJson) throws JSONException {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("No factory for view type " + viewType);
        }
        Object args = argsJson == null ? null : new JSONTokener(argsJson).nextValue();
        if (!(factory.getCreateArgsCodec() instanceof JSONMessageCodec)) {
            args = toStandard(args);
        }
        // Flutter hands the factory a context from the view's host rather than the application
        // context passed here.
        return factory.create(context, viewId, args);
    }

    /** org.json values as StandardMessageCodec decodes them: Map, List, String, Number, Boolean, null. */
    public static Object toStandard(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Flutter's StandardMessageCodec decodes maps into a HashMap, which keeps no key
            // order. This LinkedHashMap keeps the order of the JSON text.
            Map<String, Object> map = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toStandard(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toStandard(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onInvoke(channel, method, arguments);
        }
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextTextureId.getAndIncrement();
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }

    /** The reply to one call: success value, error, notImplemented, or none yet. */
    public static final class Reply implements MethodChannel.Result {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile String kind;
        private volatile Object value;
        private volatile String errorCode;
        private volatile String errorMessage;
        private volatile Thread thread;

        private synchronized void answer(String kind, Object value, String code, String message) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.kind = kind;
            this.value = value;
            this.errorCode = code;
            this.errorMessage = message;
            this.thread = Thread.currentThread();
            done.countDown();
        }

        @Override
        public void success(Object result) {
            answer("success", result, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error", null, errorCode, errorMessage);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", null, null, null);
        }

        /** Waits up to timeoutMs for the reply, running idle between short waits (e.g. the main looper). */
        public boolean await(long timeoutMs, Runnable idle) {
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                while (true) {
                    if (idle != null) {
                        idle.run();
                    }
                    if (done.await(10, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    if (System.currentTimeMillis() >= end) {
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /** "success", "error", "notImplemented", or null while there is no reply. */
        public String kind() {
            return kind;
        }

        public Object value() {
            return value;
        }

        public String errorCode() {
            return errorCode;
        }

        public String errorMessage() {
            return errorMessage;
        }

        /** The thread that answered: Flutter takes replies on the platform (main) thread. */
        public Thread thread() {
            return thread;
        }
    }
}
