package jp.co.fenrovex.bsd.iphone.cp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "jp.co.fenrovex.bsd.iphone.cp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 24062016;
    public static final String VERSION_NAME = "1.2.10";
    public static final long TIMESTAMP = 1718869579947L;
}
