/*
 * Keeps one AMap marker per MarkerOption key and at most one selected marker, and reports marker
 * taps to Flutter. markerMap maps keys to live markers, and each marker carries its option as its
 * attached object. Taps, refreshes and selection changes recover the option from that object to
 * rebuild icons. selectedMarkerKey names the marker currently drawn with its selected icon. Every
 * selection change goes through handlerMarkerEvent, which restores the previous selection to its
 * normal icon before drawing a new one selected.
 */
package com.talvanor.amap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.LinearInterpolator;

import com.alibaba.fastjson2.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.talvanor.map.bean.MarkerAnimation;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.constants.AnimationConstants;
import com.talvanor.map.interfaces.IMarker;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.MarkerUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MarkerAMapImpl extends BaseAMapImpl implements IMarker<Marker>, AMap.OnMarkerClickListener {


    private final static String TAG = MarkerAMapImpl.class.getSimpleName();

    /**
     * Concurrent map keyed by option key. Only addMarker puts into it; removeMarker and
     * removeAllMarkers take entries out.
     */
    private final Map<String, Marker> markerMap = new ConcurrentHashMap<>();
    /**
     * Key of the marker drawn selected, or null. It is cleared when that marker is removed or all
     * markers are cleared.
     */
    private String selectedMarkerKey;


    public MarkerAMapImpl(Context context, MethodChannel methodChannel, AMap aMap) {
        super(context, aMap, methodChannel);
    }


    /**
     * A tap on a marker that is not selected selects it, and a tap on the selected one deselects
     * it. With A selected, tapping B redraws A normal and B selected, sends selected=true and
     * stores B; tapping B again redraws it normal, sends selected=false and stores null. A marker
     * without an attached MarkerOption returns false, leaving the tap to the map.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        MarkerOption option = getOptionByMarkerObject(marker);
        if (option == null) {
            return false;
        }
        final String key = option.getKey();
        final boolean needSelect = !key.equals(selectedMarkerKey);

        handlerMarkerEvent(marker, needSelect);

        Map<String, Object> eventDataMap = new HashMap<>();
        eventDataMap.put("param:json", JSON.toJSONString(option));
        eventDataMap.put("param:selected", needSelect);
        methodChannel.invokeMethod("event:marker_click", JSON.toJSONString(eventDataMap));
        selectedMarkerKey = needSelect ? key : null;
        return true;
    }

    /**
     * Applies a selection change requested from outside without sending any event back. The
     * caller, not the current state, decides whether to select, and an unknown key does nothing.
     */
    @Override
    public void clickMarker(String key, boolean needSelect) {
        Marker marker = markerMap.get(key);
        if (marker == null) {
            return;
        }
        handlerMarkerEvent(marker, needSelect);
        selectedMarkerKey = needSelect ? key : null;
    }

    /**
     * Creates the marker, or, when the key already has one, replaces that marker's options in
     * place, so a key never yields two markers. An option with no key, or one that produces no
     * icon, returns null and leaves the map unchanged. The icon is always built unselected, even
     * if this key is currently selected.
     */
    @Override
    public Marker addMarker(MarkerOption info) {

        if (info == null || info.getKey() == null || info.getKey().isEmpty()) {
            return null;
        }

        ArrayList<BitmapDescriptor> icons = getMarkerIcon(info, false);
        if (icons == null || icons.isEmpty()) {
            MapLog.d(TAG, "getMarkerIcon is null, option: " + info);
            return null;
        }

        MarkerOptions options = new MarkerOptions();
        // Title and snippet are set only for non-custom markers, so custom markers carry no info
        // window text.
        if (!MarkerUtil.isCustomizeMarker(info)) {
            options.title(info.getTitle()).snippet(info.getContent());
        }

        if (info.getPosition() != null) {
            options.position(getMapPosition(info.getPosition(), info.isNeedConvert()));
        }

        if (icons.size() == 1) {
            options.icon(icons.get(0));
        } else {
            options.icons(icons);
        }

        Marker marker = markerMap.get(info.getKey());

        if (marker == null) {
            marker = this.aMap.addMarker(options);
        } else {
            marker.setMarkerOptions(options);
        }
        // The map may return null, in which case nothing is stored and only a log line is written.
        if (marker != null) {

            marker.setClickable(info.isClickable());
            marker.setAnchor(info.getAnchorX(), info.getAnchorY());


            if (info.getPosition() != null) {
                // Direction is turned into the rotate angle as 360 minus it, so direction 90 gives
                // 270 and direction 0 gives 360.
                marker.setRotateAngle(360 - info.getPosition().getDirection());
            }

            if (!MarkerUtil.isCustomizeMarker(info) && (info.getTitle() != null || info.getContent() != null)) {
                marker.showInfoWindow();
            }

            // The attached option is replaced on every call, so later icon rebuilds and tap events
            // use the newest option.
            setMarkerObject(marker, info);
            markerMap.put(info.getKey(), marker);

        } else {
            MapLog.d(TAG, "add marker fail, option:" + info);
        }


        return marker;
    }

    /**
     * Moves and rotates an existing marker without rebuilding its icon, and an unknown key falls
     * back to a full addMarker. A null option or position does nothing. Title and snippet are
     * refreshed only for non-custom markers that have at least one of them.
     */
    @Override
    public void moveMarker(MarkerOption option) {
        if (option == null || option.getPosition() == null) {
            return;
        }
        final Marker marker = markerMap.get(option.getKey());
        if (marker == null) {
            addMarker(option);
            return;
        }

        marker.setPosition(getMapPosition(option.getPosition(), option.isNeedConvert()));
        marker.setRotateAngle(360 - option.getPosition().getDirection());

        final String title = option.getTitle(), content = option.getContent();
        if (!MarkerUtil.isCustomizeMarker(option) && (title != null || content != null)) {
            marker.setTitle(title);
            marker.setSnippet(content);
            marker.showInfoWindow();
        }
    }


    /**
     * A null or empty list does nothing. Otherwise each option goes through addMarker in list
     * order, so rejected options are skipped and existing keys are reconfigured.
     */
    @Override
    public void addMarkers(List<MarkerOption> markerOptions) {
        if (markerOptions == null || markerOptions.isEmpty()) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (MarkerOption info : markerOptions) {
            addMarker(info);
            final LatLng latLng = getMapPosition(info.getPosition(), info.isNeedConvert());
            builder.include(latLng);
        }
    }

    /**
     * Same per-option path as addMarkers, which updates existing keys in place and creates the
     * rest.
     */
    @Override
    public void updateMarkers(List<MarkerOption> options) {
        for (MarkerOption info : options) {
            addMarker(info);
        }
    }

    /**
     * The selection is cleared when it points at this key, so a marker added again under the same
     * key starts unselected and its first tap selects it. An unknown key only logs.
     */
    @Override
    public void removeMarker(String key) {
        Marker marker = markerMap.remove(key);
        if (key.equals(selectedMarkerKey)) {
            selectedMarkerKey = null;
        }
        if (marker != null) {
            marker.destroy();
        } else {
            MapLog.d(TAG, "removeMarker, key: " + key + ", get marker null...");
        }
    }

    @Override
    public void removeMarkers(List<String> keys) {
        for (String key : keys) {
            removeMarker(key);
        }
    }

    @Override
    public void clearMarkers() {
        removeAllMarkers();
    }

    @Override
    public void refreshMarkers() {
        MapLog.d(TAG, "refreshMarkers");
        if (!markerMap.isEmpty()) {
            for (Marker marker : markerMap.values()) {
                // Every marker is redrawn; the selected one keeps its selected icon.
                MarkerOption option = getOptionByMarkerObject(marker);
                // Each stored marker carries a MarkerOption because addMarker attaches one before
                // storing it.
                setIcons(marker, getMarkerIcon(option, option.getKey().equals(selectedMarkerKey)));
            }
        }
    }

    /**
     * A null or empty list leaves the current icon unchanged. A single icon is set directly and
     * several are set as a list, mirroring addMarker.
     */
    private void setIcons(Marker marker, ArrayList<BitmapDescriptor> icons) {
        if (icons == null || icons.isEmpty()) {
            return;
        }
        if (icons.size() == 1) {
            marker.setIcon(icons.get(0));
        } else {
            marker.setIcons(icons);
        }
    }


    /**
     * Converts the bitmaps MarkerUtil builds for the option and selected state into descriptors,
     * keeping their order. No bitmaps gives an empty list, which addMarker treats as failure.
     */
    @Override
    public ArrayList<BitmapDescriptor> getMarkerIcon(MarkerOption option, boolean selected) {
        List<Bitmap> bitmaps = MarkerUtil.getMarkerIconBitmaps(context, option, selected);
        ArrayList<BitmapDescriptor> list = new ArrayList<>();

        for (Bitmap icon : bitmaps) {
            list.add(BitmapDescriptorFactory.fromBitmap(icon));
        }
        return list;
    }

    /**
     * The previous selection is reset to its normal icon first. Only when needSelect is true is
     * the given marker then drawn selected and raised above the others. With needSelect false this
     * just clears the highlight; the callers update selectedMarkerKey themselves.
     */
    private void handlerMarkerEvent(Marker marker, boolean needSelect) {
        if (selectedMarkerKey != null) {
            final Marker preMarker = markerMap.get(selectedMarkerKey);
            if (preMarker != null) {
                setIcons(preMarker, getMarkerIcon(getOptionByMarkerObject(preMarker), false));
            }
        }

        if (needSelect) {
            ArrayList<BitmapDescriptor> icons = getMarkerIcon(getOptionByMarkerObject(marker), true);
            setIcons(marker, icons);
            marker.setToTop();
        }
    }

    /**
     * Returns null when the attached object is missing or is not a MarkerOption.
     */
    private MarkerOption getOptionByMarkerObject(Marker marker) {
        if (marker.getObject() instanceof MarkerOption) {
            return (MarkerOption) marker.getObject();
        }
        return null;
    }

    private void setMarkerObject(Marker marker, MarkerOption info) {
        marker.setObject(info);
    }


    /**
     * Destroys every marker before emptying the map and the selection, so no key is left pointing
     * at a destroyed marker.
     */
    private void removeAllMarkers() {
        for (Marker marker : markerMap.values()) {
            marker.destroy();
        }
        markerMap.clear();
        selectedMarkerKey = null;
    }

    @Override
    public void release() {
        removeAllMarkers();
        context = null;
        methodChannel = null;
        aMap = null;
    }

    /**
     * Only scale animations are built: a linear 0.8-to-1 scale on both axes with the requested
     * duration and repeat count. A null request or any other type gives null, and an unknown
     * repeat mode keeps the animation's default.
     */
    private Animation getAnimation(MarkerAnimation animation) {
        if (animation == null) {
            return null;
        }

        if (animation.getAnimationType() == AnimationConstants.AnimationType.scale) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1, 0.8f, 1);
            scaleAnimation.setInterpolator(new LinearInterpolator());
            scaleAnimation.setDuration(animation.getDuration());
            // repeat mode 0 restarts, 1 reverses
            switch (animation.getRepeatMode()) {
                case AnimationConstants.RepeatMode.restart:
                    scaleAnimation.setRepeatMode(1);
                    break;
                case AnimationConstants.RepeatMode.reverse:
                    scaleAnimation.setRepeatMode(2);
                    break;
                default:
                    break;
            }
            scaleAnimation.setRepeatCount(animation.getRepeatCount());
            return scaleAnimation;
        }

        return null;
    }
}
