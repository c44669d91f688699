package ir.calvedor.car;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    public static int idistance_logo = 0x7f040007;
    public static int idistance_logo_clean = 0x7f040008;
    public static int idistance_logo_compact = 0x7f040009;
    public static int idistance_logo_mobile = 0x7f04000a;
    public static int smart_car_dashboard = 0x7f040018;
    public static int smart_login_hero = 0x7f040019;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class raw {
    public static int music_dancer = 0x7f090000;
    public static int port_failure = 0x7f090001;
    public static int port_success = 0x7f090002;

    private raw() {}
  }

  public static final class string {
    public static int pause = 0x7f0a0000;
    public static int play = 0x7f0a0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_IDistanceCar = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int update_file_paths = 0x7f0d0000;

    private xml() {}
  }
}
