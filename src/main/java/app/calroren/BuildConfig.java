package app.calroren;

/**
 * 빌드 시점에 고정되는 값입니다.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "app.calroren";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "owner";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String SITE_URL = "https://site.example";
    public static final boolean COUNTER_EDITION = false;
}
