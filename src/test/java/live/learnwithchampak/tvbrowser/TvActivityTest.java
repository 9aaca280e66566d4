package live.learnwithchampak.tvbrowser;

import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import static live.learnwithchampak.tvbrowser.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvActivityTest {
    private static final String START = "https://start.nimbus-tv.example/";

    @Test
    public void startShowsPinnedTabsAndActiveStartPage() throws Exception {
        TvActivity a = start(null).get();
        View root = a.getWindow().getDecorView();
        for (String label : new String[]{"Nimbus\nTV Browser", "Go →", "↻", "FOCUS", "☰  TV Menu", "+  New Tab"}) assertNotNull(label, text(root, label));
        assertNotNull(text(root, "★  WhatsApp Web"));
        assertNotNull(text(root, "★  Google Sign-In"));
        assertNotNull(find(root, WebView.class, w -> "https://web.whatsapp.com/".equals(w.getUrl())));
        assertNotNull(find(root, WebView.class, w -> String.valueOf(w.getUrl()).startsWith("https://accounts.google.com/ServiceLogin")));
        assertEquals(START, shadowOf(activeWeb(a)).getLastLoadDataWithBaseURL().baseUrl);

        // Every id in R.java that the app ships resolves to the resource of that name.
        Resources res = a.getResources();
        Set<String> resolved = new TreeSet<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getFields()) {
                String name = type.getSimpleName() + "/" + f.getName();
                try {
                    assertEquals(a.getPackageName() + ":" + name, res.getResourceName(f.getInt(null)));
                    resolved.add(name);
                } catch (Resources.NotFoundException unshipped) {
                    // Named in R.java, used by neither the manifest nor the code.
                }
            }
        }
        assertEquals(Set.of("drawable/tv_banner", "mipmap/ic_launcher", "mipmap/ic_launcher_round", "string/app_name",
            "style/AppTheme", "style/TvTheme", "xml/file_paths"), resolved);
        assertEquals("Nimbus TV Browser", a.getString(R.string.app_name));
    }
}
