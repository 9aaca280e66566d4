package live.learnwithchampak.tvbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as Android and a user would: starts it from the manifest, presses keys, clicks. */
final class Host {
    private Host() {}

    /** The launcher's intent, or a VIEW intent for a URL, resolved through the manifest. */
    static ActivityController<TvActivity> start(String url) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = url == null
            ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
            : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            ActivityController<TvActivity> c = (ActivityController<TvActivity>) Robolectric.buildActivity(type, intent).setup();
            idle(500);
            return c;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible WebView: the active tab's. */
    static WebView activeWeb(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class, v -> v.getVisibility() == View.VISIBLE);
    }

    static TextView text(View root, String text) {
        return find(root, TextView.class, v -> v.getText().toString().equals(text));
    }

    /** Clicks the view showing this text in the activity, or else in the shown dialog. */
    static void click(Activity activity, String text) {
        TextView view = text(activity.getWindow().getDecorView(), text);
        if (view == null) view = text(dialog().getWindow().getDecorView(), text);
        view.performClick();
        idle(300);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens TV Menu and picks one of its rows. */
    static void menu(Activity activity, String item) {
        click(activity, "☰  TV Menu");
        shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(item));
        idle(300);
    }

    static boolean key(Activity activity, int code) {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
        return handled;
    }
}
