package live.learnwithchampak.tvbrowser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: mvn test -Dtest=StartBrowser [-Durl=...]. Starts the app on
 * a TV-sized screen, saves a PNG of its window under target/ and prints it with the active tab's URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {
    @Test
    public void start() throws Exception {
        TvActivity activity = Host.start(System.getProperty("url")).get();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/tvbrowser.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        WebView web = Host.activeWeb(activity);
        String url = web.getUrl();
        System.out.println("Active tab: " + (url != null ? url : shadowOf(web).getLastLoadDataWithBaseURL().baseUrl));
    }
}
