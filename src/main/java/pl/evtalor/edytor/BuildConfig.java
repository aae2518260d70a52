package pl.evtalor.edytor;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "pl.evtalor.edytor";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 5;
	public static final String VERSION_NAME = "2.2";
	public static final String SITE_ORIGIN = "https://edytor-tekstu.example";
}
