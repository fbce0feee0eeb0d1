/*
 * Turns a marker description into one or more Bitmaps for the map. Fixed marker kinds pick a
 * cached mipmap by selection state. Car and way-point markers inflate a layout, fill in icon and
 * label, and render it. Customized markers combine a background and a foreground image, each
 * either a rounded still image or frames sampled from a GIF, into one bitmap per frame.
 * getMarkerIconBitmaps is the entry point and dispatches on the marker type to the builders below,
 * and a process-wide plate-number flag set through setShowPlateNum is combined with each car
 * marker's own flag.
 */
package com.talvanor.map.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvanor.amap.plugin.R;
import com.talvanor.map.bean.MarkerAnimation;
import com.talvanor.map.bean.MarkerCustomize;
import com.talvanor.map.bean.MarkerCustomizeImage;
import com.talvanor.map.bean.MarkerOption;
import com.talvanor.map.comm.BubbleDrawable;
import com.talvanor.map.constants.AnimationConstants;
import com.talvanor.map.constants.Constants;
import com.talvanor.map.constants.MarkerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifDrawable;

public class MarkerUtil {
    private static final String TAG = MarkerUtil.class.getSimpleName();
    /**
     * Global switch read by getCarMarkerView: the plate shows only when this and the per-call flag
     * are both true. It is static, so a change affects every car view built afterwards but not
     * bitmaps already made.
     */
    private static boolean showPlateNum = true;

    /**
     * 获取Marker图标Bitmap
     */
    public static List<Bitmap> getMarkerIconBitmaps(Context context, MarkerOption option, boolean isSelect) {
        // The list is empty for an unknown type or when no icon was produced. The customized type
        // may return several bitmaps, one per animation frame; every other type returns at most
        // one.
        List<Bitmap> bitmapList = new ArrayList<>();
        Bitmap iconBitmap = null;
        switch (option.getMarkerType()) {
            case MarkerType.car:
                // Status and plate flag come from extData as strings. A missing show_platenum
                // entry defaults to "true", and Boolean.parseBoolean turns anything other than a
                // case-insensitive "true" into false.
                View view = getCarMarkerView(context,
                        option.getKey(),
                        (String) option.getExtData().get("param:car_status"),
                        option.getPosition().getDirection(),
                        Boolean.parseBoolean((String) option.getExtData().getOrDefault("param:show_platenum", "true"))
                );
                iconBitmap = CommUtil.getBitmapFromView(view);
                break;
            case MarkerType.parkingPoint:
                iconBitmap = ImageCacheUtil.getBitmap(context, isSelect ? R.mipmap.img_parking_p : R.mipmap.img_parking_n);
                break;
            case MarkerType.alarm:
                iconBitmap = ImageCacheUtil.getBitmap(context, isSelect ? R.mipmap.img_alarm_p : R.mipmap.img_alarm_n);
                break;
            case MarkerType.gasStation:
                iconBitmap = ImageCacheUtil.getBitmap(context, isSelect ? R.mipmap.img_oil_p : R.mipmap.img_oil_n);
                break;
            case MarkerType.parkingLot:
                iconBitmap = ImageCacheUtil.getBitmap(context, isSelect ? R.mipmap.img_park_p : R.mipmap.img_park_n);
                break;
            case MarkerType.expressway:
                iconBitmap = ImageCacheUtil.getBitmap(context, isSelect ? R.mipmap.img_expressway_p : R.mipmap.img_expressway_n);
                break;
            case MarkerType.tollGate:
                iconBitmap = ImageCacheUtil.getBitmap(context, isSelect ? R.mipmap.img_charge_p : R.mipmap.img_charge_n);
                break;
            case MarkerType.poiCenterPoint:
                iconBitmap = ImageCacheUtil.getBitmap(context, R.mipmap.icon_position_end);
                break;
            case MarkerType.trackStart:
                iconBitmap = ImageCacheUtil.getBitmap(context, R.mipmap.icon_position_start);
                break;
            case MarkerType.trackEnd:
                iconBitmap = ImageCacheUtil.getBitmap(context, R.mipmap.icon_position_end);
                break;
            case MarkerType.trackPosition:
                iconBitmap = ImageCacheUtil.getBitmap(context, R.mipmap.icon_position_track);
                break;
            case MarkerType.wayPoint:
                View wayPointView = getWayPointMarkerView(context,
                        option.getDesc(),
                        (String) option.getExtData().get("param:way_point_color")
                );
                // requireNonNull makes a failed view-to-bitmap render throw NullPointerException
                // here, where the car case would just return an empty list.
                iconBitmap = Objects.requireNonNull(CommUtil.getBitmapFromView(wayPointView));
                break;
            case MarkerType.customize:
                // Added straight to the list because it can yield several frames; iconBitmap stays
                // null, so the null check below adds nothing more.
                bitmapList.addAll(getCustomizeMarkerView(context, option));
                break;
            case MarkerType.trackPositionNoDirection:
                iconBitmap = ImageCacheUtil.getBitmap(context, R.mipmap.icon_location_car);
                break;
            default:
                MapLog.d(TAG, "no marker type: " + option.getMarkerType());
                break;
        }

        if (iconBitmap != null) {
            bitmapList.add(iconBitmap);
        }
        return bitmapList;
    }

