package com.galvedor.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int galvedor_dark = 2131034204;

    public static int galvedor_orange = 2131034205;

    public static int galvedor_red = 2131034206;

    public static int purple_200 = 2131034926;

    public static int purple_500 = 2131034927;

    public static int purple_700 = 2131034928;

    public static int teal_200 = 2131034941;

    public static int teal_700 = 2131034942;

    public static int white = 2131034945;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner = 2131165305;

    public static int cursor_pointer = 2131165314;
  }

  public static final class id {
    private id() {}

    public static int browser_container = 2131296372;

    public static int browser_logo = 2131296373;

    public static int browser_nav_bar = 2131296374;

    public static int browser_progress = 2131296375;

    public static int browser_url_display = 2131296376;

    public static int browser_webview = 2131296377;

    public static int btn_back = 2131296378;

    public static int btn_close = 2131296379;

    public static int btn_forward = 2131296380;

    public static int btn_home = 2131296381;

    public static int btn_pointer_mode = 2131296382;

    public static int btn_refresh = 2131296383;

    public static int cursor_view = 2131296427;

    public static int download_eta = 2131296462;

    public static int download_filename = 2131296463;

    public static int download_overlay = 2131296464;

    public static int download_progress_bar = 2131296465;

    public static int download_progress_text = 2131296466;

    public static int download_speed = 2131296467;

    public static int loading_overlay = 2131296615;

    public static int loading_spinner = 2131296616;

    public static int webview = 2131296895;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_description = 2131820572;

    public static int app_name = 2131820573;

    public static int gcm_defaultSenderId = 2131820598;

    public static int google_api_key = 2131820599;

    public static int google_app_id = 2131820600;

    public static int google_crash_reporting_api_key = 2131820601;

    public static int google_storage_bucket = 2131820602;

    public static int project_id = 2131820767;
  }

  public static final class style {
    private style() {}

    public static int Theme_GalveDor = 2131886660;

    public static int Theme_GalveDor_NoActionBar = 2131886661;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    public static int file_paths = 2132082690;
  }
}
