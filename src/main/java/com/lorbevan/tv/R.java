package com.lorbevan.tv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f03000b;

    public static int window_background_void = 0x7f030010;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 0x7f050001;

    public static int ic_launcher = 0x7f050059;

    public static int ic_launcher_foreground = 0x7f05005a;

    public static int logo_hero = 0x7f05005b;

    public static int splash_logo = 0x7f050069;

    public static int window_background_splash = 0x7f05006a;
  }

  public static final class layout {
    private layout() {}

    public static int player_view = 0x7f090013;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_LorbeVan = 0x7f0d0027;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0f0000;
  }
}
