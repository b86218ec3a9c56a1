package ro.elbenia.aether;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int activityBackground=0x7f06001b;
    public static int colorPrimary=0x7f060033;
    public static int iconBackground=0x7f06006f;
    public static int splashscreen_background=0x7f0603be;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f0800af;
    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading=0x7f08010b;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f08010c;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f08010d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f08010e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f08010f;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f080110;
    public static int rn_edit_text_material=0x7f080122;
    public static int splashscreen_logo=0x7f080124;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0a0047;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;
  }
  public static final class raw {
    private raw() {}

    public static int keep=0x7f100000;
    public static int node_modules_expogooglefonts_inter_400regular_inter_400regular=0x7f100001;
    public static int node_modules_expogooglefonts_inter_500medium_inter_500medium=0x7f100002;
    public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold=0x7f100003;
  }
  public static final class string {
    private string() {}

    public static int app_name=0x7f11001d;
    public static int expo_splash_screen_resize_mode=0x7f11006b;
    public static int expo_system_ui_user_interface_style=0x7f11006c;
    public static int react_native_dev_server_ip=0x7f1100fd;
  }
  public static final class style {
    private style() {}

    public static int AppTheme=0x7f12000d;
    public static int Theme_App_SplashScreen=0x7f120261;
  }
}
