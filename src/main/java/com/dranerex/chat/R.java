package com.dranerex.chat;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 2131099675;

    public static int colorPrimary = 2131099703;

    public static int iconBackground = 2131099764;

    public static int splashscreen_background = 2131100607;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icon = 2131230839;

    public static int assets_logo = 2131230840;

    public static int assets_product_personalizedreviewcover = 2131230841;

    public static int assets_splashcover = 2131230842;

    public static int ic_launcher_background = 2131230958;

    public static int rn_edit_text_material = 2131231126;

    public static int splashscreen_logo = 2131231127;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_foreground = 2131755009;
  }

  public static final class raw {
    private raw() {}

    public static int assets_sounds_achievementding = 2131886080;

    public static int assets_sounds_achievementmilestone = 2131886081;

    public static int assets_sounds_storystart = 2131886082;

    public static int keep = 2131886083;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;

    public static int expo_runtime_version = 2131951777;

    public static int expo_splash_screen_resize_mode = 2131951778;

    public static int expo_system_ui_user_interface_style = 2131951779;

    public static int react_native_dev_server_ip = 2131951937;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;

    public static int Theme_App_SplashScreen = 2132017798;
  }

  public static final class xml {
    private xml() {}

    public static int dranerex_updates_paths = 2132148228;
  }
}
