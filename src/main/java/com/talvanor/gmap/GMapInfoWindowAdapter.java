/*
 * Builds marker info windows from a layout and view ids that are looked up by name at runtime, so
 * the host app has to supply resources with those names. Title and snippet go into separate text
 * views with their line endings normalized, and each view is hidden when its text is null.
 */
package com.talvanor.gmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.talvanor.map.util.CommUtil;

class GMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

  private static final String LAYOUT_NAME = "info_window_multi_line";
  private static final String DRAWABLE_NAME = "bg_info_window_rounded";

  private final Context context;
  private final int backgroundResId;

  public GMapInfoWindowAdapter(Context context) {
    this.context = context;

    // Looked up once, here. A result of 0 means the drawable is absent, and the window then keeps
    // the layout's own background.
    this.backgroundResId = context.getResources()
      .getIdentifier(DRAWABLE_NAME, "drawable", context.getPackageName());
  }


  @Override
  public View getInfoWindow(Marker marker) {

    // 如果 getInfoWindow return null, getInfoContents 将被调用
    return getInfoWindowView(marker.getTitle(), marker.getSnippet());
  }

  private View getInfoWindowView(String title, String snippet) {
    // Looked up and inflated again for every marker shown. A result of 0 means no such layout
    // exists.
    int layoutId = context.getResources()
      .getIdentifier(LAYOUT_NAME, "layout", context.getPackageName());

    if (layoutId == 0) {
      //未指定布局
      return null;
    }

    // Inflated with no parent, because the map draws the returned view itself.
    View infoWindow = LayoutInflater.from(context).inflate(layoutId, null);

    if (backgroundResId != 0) {
      infoWindow.setBackgroundResource(backgroundResId);
    }

    // The layout must contain tv_title and tv_snippet views, because both are used below without a
    // null check.
    TextView tvTitle =
      infoWindow.findViewById(context.getResources().getIdentifier("tv_title", "id", context.getPackageName()));
    TextView tvContent =
      infoWindow.findViewById(context.getResources().getIdentifier("tv_snippet", "id", context.getPackageName()));

    if (title != null) {
      // 支持 \n 换行
      tvTitle.setText(CommUtil.normalizeLineEndings(title));
      tvTitle.setVisibility(View.VISIBLE);
    } else {
      tvTitle.setVisibility(View.GONE);
    }

    if (snippet != null) {
      tvContent.setText(CommUtil.normalizeLineEndings(snippet));
      tvContent.setVisibility(View.VISIBLE);
    } else {
      tvContent.setVisibility(View.GONE);
    }

    return infoWindow;
  }

  @Override
  public View getInfoContents(Marker marker) {
    //如果getInfoWindow返回null, 则调用此方法获取自定义的View, 否则使用默认window
    return null;
  }
}
