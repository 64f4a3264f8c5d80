package androidx.viewpager;

public final class R {
  private R(){}

  public static final class color {
    private color(){}
    public static int notification_action_color_filter=0x7f05004c,
    notification_icon_bg_color=0x7f05004d,
    ripple_material_light=0x7f050057,
    secondary_text_default_material_light=0x7f050059;
  }

  public static final class dimen {
    private dimen(){}
    public static int compat_button_inset_horizontal_material=0x7f060051,
    compat_button_inset_vertical_material=0x7f060052,
    compat_button_padding_horizontal_material=0x7f060053,
    compat_button_padding_vertical_material=0x7f060054,
    compat_control_corner_material=0x7f060055,
    compat_notification_large_icon_max_height=0x7f060056,
    compat_notification_large_icon_max_width=0x7f060057,
    notification_action_icon_size=0x7f060061,
    notification_action_text_size=0x7f060062,
    notification_big_circle_margin=0x7f060063,
    notification_content_margin_start=0x7f060064,
    notification_large_icon_height=0x7f060065,
    notification_large_icon_width=0x7f060066,
    notification_main_column_padding_top=0x7f060067,
    notification_media_narrow_margin=0x7f060068,
    notification_right_icon_size=0x7f060069,
    notification_right_side_padding_top=0x7f06006a,
    notification_small_icon_background_padding=0x7f06006b,
    notification_small_icon_size_as_large=0x7f06006c,
    notification_subtext_size=0x7f06006d,
    notification_top_pad=0x7f06006e,
    notification_top_pad_large_text=0x7f06006f;
  }

  public static final class drawable {
    private drawable(){}
    public static int notification_action_background=0x7f070073,
    notification_bg=0x7f070074,
    notification_bg_low=0x7f070075,
    notification_bg_low_normal=0x7f070076,
    notification_bg_low_pressed=0x7f070077,
    notification_bg_normal=0x7f070078,
    notification_bg_normal_pressed=0x7f070079,
    notification_icon_background=0x7f07007a,
    notification_template_icon_bg=0x7f07007c,
    notification_template_icon_low_bg=0x7f07007d,
    notification_tile_bg=0x7f07007e,
    notify_panel_notification_icon_bg=0x7f07007f;
  }

  public static final class id {
    private id(){}
    public static int action_container=0x7f080036,
    action_divider=0x7f080038,
    action_image=0x7f080039,
    action_text=0x7f08003f,
    actions=0x7f080040,
    async=0x7f08004e,
    blocking=0x7f080058,
    chronometer=0x7f080069,
    forever=0x7f080095,
    icon=0x7f0800a3,
    icon_group=0x7f0800a4,
    info=0x7f0800ac,
    italic=0x7f0800ae,
    line1=0x7f0800b5,
    line3=0x7f0800b6,
    normal=0x7f0800c5,
    notification_background=0x7f0800c7,
    notification_main_column=0x7f0800c8,
    notification_main_column_container=0x7f0800c9,
    right_icon=0x7f0800de,
    right_side=0x7f0800df,
    tag_transition_group=0x7f08011a,
    tag_unhandled_key_event_manager=0x7f08011b,
    tag_unhandled_key_listeners=0x7f08011c,
    text=0x7f08011e,
    text2=0x7f08011f,
    time=0x7f080122,
    title=0x7f080123;
  }

  public static final class integer {
    private integer(){}
    public static int status_bar_notification_info_maxnum=0x7f090005;
  }

  public static final class layout {
    private layout(){}
    public static int notification_action=0x7f0b001f,
    notification_action_tombstone=0x7f0b0020,
    notification_template_custom_big=0x7f0b0021,
    notification_template_icon_group=0x7f0b0022,
    notification_template_part_chronometer=0x7f0b0023,
    notification_template_part_time=0x7f0b0024;
  }

  public static final class string {
    private string(){}
    public static int status_bar_notification_info_overflow=0x7f0d0046;
  }

