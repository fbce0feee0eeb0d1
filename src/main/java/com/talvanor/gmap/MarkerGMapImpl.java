/*
 * Keeps markers on a Google map in step with marker options sent from Flutter, keyed by each
 * option's key. addMarker either creates a marker or updates the one already stored under that
 * key, and stores the option as the marker's tag, from which refreshMarkers and the selection code
 * later rebuild icons. One key at a time is selected: a tap or clickMarker gives the previous
 * marker its normal icon back and the new one its selected icon. Taps are also reported to Flutter
 * over the method channel as event:marker_click.
 */
package com.talvanor.gmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson2.JSON;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.interfaces.IMarker;
import com.talvanor.map.util.CommUtil;
import com.talvanor.map.util.MapLog;
import com.talvanor.map.util.MarkerUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MarkerGMapImpl extends BaseGMapImpl implements IMarker<Marker>, GoogleMap.OnMarkerClickListener {
    private static final String TAG = "MarkerGMapImpl";
    /**
     * Key to live marker; every path that adds, removes or clears markers goes through this map,
     * so a marker missing from it is never touched again here.
     */
    private final Map<String, Marker> markerMap = new ConcurrentHashMap<>();
    /**
     * Key of the one marker showing its selected icon, or null; cleared when that marker is
     * removed or all markers are cleared.
     */
    private String selectedMarkerKey;

    public MarkerGMapImpl(Context context, MethodChannel methodChannel, GoogleMap map) {
        super(context, map, methodChannel);
    }

    /**
     * Selects or deselects a marker from code, using the same icon swap as a tap but sending no
     * event; an unknown key does nothing.
     */
    @Override
    public void clickMarker(String key, boolean selected) {
        Marker marker = markerMap.get(key);
        if (marker == null) return;
        handlerMarkerEvent(marker, selected);
        selectedMarkerKey = !selected ? null : key;
    }

    /**
     * Inserts or updates by key and returns the marker, or null when the key is null or empty, no
     * icon bitmap is produced, or the map returns no marker.
     */
    @Override
    public Marker addMarker(MarkerOption option) {
        if (option == null || option.getKey() == null || option.getKey().isEmpty()) return null;
        BitmapDescriptor markerIcon = getMarkerIcon(option, false);
        if (markerIcon == null) return null;
        Marker marker = markerMap.get(option.getKey());

        if (marker == null) { //之前没有添加过此marker 新添加
            MarkerOptions markerOptions = new MarkerOptions();
            // Customized markers are created without title or snippet, so they get no info window
            // text.
            if (!MarkerUtil.isCustomizeMarker(option)) {
                markerOptions.title(CommUtil.normalizeLineEndings(option.getTitle())).snippet(CommUtil.normalizeLineEndings(option.getContent()));
            }

            markerOptions.position(getMapPosition(option.getPosition(), option.isNeedConvert()))
                    .icon(markerIcon);
            marker = gMap.addMarker(markerOptions);
        } else { //已经添加过此marker 更新

            // The update path sets title and snippet without the customized-marker check that
            // creation uses.
            marker.setTitle(CommUtil.normalizeLineEndings(option.getTitle())); // 对换行符进行转换处理
            marker.setSnippet(CommUtil.normalizeLineEndings(option.getContent()));
            marker.setIcon(markerIcon);
            marker.setPosition(getMapPosition(option.getPosition(), option.isNeedConvert()));
        }

        if (marker != null) {
            // Anchor and rotation are applied on both the create and update paths; rotation takes
            // the position's direction value.
            marker.setAnchor(option.getAnchorX(), option.getAnchorY());
            if (option.getPosition() != null) {
                marker.setRotation(option.getPosition().getDirection()); //角度
            }
            //如果title或content不为空，则显示infoWindow 自定义marker不显示title等
            if (!MarkerUtil.isCustomizeMarker(option) && (option.getTitle() != null || option.getContent() != null)) {
                marker.showInfoWindow();
            }
            //设置標記中的自定義内容
            setMarkerObject(marker, option);
            // Stored only after a marker exists, so a failed add leaves any earlier entry for this
            // key untouched.
            markerMap.put(option.getKey(), marker);
        } else {
            MapLog.d(TAG, "add marker fail, option:" + option);
        }
        return marker;
    }

    /**
     * Moves a tracked marker and animates the camera to it; an unknown key falls back to
     * addMarker, which honours the option's conversion flag, while this path always converts the
     * position.
     */
    @Override
    public void moveMarker(MarkerOption option) {
        if (option == null || option.getPosition() == null) return;
        Marker marker = markerMap.get(option.getKey());

        if (marker != null) {
            LatLng movePosition = getMapPosition(option.getPosition(), true);
            marker.setPosition(movePosition);
            marker.setRotation(option.getPosition().getDirection());//角度
            gMap.animateCamera(CameraUpdateFactory.newLatLng(movePosition));

            String title = option.getTitle();
            String content = option.getContent();
            //如果title或content不为空，则显示infoWindow 自定义marker不显示title等
            if (!MarkerUtil.isCustomizeMarker(option) && (title != null || content != null)) {
                marker.setTitle(CommUtil.normalizeLineEndings(title));
                marker.setSnippet(CommUtil.normalizeLineEndings(content));
                marker.showInfoWindow();
            }
        } else {
            addMarker(option);
        }
    }

    /**
     * 批量添加 Marker
     */
    @Override
    public void addMarkers(List<MarkerOption> options) {
        if (options == null || options.isEmpty()) return;
        for (MarkerOption option : options) {
            addMarker(option);
        }
    }

    /**
     * 批量更新 Marker
     */
    @Override
    public void updateMarkers(List<MarkerOption> options) {
        // Each option is upserted through addMarker, so new keys are added and existing ones
        // updated.
        for (MarkerOption option : options) {
            addMarker(option);
        }
    }

    /**
     * 移除指定key的 Marker
     */
    @Override
    public void removeMarker(String key) {
        // Removing first from the map means a second call with the same key only logs.
        Marker marker = markerMap.remove(key);
        if (key.equals(selectedMarkerKey)) {
            selectedMarkerKey = null;
        }
        if (marker != null) {
            marker.remove();
        } else {
            MapLog.d(TAG, "removeMarker, key: " + key + ", get marker null...");
        }
    }

    /**
     * 批量移除Marker
     */
    @Override
    public void removeMarkers(List<String> keys) {
        for (String key : keys) {
            removeMarker(key);
        }
    }

    /**
     * 清除Marker
     */
    @Override
    public void clearMarkers() {
        removeAllMarkers();
    }

    /**
     * Rebuilds every marker's icon from its tag in the unselected state; selectedMarkerKey is left
     * as it is.
     */
    @Override
    public void refreshMarkers() {
        MapLog.d(TAG, "refreshMarkers");
        if (markerMap.isEmpty()) return;

        for (Marker marker : markerMap.values()) {
            MarkerOption markerOption = getOptionByMarkerObject(marker);
            marker.setIcon(getMarkerIcon(markerOption,false));
        }
    }

    /**
     * Only the first bitmap from MarkerUtil is used; an empty list gives null, which makes
     * addMarker give up.
     */
    @Override
    public BitmapDescriptor getMarkerIcon(MarkerOption option, boolean selected) {
        List<Bitmap> markerIconBitmaps = MarkerUtil.getMarkerIconBitmaps(context, option, selected);
        return !markerIconBitmaps.isEmpty() ? BitmapDescriptorFactory.fromBitmap(markerIconBitmaps.get(0)) : null;
    }

    /**
     * Resets the previously selected marker before styling the new one, so at most one marker
     * shows a selected icon. With selected false only the reset happens, which is how a second tap
     * on the same marker clears it.
     */
    private void handlerMarkerEvent(Marker marker, boolean selected) {
        //先移除上次点击的marker的设置项
        if (selectedMarkerKey != null) {
            Marker lastMarker = markerMap.get(selectedMarkerKey);
            if (lastMarker != null) { //已点击过
                MarkerOption lastOption = getOptionByMarkerObject(lastMarker);
                lastMarker.setIcon(getMarkerIcon(lastOption,false));
            }
        }

        if (selected) {
            MarkerOption option = getOptionByMarkerObject(marker);
            marker.setIcon(getMarkerIcon(option,true));
        }
    }

    /**
     * Returns null for markers whose tag is not a MarkerOption, such as ones added elsewhere on
     * the same map.
     */
    private MarkerOption getOptionByMarkerObject(Marker marker) {
        if (marker.getTag() instanceof MarkerOption) {
            return (MarkerOption) marker.getTag();
        }
        return null;
    }

    private void setMarkerObject(Marker marker, MarkerOption option) {
        marker.setTag(option);
    }

    /**
     * Takes each marker off the map before clearing the key map, since clearing alone would leave
     * them drawn.
     */
    private void removeAllMarkers() {
        for (Marker marker : markerMap.values()) {
            marker.remove();
        }
        markerMap.clear();
        selectedMarkerKey = null;
    }

    /**
     * After this the map, context and channel references are null, so this instance is not meant
     * to be used again.
     */
    @Override
    public void release() {
        removeAllMarkers();
        context = null;
        methodChannel = null;
        gMap = null;
    }

    /**
     * marker 點擊事件
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers without a MarkerOption tag return false, leaving the click to the map's default
        // handling.
        MarkerOption markerOption = getOptionByMarkerObject(marker);
        if (markerOption == null) return false;
        String key = markerOption.getKey();
        // Toggle: tapping the selected key gives false, any other key gives true, for example
        // tapping A twice selects then deselects it.
        boolean selected = !key.equals(selectedMarkerKey);
        handlerMarkerEvent(marker, selected);

        Map<String, Object> reply = new HashMap<>();
        reply.put("param:json", JSON.toJSONString(markerOption));
        reply.put("param:selected", selected);
        // The reply map is itself sent as a JSON string holding the option's JSON and the new
        // selected flag.
        methodChannel.invokeMethod("event:marker_click", JSON.toJSONString(reply));
        selectedMarkerKey = !selected ? null : key;
        // Returning true consumes the click, so the map does not run its own default marker-click
        // behaviour.
        return true;
    }
}