    /**
     * 获取车辆Marker图标View
     *
     * @param carNo    车牌号码
     * @param carState 车辆状态
     */
    public static View getCarMarkerView(Context context, String carNo, String carState, int direction, boolean showPlateNum) {
        // A null or empty status keeps -1; a non-numeric one makes parseInt throw
        // NumberFormatException.
        int carStatus = -1;
        if (carState != null && !carState.isEmpty()) {
            carStatus = Integer.parseInt(carState);
        }
        // Inflated with a null parent, so layout params declared on the XML root are not applied;
        // the view is measured and rendered on its own.
        View markerView = LayoutInflater.from(context).inflate(R.layout.view_marker_car, null);
        ImageView iconImgView = markerView.findViewById(R.id.iv_marker_bg);
        // 根据车辆状态选择图标
        int icon = 0;
        // Any status without a case of its own gets the same grey icon as offline.
        switch (carStatus) {
            case Constants.CarStatus.running:
                icon = R.mipmap.car_green;
                break;
            case Constants.CarStatus.offline:
                icon = R.mipmap.car_grey;
                break;
            case Constants.CarStatus.parking:
                icon = R.mipmap.car_yellow;
                break;
            case Constants.CarStatus.alarm:
                icon = R.mipmap.car_red;
                break;
            default:
                icon = R.mipmap.car_grey;
                break;
        }
        if (icon != 0) {
            iconImgView.setImageBitmap(ImageCacheUtil.getBitmap(context, icon));
        }

        // 设置车牌号
        TextView tvCarNo = markerView.findViewById(R.id.tv_name);
        // Hidden with INVISIBLE rather than GONE, so the label keeps its space in the layout
        // whether or not the plate is shown.
        if (MarkerUtil.showPlateNum && showPlateNum && !TextUtils.isEmpty(carNo)) {
            tvCarNo.setVisibility(View.VISIBLE);
            tvCarNo.setText(carNo);
        } else {
            tvCarNo.setVisibility(View.INVISIBLE);
        }
        return markerView;
    }

