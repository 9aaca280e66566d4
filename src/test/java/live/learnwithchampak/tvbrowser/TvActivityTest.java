/*
 * Tests TvActivity as a TV user would, on a 960 x 540 dp landscape television screen, through the
 * Host helpers: start from the manifest, type into the address bar, pick TV Menu rows, press
 * remote keys and click dialog rows. Page events are simulated by calling the captured
 * WebViewClient and WebChromeClient callbacks directly, since no page really loads. Results are
 * read back from WebView shadows, the tv_browser preferences, toasts, dialogs and started intents.
 * Each test builds its own activity in a; the two restart tests destroy it through the controller
 * to reach the shutdown code.
 */
package live.learnwithchampak.tvbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static live.learnwithchampak.tvbrowser.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two Host shadows give every WebView a real frame and focus, which the focus, pointer and
 * full-screen checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = {Host.FramedWebView.class, Host.FocusedActivity.class})
public class TvActivityTest {
    // Base URL under which the start page HTML is loaded with loadDataWithBaseURL; url() stays
    // null or elsewhere while it shows.
    private static final String START = "https://start.nimbus-tv.example/";
    private TvActivity a;

    private View root() { return a.getWindow().getDecorView(); }
    private WebView web() { return activeWeb(a); }
    // The first EditText in layout order, taken to be the address bar.
    private EditText bar() { return find(root(), EditText.class, e -> true); }
    private SharedPreferences prefs() { return a.getSharedPreferences("tv_browser", 0); }
    private String toast() { return ShadowToast.getTextOfLatestToast(); }
    // The active tab's last loaded URL, not the start page base URL.
    private String url() { return web().getUrl(); }

    // Clicking Go → also idles the main looper, so the load has been issued on return.
    private void go(String typed) {
        bar().setText(typed);
        click(a, "Go →");
    }