  public static final class style {
    private style(){}
    public static int TextAppearance_Compat_Notification=0x7f0e00ef,
    TextAppearance_Compat_Notification_Info=0x7f0e00f0,
    TextAppearance_Compat_Notification_Line2=0x7f0e00f1,
    TextAppearance_Compat_Notification_Time=0x7f0e00f2,
    TextAppearance_Compat_Notification_Title=0x7f0e00f3,
    Widget_Compat_NotificationActionContainer=0x7f0e0161,
    Widget_Compat_NotificationActionText=0x7f0e0162;
  }

  public static final class styleable {
    private styleable(){}
    public static int[] ColorStateListItem={0x010101a5,0x0101031f,0x01010647,0x7f03002b,0x7f030101};
    public static int ColorStateListItem_alpha=3,
    ColorStateListItem_android_alpha=1,
    ColorStateListItem_android_color=0,
    ColorStateListItem_android_lStar=2,
    ColorStateListItem_lStar=4;
    public static int[] FontFamily={0x7f0300dc,0x7f0300dd,0x7f0300de,0x7f0300df,0x7f0300e0,0x7f0300e1,0x7f0300e2,
    0x7f0300e3};
    public static int[] FontFamilyFont={0x01010532,0x01010533,0x0101053f,0x0101056f,0x01010570,0x7f0300da,0x7f0300e4,
    0x7f0300e5,0x7f0300e6,0x7f03021e};
    public static int FontFamilyFont_android_font=0,
    FontFamilyFont_android_fontStyle=2,
    FontFamilyFont_android_fontVariationSettings=4,
    FontFamilyFont_android_fontWeight=1,
    FontFamilyFont_android_ttcIndex=3,
    FontFamilyFont_font=5,
    FontFamilyFont_fontStyle=6,
    FontFamilyFont_fontVariationSettings=7,
    FontFamilyFont_fontWeight=8,
    FontFamilyFont_ttcIndex=9;
    public static int FontFamily_fontProviderAuthority=0,
    FontFamily_fontProviderCerts=1,
    FontFamily_fontProviderFallbackQuery=2,
    FontFamily_fontProviderFetchStrategy=3,
    FontFamily_fontProviderFetchTimeout=4,
    FontFamily_fontProviderPackage=5,
    FontFamily_fontProviderQuery=6,
    FontFamily_fontProviderSystemFontFamily=7;
    public static int[] GradientColor={0x0101019d,0x0101019e,0x010101a1,0x010101a2,0x010101a3,0x010101a4,0x01010201,
    0x0101020b,0x01010510,0x01010511,0x01010512,0x01010513};
    public static int[] GradientColorItem={0x010101a5,0x01010514};
    public static int GradientColorItem_android_color=0,
    GradientColorItem_android_offset=1,
    GradientColor_android_centerColor=7,
    GradientColor_android_centerX=3,
    GradientColor_android_centerY=4,
    GradientColor_android_endColor=1,
    GradientColor_android_endX=10,
    GradientColor_android_endY=11,
    GradientColor_android_gradientRadius=5,
    GradientColor_android_startColor=0,
    GradientColor_android_startX=8,
    GradientColor_android_startY=9,
    GradientColor_android_tileMode=6,
    GradientColor_android_type=2;
  }

  public static final class attr {
    private attr(){}
    public static int alpha=0x7f03002b,
    font=0x7f0300da,
    fontProviderAuthority=0x7f0300dc,
    fontProviderCerts=0x7f0300dd,
    fontProviderFetchStrategy=0x7f0300df,
    fontProviderFetchTimeout=0x7f0300e0,
    fontProviderPackage=0x7f0300e1,
    fontProviderQuery=0x7f0300e2,
    fontStyle=0x7f0300e4,
    fontVariationSettings=0x7f0300e5,
    fontWeight=0x7f0300e6,
    ttcIndex=0x7f03021e;
  }
}
