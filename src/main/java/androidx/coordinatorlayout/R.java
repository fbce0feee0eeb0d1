package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 0x7f040034;

    public static int coordinatorLayoutStyle = 0x7f040137;

    public static int font = 0x7f0401e8;

    public static int fontProviderAuthority = 0x7f0401ea;

    public static int fontProviderCerts = 0x7f0401eb;

    public static int fontProviderFetchStrategy = 0x7f0401ed;

    public static int fontProviderFetchTimeout = 0x7f0401ee;

    public static int fontProviderPackage = 0x7f0401ef;

    public static int fontProviderQuery = 0x7f0401f0;

    public static int fontStyle = 0x7f0401f2;

    public static int fontVariationSettings = 0x7f0401f3;

    public static int fontWeight = 0x7f0401f4;

    public static int keylines = 0x7f04025c;

    public static int layout_anchor = 0x7f04026a;

    public static int layout_anchorGravity = 0x7f04026b;

    public static int layout_behavior = 0x7f04026c;

    public static int layout_dodgeInsetEdges = 0x7f04029d;

    public static int layout_insetEdge = 0x7f0402a7;

    public static int layout_keyline = 0x7f0402a8;

    public static int statusBarBackground = 0x7f0403f9;

    public static int ttcIndex = 0x7f0404c2;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 0x7f060249;

    public static int notification_icon_bg_color = 0x7f06024a;

    public static int ripple_material_light = 0x7f0603c2;

    public static int secondary_text_default_material_light = 0x7f0603c4;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f070059;

    public static int compat_button_inset_vertical_material = 0x7f07005a;

    public static int compat_button_padding_horizontal_material = 0x7f07005b;

    public static int compat_button_padding_vertical_material = 0x7f07005c;

    public static int compat_control_corner_material = 0x7f07005d;

    public static int compat_notification_large_icon_max_height = 0x7f07005e;

    public static int compat_notification_large_icon_max_width = 0x7f07005f;

    public static int notification_action_icon_size = 0x7f070248;

    public static int notification_action_text_size = 0x7f070249;

    public static int notification_big_circle_margin = 0x7f07024a;

    public static int notification_content_margin_start = 0x7f07024b;

    public static int notification_large_icon_height = 0x7f07024c;

    public static int notification_large_icon_width = 0x7f07024d;

    public static int notification_main_column_padding_top = 0x7f07024e;

    public static int notification_media_narrow_margin = 0x7f07024f;

    public static int notification_right_icon_size = 0x7f070250;

    public static int notification_right_side_padding_top = 0x7f070251;

    public static int notification_small_icon_background_padding = 0x7f070252;

    public static int notification_small_icon_size_as_large = 0x7f070253;

    public static int notification_subtext_size = 0x7f070254;

    public static int notification_top_pad = 0x7f070255;

    public static int notification_top_pad_large_text = 0x7f070256;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 0x7f08014c;

    public static int notification_bg = 0x7f08014d;

    public static int notification_bg_low = 0x7f08014e;

    public static int notification_bg_low_normal = 0x7f08014f;

    public static int notification_bg_low_pressed = 0x7f080150;

    public static int notification_bg_normal = 0x7f080151;

    public static int notification_bg_normal_pressed = 0x7f080152;

    public static int notification_icon_background = 0x7f080153;

    public static int notification_template_icon_bg = 0x7f080155;

    public static int notification_template_icon_low_bg = 0x7f080156;

    public static int notification_tile_bg = 0x7f080157;

    public static int notify_panel_notification_icon_bg = 0x7f080158;

    private drawable() {}
  }

  public static final class id_2 {
    public static int accessibility_action_clickable_span = 0x7f0a000f;

    public static int accessibility_custom_action_0 = 0x7f0a0010;

    public static int accessibility_custom_action_1 = 0x7f0a0011;

    public static int accessibility_custom_action_10 = 0x7f0a0012;

    public static int accessibility_custom_action_11 = 0x7f0a0013;

    public static int accessibility_custom_action_12 = 0x7f0a0014;

    public static int accessibility_custom_action_13 = 0x7f0a0015;

    public static int accessibility_custom_action_14 = 0x7f0a0016;

    public static int accessibility_custom_action_15 = 0x7f0a0017;

    public static int accessibility_custom_action_16 = 0x7f0a0018;

    public static int accessibility_custom_action_17 = 0x7f0a0019;

    public static int accessibility_custom_action_18 = 0x7f0a001a;

    public static int accessibility_custom_action_19 = 0x7f0a001b;

    public static int accessibility_custom_action_2 = 0x7f0a001c;

    public static int accessibility_custom_action_20 = 0x7f0a001d;

    public static int accessibility_custom_action_21 = 0x7f0a001e;

    public static int accessibility_custom_action_22 = 0x7f0a001f;

    public static int accessibility_custom_action_23 = 0x7f0a0020;

    public static int accessibility_custom_action_24 = 0x7f0a0021;

    public static int accessibility_custom_action_25 = 0x7f0a0022;

    public static int accessibility_custom_action_26 = 0x7f0a0023;

    public static int accessibility_custom_action_27 = 0x7f0a0024;

    public static int accessibility_custom_action_28 = 0x7f0a0025;

    public static int accessibility_custom_action_29 = 0x7f0a0026;

    public static int accessibility_custom_action_3 = 0x7f0a0027;

    public static int accessibility_custom_action_30 = 0x7f0a0028;

    public static int accessibility_custom_action_31 = 0x7f0a0029;

    public static int accessibility_custom_action_4 = 0x7f0a002a;

    public static int accessibility_custom_action_5 = 0x7f0a002b;

    public static int accessibility_custom_action_6 = 0x7f0a002c;

    public static int accessibility_custom_action_7 = 0x7f0a002d;

    public static int accessibility_custom_action_8 = 0x7f0a002e;

    public static int accessibility_custom_action_9 = 0x7f0a002f;

    public static int action_container = 0x7f0a003c;

    public static int action_divider = 0x7f0a003e;

    public static int action_image = 0x7f0a0041;

    public static int action_text = 0x7f0a0049;

    public static int actions = 0x7f0a004a;

    public static int async = 0x7f0a005f;

    public static int blocking = 0x7f0a0069;

    public static int bottom = 0x7f0a006a;

    public static int chronometer = 0x7f0a0089;

    public static int dialog_button = 0x7f0a00ad;

    public static int end = 0x7f0a00c5;

    public static int forever = 0x7f0a010e;

    public static int icon = 0x7f0a0123;

    public static int icon_group = 0x7f0a0125;

    public static int info = 0x7f0a012d;

    public static int italic = 0x7f0a0131;

    public static int left = 0x7f0a013b;

    public static int line1 = 0x7f0a013f;

    public static int line3 = 0x7f0a0140;

    public static int none = 0x7f0a018d;

    public static int normal = 0x7f0a018e;

    public static int notification_background = 0x7f0a0190;

    public static int notification_main_column = 0x7f0a0191;

    public static int notification_main_column_container = 0x7f0a0192;

    public static int right = 0x7f0a01c8;

    public static int right_icon = 0x7f0a01ca;

    public static int right_side = 0x7f0a01cb;

    public static int start = 0x7f0a0206;

    public static int tag_accessibility_actions = 0x7f0a0215;

    public static int tag_accessibility_clickable_spans = 0x7f0a0216;

    public static int tag_accessibility_heading = 0x7f0a0217;

    public static int tag_accessibility_pane_title = 0x7f0a0218;

    public static int tag_screen_reader_focusable = 0x7f0a021d;

    public static int tag_transition_group = 0x7f0a0220;

    public static int tag_unhandled_key_event_manager = 0x7f0a0221;

    public static int tag_unhandled_key_listeners = 0x7f0a0222;

    public static int text = 0x7f0a0229;

    public static int text2 = 0x7f0a022a;

    public static int time = 0x7f0a023b;

    public static int title = 0x7f0a023c;

    public static int top = 0x7f0a0240;

    private id_2() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0b0032;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 0x7f0d0024;

    public static int notification_action = 0x7f0d007c;

    public static int notification_action_tombstone = 0x7f0d007d;

    public static int notification_template_custom_big = 0x7f0d0084;

    public static int notification_template_icon_group = 0x7f0d0085;

    public static int notification_template_part_chronometer = 0x7f0d0089;

    public static int notification_template_part_time = 0x7f0d008a;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f120142;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f1301ec;

    public static int TextAppearance_Compat_Notification_Info = 0x7f1301ed;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f1301ef;

    public static int TextAppearance_Compat_Notification_Time = 0x7f1301f2;

    public static int TextAppearance_Compat_Notification_Title = 0x7f1301f4;

    public static int Widget_Compat_NotificationActionContainer = 0x7f130339;

    public static int Widget_Compat_NotificationActionText = 0x7f13033a;

    public static int Widget_Support_CoordinatorLayout = 0x7f13044a;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968628, 2130969181 };

    public static int[] CoordinatorLayout = new int[] { 2130969180, 2130969593 };

    public static int[] CoordinatorLayout_Layout = new int[] { 16842931, 2130969194, 2130969195, 2130969196, 2130969245, 2130969255, 2130969256 };

    public static int[] FontFamily = new int[] { 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073 };

    public static int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969064, 2130969074, 2130969075, 2130969076, 2130969794 };

    public static int[] GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static int[] GradientColorItem = new int[] { 16843173, 16844052 };

    private styleable() {}
  }
}
