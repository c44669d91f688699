package ir.calvedor.car;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.calvedor.car";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "1.12.4";
  public static final String ARTWORK_BASE_URL = "${artwork.base.url}";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final String UPDATE_APK_URL = "${update.apk.url}";
}
