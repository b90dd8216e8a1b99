package mic.app.gastosdiarios_clasico;

/**
 * Automatic generated class.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "mic.app.gastosdiarios_clasico";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 228;

    public static final String VERSION_NAME = "2.628.G";

}
