package mic.app.gastosdiarios_clasico.jobs;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the folders of the first app it served in a static cache, and Robolectric gives each test
 * new folders in the same class loader: tests that share files forget the old folders first.
 */
final class FileProviderRoots {

    static void forget() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