    // Calls the active tab's client directly with an arbitrary URL; this is what feeds history.
    private void finished(String url) {
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url);
    }

    // Also checks resource packaging, so adding or dropping a shipped resource changes the
    // expected set.
    @Test
    public void startShowsPinnedTabsAndActiveStartPage() throws Exception {
        a = start(null).get();
        String[] labels = {"Nimbus\nTV Browser", "Go →", "↻", "FOCUS", "☰  TV Menu", "★  WhatsApp Web", "★  Google Sign-In", "+  New Tab"};
        for (String label : labels) assertNotNull(label, text(root(), label));
        // Each pinned tab has its own WebView loaded with its site at start.
        assertNotNull(find(root(), WebView.class, w -> "https://web.whatsapp.com/".equals(w.getUrl())));
        assertNotNull(find(root(), WebView.class, w -> String.valueOf(w.getUrl()).startsWith("https://accounts.google.com/ServiceLogin")));
        assertEquals(START, shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);

        // Every id in R.java that the app ships resolves to the resource of that name.
        Resources res = a.getResources();
        Set<String> resolved = new TreeSet<>();
        // Walks every nested class of R and every field, asking Resources for the name of each id.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getFields()) {
                String name = type.getSimpleName() + "/" + f.getName();
                try {
                    // A shipped id must resolve to package:type/name; one that is not shipped
                    // throws NotFoundException and is skipped.
                    assertEquals(a.getPackageName() + ":" + name, res.getResourceName(f.getInt(null)));
                    resolved.add(name);
                } catch (Resources.NotFoundException unshipped) {
                    // Named in R.java, used by neither the manifest nor the code.
                }
            }
        }
        // Exactly these seven names resolve; anything else in R.java is not packaged.
        assertEquals(Set.of("drawable/tv_banner", "mipmap/ic_launcher", "mipmap/ic_launcher_round", "string/app_name",
            "style/AppTheme", "style/TvTheme", "xml/file_paths"), resolved);
        assertEquals("Nimbus TV Browser", a.getString(R.string.app_name));
    }

    @Test
    public void viewIntentLoadsLinkInActiveTab() {
        a = start("https://example.com/shared").get();
        // The shared link is loaded after the start page, which remains the last
        // loadDataWithBaseURL.
        assertEquals("https://example.com/shared", url());
        assertEquals(START, shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void addressBarLoadsUrlDomainOrSearchWithChosenEngine() {
        a = start(null).get();
        go("http://example.org/a");
        assertEquals("http://example.org/a", url());
        go("  example.org/docs?x=1 ");
        assertEquals("https://example.org/docs?x=1", url());
        // Text with a space is a search; pressing the IME Go action behaves like the button and
        // moves focus into the page.
        bar().setText("tv remote");
        bar().onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.google.com/search?q=tv%20remote", url());
        assertTrue(web().isFocused());
        // The engine row cycles on each click: Google to DuckDuckGo to Bing and back to Google.
        menu(a, "Settings");
        click(a, "Search engine: Google");
        go("cats & dogs");
        // The query is percent-encoded: space becomes %20 and & becomes %26.
        assertEquals("https://duckduckgo.com/?q=cats%20%26%20dogs", url());
        click(a, "Search engine: DuckDuckGo");
        go("cats");
        assertEquals("https://www.bing.com/search?q=cats", url());
        click(a, "Search engine: Bing");
        // A word without a dot is searched, not loaded as a host.
        go("localhost");
        assertEquals("https://www.google.com/search?q=localhost", url());
    }

    @Test
    public void searchOverlayShowsRecentSearchesAndGoesOnlyWithText() {
        a = start(null).get();
        go("first words");
        // Clicking the address bar opens the Search dialog instead of editing in place.
        bar().performClick();
        idle();
        AlertDialog d = dialog();
        assertEquals("Search", shadowOf(d).getTitle());
        EditText input = find(d.getWindow().getDecorView(), EditText.class, e -> true);
        // Clicking a recent search copies it into the dialog's input without going.
        click(a, "first words");
        assertEquals("first words", input.getText().toString());
        // Whitespace-only input is refused and the dialog stays open.
        input.setText("  ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        input.setText("example.net");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals("https://example.net", url());

        menu(a, "Search");
        assertEquals("Search", shadowOf(dialog()).getTitle());
        // DPAD_CENTER on the focused bar opens a new Search dialog as well.
        bar().requestFocus();
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotSame(d, dialog());
        assertEquals("Search", shadowOf(dialog()).getTitle());
        // The neutral button starts speech recognition for a result.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void voiceResultLoadsAndMissingRecognizerSaysSo() {
        a = start(null).get();
        menu(a, "Voice Search");
        Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // Simulates the recognizer's answer; the first phrase is searched and shown in the bar.
        shadowOf(a).receiveResult(voice, Activity.RESULT_OK,
            new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("weather today"))));
        assertEquals("https://www.google.com/search?q=weather%20today", url());
        assertEquals("weather today", bar().getText().toString());

        // With activity checking on, a start that resolves to no activity fails, and the app shows
        // a toast instead.
        shadowOf(a.getApplication()).checkActivities(true);
        menu(a, "Voice Search");
        assertEquals("Voice search is not available on this TV", toast());
    }

    @Test
    public void tabsOpenSwitchCloseAndFollowPageTitlesAndProgress() {
        a = start(null).get();
        ViewGroup strip = (ViewGroup) text(root(), "+  New Tab").getParent();
        // A new tab adds one child to the tab strip, making four.
        menu(a, "New Tab");
        assertEquals(4, strip.getChildCount());
        WebView fresh = web();
        shadowOf(fresh).getWebChromeClient().onReceivedTitle(fresh, "A very long page title indeed");
        // The label keeps the first 18 characters and adds an ellipsis: "A very long page t" plus
        // "…".
        assertNotNull(text(root(), "A very long page t…"));

        click(a, "★  WhatsApp Web");
        WebView pinned = web();
        assertEquals("https://web.whatsapp.com/", pinned.getUrl());
        shadowOf(pinned).getWebChromeClient().onReceivedTitle(pinned, "(3) WhatsApp");
        // A pinned tab keeps its fixed label whatever title the page reports.
        assertNotNull(text(root(), "★  WhatsApp Web"));
        ProgressBar progress = find(root(), ProgressBar.class, p -> true);
        shadowOf(pinned).getWebViewClient().onPageStarted(pinned, pinned.getUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // onPageStarted shows the bar at 8 before any progress arrives.
        assertEquals(8, progress.getProgress());
        shadowOf(pinned).getWebChromeClient().onProgressChanged(pinned, 60);
        assertEquals(60, progress.getProgress());
        // Progress from a background tab does not hide the bar; only the active tab at 100 does.
        shadowOf(fresh).getWebChromeClient().onProgressChanged(fresh, 100);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(pinned).getWebChromeClient().onProgressChanged(pinned, 100);
        assertEquals(View.GONE, progress.getVisibility());

        menu(a, "Tabs");
        View rows = dialog().getWindow().getDecorView();
        assertNotNull(text(rows, "1. WhatsApp Web"));
        // Four rows: two marked PINNED and two close marks.
        assertEquals(2, all(rows, TextView.class, t -> t.getText().toString().equals("PINNED")).size());
        assertEquals(2, all(rows, TextView.class, t -> t.getText().toString().equals("×")).size());
        click(a, "4. A very long page t…");
        assertSame(fresh, web());
        menu(a, "Tabs");
        // Clicks the first close mark in layout order; the active tab is not the one removed.
        click(a, "×");
        assertEquals(3, strip.getChildCount());
        assertSame(fresh, web());

        // Pinned tabs survive; the remaining tab strip stays at three children and the active tab
        // returns to the start page.
        menu(a, "Close All Tabs");
        assertEquals("Regular tabs closed. Permanent tabs kept.", toast());
        assertEquals(3, strip.getChildCount());
        assertNull(text(root(), "A very long page t…"));
        assertEquals(START, shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void bookmarkToggleAndBookmarksDialog() {
        a = start(null).get();
        menu(a, "Bookmarks");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("No bookmarks yet."));
        menu(a, "Add / Remove Bookmark");
        // The start page counts as no webpage, so there is nothing to bookmark.
        assertEquals("Open a webpage first", toast());
        go("https://example.com/read");
        menu(a, "Add / Remove Bookmark");
        assertEquals("Bookmarked", toast());
        // Bookmarks are stored as URLs in one string; a single entry has no separator.
        assertEquals("https://example.com/read", prefs().getString("bookmarks", ""));

        go("https://example.org/other");
        menu(a, "Bookmarks");
        // Rows are labelled with a star and the host.
        click(a, "★ example.com");
        assertEquals("https://example.com/read", url());
        // The same menu row toggles: on a bookmarked page it removes the bookmark.
        menu(a, "Add / Remove Bookmark");
        assertEquals("Bookmark removed", toast());
        assertEquals("", prefs().getString("bookmarks", ""));

        // Re-adds the bookmark, then removes it from the dialog's Remove button instead.
        menu(a, "Add / Remove Bookmark");
        menu(a, "Bookmarks");
        click(a, "Remove");
        assertEquals("", prefs().getString("bookmarks", ""));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("No bookmarks yet."));
    }

    @Test
    public void finishedPagesGoToHistoryWhichOpensRemovesAndClears() {
        a = start(null).get();
        menu(a, "History");
        assertEquals("No browsing history yet.", shadowOf(dialog()).getMessage());
        // The start page and the error page are not recorded; the rest are kept newest first, one
        // per line.
        finished("https://example.com/one");
        finished("https://news.example.org/two");
        finished(START);
        finished("https://error.nimbus-tv.example/");
        assertEquals("https://news.example.org/two\nhttps://example.com/one", prefs().getString("history", ""));

        menu(a, "History");
        // History rows are labelled by host.
        click(a, "example.com");
        assertEquals("https://example.com/one", url());
        menu(a, "History");
        // The first Remove belongs to the newest entry, so only example.com/one remains.
        click(a, "Remove");
        assertEquals("https://example.com/one", prefs().getString("history", ""));
        // Clearing asks for confirmation; confirming removes both history and recent_urls.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Clear History?", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("History cleared", toast());
        assertFalse(prefs().contains("history"));
        assertFalse(prefs().contains("recent_urls"));
    }

    @Test
    public void startPageShowsTilesAndItsLinksOpenDialogs() {
        a = start(null).get();
        go("https://example.com/a");
        // example.com/a is bookmarked and then recent.example.net/b becomes the newest history
        // entry.
        finished("https://example.com/a");
        menu(a, "Add / Remove Bookmark");
        finished("https://recent.example.net/b");
        menu(a, "Home");
        // Home reloads the start page; its HTML carries a Continue tile for the newest history
        // entry, bookmark tiles and Recent tiles.
        String html = shadowOf(web()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("href='https://recent.example.net/b'>Continue: recent.example.net<"));
        assertTrue(html.contains("href='https://example.com/a'>★ example.com<"));
        assertTrue(html.contains(">Recent: example.com<"));
        assertEquals("", bar().getText().toString());

        WebViewClient client = shadowOf(web()).getWebViewClient();
        String[][] links = {{"bookmarks", "Bookmarks"}, {"history", "History"}, {"tabs", "Tabs"}, {"settings", "TV Settings"}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web(), request("nimbus://" + link[0], true)));
            idle();
            assertEquals(link[1], shadowOf(dialog()).getTitle());
        }
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://www.youtube.com", true)));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("intent://scan", true)));
    }

    @Test
    public void settingsRowsCycleTheirValues() {
        a = start(null).get();
        // A new tab first, so four WebViews exist for the text-size check.
        menu(a, "New Tab");
        menu(a, "Settings");
        // Changing the default mode leaves the current mode indicator at FOCUS.
        click(a, "Default navigation: Focus");
        assertFalse(prefs().getBoolean("focus_default", true));
        assertNotNull(text(root(), "FOCUS"));
        // Pointer speed cycles 28 to 40 to 20.
        click(a, "Pointer speed: 28");
        click(a, "Pointer speed: 40");
        assertEquals(20, prefs().getInt("pointer_speed", 0));
        // Text size cycles 16 to 18 to 20 and is applied to every open WebView.
        click(a, "Text size: 16");
        click(a, "Text size: 18");
        assertEquals(20, prefs().getInt("text_size", 0));
        List<WebView> webs = all(root(), WebView.class, w -> true);
        assertEquals(4, webs.size());
        for (WebView w : webs) assertEquals(20, w.getSettings().getDefaultFontSize());
        // The settings dialog stays open and redraws rows with their new values.
        click(a, "Remember tabs: Off");
        click(a, "Clear site data on exit: Off");
        assertNotNull(text(dialog().getWindow().getDecorView(), "Remember tabs: On"));
        assertTrue(prefs().getBoolean("clear_data_exit", false));
        click(a, "Default navigation: Pointer");
        assertTrue(prefs().getBoolean("focus_default", false));
    }

    @Test
    public void rememberedTabsReopenAtNextStart() {
        ActivityController<TvActivity> c = start(null);
        a = c.get();
        menu(a, "Settings");
        // Turns saving on before the page is loaded, so the tab list is written at destroy.
        click(a, "Remember tabs: Off");
        go("https://example.com/keep");
        // The blank new tab opened last is not part of the saved string.
        menu(a, "New Tab");
        // Saved tabs are written during the pause, stop and destroy sequence.
        c.pause().stop().destroy();
        assertEquals("https://example.com/keep", prefs().getString("saved_tabs", ""));
        a = start(null).get();
        assertEquals("https://example.com/keep", url());
        // The restored tab's strip has the same three children as a fresh start.
        assertEquals(3, ((ViewGroup) text(root(), "★  WhatsApp Web").getParent()).getChildCount());
    }

    @Test
    public void closingClearsCachesAndSiteDataOnlyWhenAsked() throws Exception {
        ActivityController<TvActivity> c = start(null);
        a = c.get();
        // A nested file in the cache directory; destroy removes the whole subdirectory.
        File cached = new File(a.getCacheDir(), "page/part.bin");
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        CookieManager.getInstance().setCookie("https://example.com", "id=1");
        c.pause().stop().destroy();
        assertFalse(cached.getParentFile().exists());
        // Cookies survive destroy while the site-data setting is off.
        assertEquals("id=1", CookieManager.getInstance().getCookie("https://example.com"));

        c = start(null);
        a = c.get();
        menu(a, "Settings");
        click(a, "Clear site data on exit: Off");
        c.pause().stop().destroy();
        // With the setting on, destroy clears cookies too; CookieManager state carries over
        // between the two activities.
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
    }

    @Test
    public void focusModeMovesHighlightAndPointerModeMovesClampedPointerThatTaps() {
        a = start(null).get();
        WebView w = web();
        // The first arrow press in focus mode focuses the WebView and runs script that highlights
        // the first element.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(w.isFocused());
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("window.__nimbusTvSetFocus(es[0])"));
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("dir='right'"));
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("e.click()"));

        // Switching to pointer mode removes the injected highlight and shows the pointer glyph.
        menu(a, "Switch to Pointer Mode");
        assertNotNull(text(root(), "POINTER"));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("s.remove()"));
        TextView pointer = (TextView) text(root(), "➤");
        assertEquals(View.VISIBLE, pointer.getVisibility());
        // The pointer's centre is kept at least 8 dp from each screen edge, in pixels here.
        float edge = 8 * a.getResources().getDisplayMetrics().density;
        // Left presses with a rising repeat count act as a held key; 30 left and 30 up presses pin
        // the centre at the edge.
        for (int i = 0; i < 30; i++) key(a, KeyEvent.KEYCODE_DPAD_LEFT, i);
        for (int i = 0; i < 30; i++) key(a, KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals(edge, pointer.getX() + pointer.getWidth() / 2f, 1);
        assertEquals(edge, pointer.getY() + pointer.getHeight() / 2f, 1);
        // 60 held right presses pin it at width minus the edge.
        for (int i = 0; i < 60; i++) key(a, KeyEvent.KEYCODE_DPAD_RIGHT, i);
        assertEquals(root().getWidth() - edge, pointer.getX() + pointer.getWidth() / 2f, 1);

        List<String> touches = new ArrayList<>();
        // Records each touch reaching the decor view as action@x,y.
        root().setOnTouchListener((v, e) -> touches.add(e.getAction() + "@" + Math.round(e.getX()) + "," + Math.round(e.getY())));
        for (int i = 0; i < 6; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        // DPAD_CENTER taps at the pointer's centre: a DOWN then an UP at the same point.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        String at = "@" + Math.round(pointer.getX() + pointer.getWidth() / 2f) + "," + Math.round(pointer.getY() + pointer.getHeight() / 2f);
        assertEquals(List.of(MotionEvent.ACTION_DOWN + at, MotionEvent.ACTION_UP + at), touches);
    }

    @Test
    public void fullScreenHidesBarsUpShowsControlsBackLeaves() {
        a = start(null).get();
        View topBar = (View) bar().getParent();
        View tabs = find(root(), HorizontalScrollView.class, v -> true);
        menu(a, "Full Screen");
        // Lets the hide animation finish before checking visibility.
        idle(300);
        assertEquals(View.GONE, topBar.getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());
        assertNotNull(text(root(), "FULL"));
        // With the page at its top, UP shows the controls, focuses TV Menu and toasts.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertTrue(text(root(), "☰  TV Menu").isFocused());
        assertEquals("Browser controls", toast());
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, topBar.getVisibility());
        assertTrue(web().isFocused());
        // Once the page is scrolled down, a single UP scrolls the page and the bars stay hidden.
        web().scrollTo(0, 500);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.GONE, topBar.getVisibility());
        // A held UP, repeat 2, brings the tab strip back regardless of scroll.
        key(a, KeyEvent.KEYCODE_DPAD_UP, 2);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // BACK leaves full screen for focus mode with the bar fully opaque, and does not close the
        // app.
        key(a, KeyEvent.KEYCODE_BACK);
        assertNotNull(text(root(), "FOCUS"));
        assertEquals(1f, topBar.getAlpha(), 0);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void backLeavesAddressBarThenGoesBackInPageThenLeavesApp() {
        a = start(null).get();
        // The address bar has focus at start; the first BACK moves it into the page.
        assertTrue(bar().hasFocus());
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(bar().hasFocus());
        assertTrue(web().isFocused());
        // While the page can go back, BACK goes back once; otherwise it finishes the activity.
        shadowOf(web()).setCanGoBack(true);
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web()).setCanGoBack(false);
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void qrShowsCodeOfPageUrlAndRefusesStartPage() throws Exception {
        a = start(null).get();
        menu(a, "QR to Phone");
        assertEquals("Open a webpage first", toast());
        go("https://example.com/qr");
        menu(a, "QR to Phone");
        assertEquals("Open on Phone", shadowOf(dialog()).getTitle());
        View box = dialog().getWindow().getDecorView();
        assertNotNull(text(box, "Scan with your phone\nhttps://example.com/qr"));
        // Reads the dialog's bitmap and decodes it with ZXing to prove the code carries the page
        // URL.
        Bitmap qr = ((BitmapDrawable) find(box, ImageView.class, i -> i.getDrawable() instanceof BitmapDrawable).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("https://example.com/qr", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void pageDownloadGoesToDownloadManager() {
        a = start(null).get();
        // A download from the page becomes one DownloadManager request saved under the URL's last
        // path segment.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://example.com/file.zip", "agent", "attachment", "application/zip", 10);
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("https://example.com/file.zip", request.getUri().toString());
        assertEquals("file.zip", request.getDestination().getLastPathSegment());
        assertEquals("Download started", toast());
    }

    @Test
    public void mainFrameErrorShowsErrorPageButSubresourceErrorDoesNot() {
        a = start("https://down.example.com/").get();
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // A subresource error leaves the current page alone.
        client.onReceivedError(web(), request("https://down.example.com/logo.png", false), null);
        assertEquals(START, shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
        // A main-frame error loads an error page under the error base URL.
        client.onReceivedError(web(), request("https://down.example.com/", true), null);
        assertEquals("https://error.nimbus-tv.example/", shadowOf(web()).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("Page unavailable"));
    }

    @Test
    public void startAsksForBrowserRoleThenInstallPermission() {
        RoleManager roles = RuntimeEnvironment.getApplication().getSystemService(RoleManager.class);
        // With the browser role available, start first asks for it and starts nothing else at
        // once.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_BROWSER);
        a = start(null).get();
        assertEquals(RoleManager.ROLE_BROWSER, shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertNull(shadowOf(a).getNextStartedActivity());
        // After 400 ms the app opens the unknown-sources settings for its own package.
        idle(400);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
        assertEquals("package:" + a.getPackageName(), install.getDataString());
    }
}
