package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 2130968747;
    public static final int cardCornerRadius = 2130968748;
    public static final int cardElevation = 2130968749;
    public static final int cardMaxElevation = 2130968751;
    public static final int cardPreventCornerOverlap = 2130968752;
    public static final int cardUseCompatPadding = 2130968753;
    public static final int cardViewStyle = 2130968754;
    public static final int contentPadding = 2130968908;
    public static final int contentPaddingBottom = 2130968909;
    public static final int contentPaddingLeft = 2130968911;
    public static final int contentPaddingRight = 2130968912;
    public static final int contentPaddingTop = 2130968914;
    private attr() {}
  }

  public static final class color {
    public static final int cardview_dark_background = 2131099876;
    public static final int cardview_light_background = 2131099877;
    public static final int cardview_shadow_end_color = 2131099878;
    public static final int cardview_shadow_start_color = 2131099879;
    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 2131165275;
    public static final int cardview_default_elevation = 2131165276;
    public static final int cardview_default_radius = 2131165277;
    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 2131951650;
    public static final int CardView = 2131951923;
    public static final int CardView_Dark = 2131951924;
    public static final int CardView_Light = 2131951925;
    private style() {}
  }

  public static final class styleable {
    public static final int[] CardView = { 0x0101013f, 0x01010140, 0x7f0400ab, 0x7f0400ac, 0x7f0400ad, 0x7f0400af, 0x7f0400b0, 0x7f0400b1, 0x7f04014c, 0x7f04014d, 0x7f04014f, 0x7f040150, 0x7f040152 };
    public static final int CardView_android_minHeight = 1;
    public static final int CardView_android_minWidth = 0;
    public static final int CardView_cardBackgroundColor = 2;
    public static final int CardView_cardCornerRadius = 3;
    public static final int CardView_cardElevation = 4;
    public static final int CardView_cardMaxElevation = 5;
    public static final int CardView_cardPreventCornerOverlap = 6;
    public static final int CardView_cardUseCompatPadding = 7;
    public static final int CardView_contentPadding = 8;
    public static final int CardView_contentPaddingBottom = 9;
    public static final int CardView_contentPaddingLeft = 10;
    public static final int CardView_contentPaddingRight = 11;
    public static final int CardView_contentPaddingTop = 12;
    private styleable() {}
  }
}