    /**
     * 获取途经点Marker图标View
     *
     * @param desc      描述
     * @param pointType 类型
     */
    public static View getWayPointMarkerView(Context context, String desc, String pointType) {
        // Parsed like the car status: null or empty leaves -1, values without a case get the amber
        // icon, and a non-numeric string throws NumberFormatException.
        int wayPointType = -1;
        if (pointType != null && !pointType.isEmpty()) {
            wayPointType = Integer.parseInt(pointType);
        }
        View markerView = LayoutInflater.from(context).inflate(R.layout.view_marker_point, null);
        ImageView iconImgView = markerView.findViewById(R.id.iv_marker_bg);
        // 根据途经点类型选择图标
        int icon = 0;
        switch (wayPointType) {
            case Constants.WayPointColor.green:
                icon = R.mipmap.icon_point_green;
                break;
            case Constants.WayPointColor.red:
                icon = R.mipmap.icon_point_red;
                break;
            case Constants.WayPointColor.blue:
                icon = R.mipmap.icon_point_blue;
                break;
            default:
                icon = R.mipmap.icon_point_amber;
                break;
        }
        if (icon != 0) {
            iconImgView.setImageBitmap(ImageCacheUtil.getBitmap(context, icon));
        }

        // 设置描述
        TextView tvDesc = markerView.findViewById(R.id.tv_name);
        // Set even when desc is null or empty, in which case TextView shows nothing; unlike the
        // car label, this view is never hidden.
        tvDesc.setText(desc);
        return markerView;
    }

