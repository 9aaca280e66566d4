package live.learnwithchampak.tvbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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

    /** Runs what is due on the main thread without moving its clock. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        List<T> found = all(root, type, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The views of this type that pass the test, in the order they are laid out. */
    static <T extends View> List<T> all(View root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && test.test(type.cast(root))) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type, test));
        }
        return found;
    }

    /** The visible WebView: the active tab's. */
    static WebView activeWeb(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class, v -> v.getVisibility() == View.VISIBLE);
    }

    static TextView text(View root, String text) {
        return find(root, TextView.class, v -> v.getText().toString().equals(text));
    }

    /** Clicks the view showing this text in the shown dialog, or else in the activity. */
    static void click(Activity activity, String text) {
        AlertDialog shown = dialog();
        TextView view = shown != null && shown.isShowing() ? text(shown.getWindow().getDecorView(), text) : null;
        if (view == null) view = text(activity.getWindow().getDecorView(), text);
        view.performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens TV Menu and picks one of its rows. */
    static void menu(Activity activity, String item) {
        click(activity, "☰  TV Menu");
        shadowOf(dialog()).clickOnItem(Arrays.asList(shadowOf(dialog()).getItems()).indexOf(item));
        idle();
    }

    static void key(Activity activity, int code) {
        key(activity, code, 0);
    }

    /** A press of the remote's key; a repeat count above 0 is a key held down. */
    static void key(Activity activity, int code, int repeat) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    /** What the WebView would ask its client on a navigation or a failed load. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The host's part: a real WebView's provider lays it out, gives it focus and finds it as any
     * view does; Robolectric's provider drops all three, leaving every WebView 0 x 0 and unfocused.
     */
    @Implements(WebView.class)
    public static class FramedWebView extends ShadowWebView {
        @RealObject private WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return (boolean) asView(View.class, "setFrame", MethodType.methodType(boolean.class, int.class, int.class, int.class, int.class), left, top, right, bottom);
        }

        @Implementation
        protected boolean requestFocus(int direction, Rect previous) {
            return (boolean) asView(ViewGroup.class, "requestFocus", MethodType.methodType(boolean.class, int.class, Rect.class), direction, previous);
        }

        @Implementation
        protected View findFocus() {
            return (View) asView(ViewGroup.class, "findFocus", MethodType.methodType(View.class));
        }

        private Object asView(Class<?> owner, String method, MethodType type, Object... args) {
            try {
                return MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup())
                    .findSpecial(owner, method, type, WebView.class).bindTo(real).invokeWithArguments(args);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The host's part: Android answers getCurrentFocus from the window; Robolectric from a field that tests set. */
    @Implements(Activity.class)
    public static class FocusedActivity extends ShadowActivity {
        @Implementation
        protected View getCurrentFocus() {
            return realActivity.getWindow().getCurrentFocus();
        }
    }
}