    /**
     * 获取自定义Marker图标Bitmap列表
     */
    public static List<Bitmap> getCustomizeMarkerView(Context context, MarkerOption option) {
        // Expects option.getMarkerCustomize() to be non-null. The frame count is the longer of the
        // two layer lists: exactly one builds the inflated layout with the optional title/content
        // bubble, while zero or several go through the loop, which draws no bubble and returns an
        // empty list when both layers are empty.
        List<Bitmap> bitmapList = new ArrayList<>();
        MarkerCustomize markerCustomize = option.getMarkerCustomize();
        MarkerCustomizeImage backImg = markerCustomize.getBackgroundImage();
        MarkerCustomizeImage foreImg = markerCustomize.getForegroundImage();
        List<Bitmap> backList = getCustomizeMarkerBitmapList(context, backImg);
        List<Bitmap> foreList = getCustomizeMarkerBitmapList(context, foreImg);
        int backSize = backList.size();
        int foreSize = foreList.size();
        // Example: a still background (1 bitmap) with a 30-frame GIF foreground (30 bitmaps) gives
        // size 30, so frame 0 has both layers and frames 1 to 29 only the foreground.
        int size = Math.max(backSize, foreSize);
        if (size == 1) {
            View markerView = LayoutInflater.from(context).inflate(R.layout.view_marker_customize, null);
            // 设置标题和内容
            String title = option.getTitle();
            String content = option.getContent();
            // The bubble is removed only when both texts are empty; otherwise each text view is
            // shown or hidden on its own.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
                markerView.findViewById(R.id.layout_bubble).setVisibility(View.GONE);
            } else {
                markerView.findViewById(R.id.layout_bubble).setBackground(new BubbleDrawable(Color.WHITE, 8.0f, context));
                // 标题
                TextView tvName = markerView.findViewById(R.id.tv_title);
                if (TextUtils.isEmpty(title)) {
                    tvName.setVisibility(View.GONE);
                } else {
                    tvName.setText(title);
                    tvName.setVisibility(View.VISIBLE);
                }
                // 内容
                TextView tvContent = markerView.findViewById(R.id.tv_content);
                if (TextUtils.isEmpty(content)) {
                    tvContent.setVisibility(View.GONE);
                } else {
                    tvContent.setText(content);
                    tvContent.setVisibility(View.VISIBLE);
                }
            }
            // 设置背景图
            if (backSize > 0) {
                // Width and height are given in dp and set as pixels on the layout params.
                // backList.get(0) can be null when the still image failed to decode.
                int width = DpToPxUtil.dpToPx(context, backImg.getWidth());
                int height = DpToPxUtil.dpToPx(context, backImg.getHeight());
                ImageView ivBackground = markerView.findViewById(R.id.iv_background);
                ivBackground.setImageBitmap(backList.get(0));
                ViewGroup.LayoutParams layoutParams = ivBackground.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                ivBackground.setLayoutParams(layoutParams);
            }
            // 设置前景图
            if (foreSize > 0) {
                int width = DpToPxUtil.dpToPx(context, foreImg.getWidth());
                int height = DpToPxUtil.dpToPx(context, foreImg.getHeight());
                ImageView ivForeground = markerView.findViewById(R.id.iv_foreground);
                ivForeground.setImageBitmap(foreList.get(0));
                ViewGroup.LayoutParams layoutParams = ivForeground.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                ivForeground.setLayoutParams(layoutParams);
            }
            // createBitmapFromView renders the detached layout, so all sizes and texts must be set
            // before this call.
            bitmapList.add(CommUtil.createBitmapFromView(markerView));
        } else {
            for (int i = 0; i < size; i++) {
                // Each frame gets a fresh RelativeLayout with both images centered; the background
                // is added first so the foreground is drawn over it.
                RelativeLayout layout = new RelativeLayout(context);
                // An index past the end of the shorter list, or a null entry from a failed decode,
                // leaves that layer out of the frame.
                Bitmap backBitmap = (i >= backSize) ? null : backList.get(i);
                Bitmap foreBitmap = (i >= foreSize) ? null : foreList.get(i);
                if (backBitmap != null) {
                    int width = DpToPxUtil.dpToPx(context, backImg.getWidth());
                    int height = DpToPxUtil.dpToPx(context, backImg.getHeight());
                    ImageView ivBackground = new ImageView(context);
                    ivBackground.setImageBitmap(backBitmap);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layout.addView(ivBackground, layoutParams);
                }
                if (foreBitmap != null) {
                    int width = DpToPxUtil.dpToPx(context, foreImg.getWidth());
                    int height = DpToPxUtil.dpToPx(context, foreImg.getHeight());
                    ImageView ivForeground = new ImageView(context);
                    ivForeground.setImageBitmap(foreBitmap);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    layout.addView(ivForeground, layoutParams);
                }
                MapLog.d(TAG, "getCustomizeMarkerView item child size: " + layout.getChildCount());
                bitmapList.add(CommUtil.createBitmapFromView(layout));
            }
        }
        MapLog.d(TAG, "getCustomizeMarkerView item size: " + bitmapList.size());
        return bitmapList;
    }

    /**
     * Returns one layer's images: an empty list for a null image, sampled frames when the
     * animation type is gif, and otherwise one rounded still bitmap. Any exception is printed and
     * swallowed, and whatever was collected so far is returned, so a GIF that fails part-way
     * yields a partial frame list.
     */
    private static List<Bitmap> getCustomizeMarkerBitmapList(Context context, MarkerCustomizeImage customImg) {
        List<Bitmap> result = new ArrayList<>();
        try {
            if (customImg != null) {
                MarkerAnimation animation = customImg.getMarkerAnimation();
                if (animation != null && animation.getAnimationType() == AnimationConstants.AnimationType.gif) {
                    // Opens the path as a file; an unreadable file throws here and ends up in the
                    // catch below with an empty list.
                    GifDrawable gifFromFile = new GifDrawable(customImg.getImagePath());
                    // The frames taken are copies, so the decoder is recycled once they are taken.
                    try {
                        // The radius goes to the drawable as given, while the still-image path
                        // converts it from dp to pixels first.
                        gifFromFile.setCornerRadius(customImg.getCornerRadius());
                        int totalFrames = gifFromFile.getNumberOfFrames();
                        MapLog.d(TAG, "totalFrames: " + totalFrames);
                        // 步长至少为1，避免少于20帧时死循环
                        int frameStep = Math.max(1, totalFrames / 20);
                        for (int i = 0; i < totalFrames; i += frameStep) {
                            Bitmap frameBitmap = gifFromFile.seekToFrameAndGet(i);
                            result.add(frameBitmap);
                        }
                        return result;
                    } finally {
                        gifFromFile.recycle();
                    }
                } else {
                    // 无动画或者非GIF动画
                    // getRoundBitmap returns null when decoding fails, so this list can hold a
                    // null entry.
                    result.add(getRoundBitmap(context, customImg));
                    return result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a linear scale from 0.8 to 1.0 on both axes for the scale animation type, and null
     * for a null input or any other type. The four-argument ScaleAnimation pivots at the view's
     * top-left corner, and a repeat mode other than restart or reverse leaves the Animation
     * default in place.
     */
    private static Animation getAnimation(MarkerAnimation animation) {
        if (animation == null) {
            return null;
        }
        if (animation.getAnimationType() != AnimationConstants.AnimationType.scale) {
            return null;
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setDuration(animation.getDuration());
        int repeatMode = animation.getRepeatMode();
        switch (repeatMode) {
            case AnimationConstants.RepeatMode.restart:
                scaleAnimation.setRepeatMode(Animation.RESTART);
                break;
            case AnimationConstants.RepeatMode.reverse:
                scaleAnimation.setRepeatMode(Animation.REVERSE);
                break;
        }
        scaleAnimation.setRepeatCount(animation.getRepeatCount());
        return scaleAnimation;
    }

    /**
     * Decodes the file at full size, scales it to cover the target box, and keeps only the part
     * inside a rounded rectangle of that box. Returns null when the file cannot be decoded.
     */
    private static Bitmap getRoundBitmap(Context context, MarkerCustomizeImage customImg) {
        Bitmap originalBitmap = BitmapFactory.decodeFile(customImg.getImagePath());
        if (originalBitmap == null) {
            return null;
        }
        // Both sizes must come out positive, because Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        int targetWidth = DpToPxUtil.dpToPx(context, customImg.getWidth());
        int targetHeight = DpToPxUtil.dpToPx(context, customImg.getHeight());

        // 计算缩放比例，这里以最小边为准
        Bitmap scaledBitmap = getScaledBitmapMinSize(originalBitmap, targetWidth, targetHeight);

        // 创建一个空的Bitmap作为带圆角的目标图片
        Bitmap roundBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        // 创建一个画布，并在这个空的Bitmap上绘制圆角矩形作为遮罩
        Canvas canvas = new Canvas(roundBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The scaled image is drawn at (0, 0), so overflow past the box is cut from the right and
        // bottom rather than centered. For example, a 200x100 image into a 100x100 box scales by
        // 1.0 and keeps its left half.
        canvas.drawRoundRect(new RectF(0, 0, targetWidth, targetHeight), DpToPxUtil.dpToPx(context, customImg.getCornerRadius()), DpToPxUtil.dpToPx(context, customImg.getCornerRadius()), paint);

        // 设置Paint的Xfermode为SRC_IN，这样只有原图像中与圆角矩形交集的部分会被绘制
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // 绘制原图像到画布上，只有与圆角矩形交集的部分会被绘制
        canvas.drawBitmap(scaledBitmap, 0, 0, paint);

        // 返回处理后的Bitmap
        return roundBitmap;
    }

    /**
     * Takes the larger ratio, so the result covers the target in both directions while keeping the
     * aspect ratio. For example, 400x200 into 100x100 gives max(0.25, 0.5) = 0.5 and a 200x100
     * bitmap whose height fits and whose width overflows.
     */
    private static Bitmap getScaledBitmapMinSize(Bitmap originalBitmap, int targetWidth, int targetHeight) {
        // 获取原始Bitmap的宽高
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        // 计算缩放比例，取较大者以确保不会拉伸
        float scale = Math.max((float) targetWidth / originalWidth, (float) targetHeight / originalHeight);

        // 计算缩放后的宽高
        int scaledWidth = Math.round(originalWidth * scale);
        int scaledHeight = Math.round(originalHeight * scale);

        // 创建缩放后的Bitmap
        return Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * 设置是否显示车辆车牌号
     */
    public static void setShowPlateNum(boolean showPlateNum) {
        MarkerUtil.showPlateNum = showPlateNum;
    }


    /**
     * 是否自定义marker
     */
    public static boolean isCustomizeMarker(MarkerOption option) {
        return option.getMarkerType() == MarkerType.customize;
    }
}
