/*
 * Robolectric tests of the splash, the intro, the menu list and drawer, the about page, the help
 * slider and the fragment host, each launched on its own. Timed steps are driven by advancing the
 * main looper's clock with idle. ShadowMediaPlayer reports a 2000 ms duration for every source, so
 * the intro ends after two seconds of looper time. The static helpers idle, screen and runSplash
 * are shared with PacketDownloadTest.
 */
package com.fendenia.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.fendenia.ar.app.*;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.PacketManager;
import com.fendenia.server.AppServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** Start, intro, menu, about, help and titles, each from its start in the app. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // MediaInfo(2000, 0) gives every media source a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    static void idle(long ms) {
        // Runs the tasks posted to the main looper up to the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Runs the splash; returns the next screen's class name. */
    static String runSplash() throws Exception {
        // Sets up the splash and returns the class name of the activity it starts, waiting until
        // that start happens.
        return screen(TestSupport.waitForStartedActivity(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }

    private static void sql(String statement) {
        // Flag 0 is OPEN_READWRITE, so the statement changes the app's own database file.
        SQLiteDatabase.openDatabase(ApiService.getDatabasePath(RuntimeEnvironment.getApplication()), null, 0).execSQL(statement);
    }

    @Test
    public void splashCopiesOnceExtractsBundledPacketsAndWaitsTwoSeconds() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // At 1900 ms the splash has started nothing yet.
        idle(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Pausing and resuming restarts the two-second wait from the return.
        controller.pause().resume(); // left and back: one launch, 2 s after the return, and the splash ends
        idle(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(PlayActivity.class.getName(), screen(TestSupport.waitForStartedActivity(splash)));
        // Three more seconds bring no second launch, so the splash starts exactly one screen and
        // finishes.
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        PacketManager bundled = ApiService.getInstance().createPacketManager(ApiService.getInstance().getPackets().get(0));
        // The splash has extracted packet 0, the bundled packet.
        assertTrue(bundled.isDownloaded());

        // A second start copies nothing and, with the intro seen, opens the menu.
        AppConfig.getInstance().markFirstVersionIntroVisited();
        // The row and the file are removed so that a second run can be seen not to restore them.
        sql("DELETE FROM Packet WHERE id = 3");
        File xml = bundled.getContentFile(PacketManager.PacketFileType.XML);
        assertTrue(xml.delete());
        assertEquals(MenuActivity.class.getName(), runSplash());
        // Only two packets remain, and the XML is not re-extracted, so nothing was copied again.
        assertEquals(2, ApiService.getInstance().getPackets().size());
        assertFalse(xml.exists());

        // A missing database is copied again although the copy was marked done.
        File db = new File(ApiService.getDatabasePath(splash));
        assertTrue(db.delete());
        // Without its database, the splash copies it again and the bundled packet's files come
        // back.
        runSplash();
        assertTrue(db.exists() && xml.exists());
    }

    @Test
    public void introPlaysRecordsItAsSeenAndOpensTheMenuAtItsEnd() throws Exception {
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        // After 100 ms the intro already counts as seen, but nothing has been started yet.
        idle(100);
        assertTrue(AppConfig.getInstance().isFirstVersionIntroVisited());
        assertNull(shadowOf(play).getNextStartedActivity());
        // With the media duration at 2000 ms, the menu starts when playback ends.
        idle(2000);
        assertEquals(MenuActivity.class.getName(), screen(shadowOf(play).getNextStartedActivity()));
    }

    @Test
    public void menuListsPacketsInOrderWithColourCountAndImage() throws Exception {
        server = TestSupport.startServer(); // the menu's resume check calls the server
        runSplash();
        // Packets with id above 1 get order 10 - id (id 2 gets 8, id 3 gets 7), so packet 3 is
        // listed before packet 2.
        sql("UPDATE Packet SET `order` = 10 - id WHERE id > 1");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.packet_list);
        // Colours follow the list position, not the packet, so after the reorder item i still
        // takes colors[i].
        int[] colors = menu.getResources().getIntArray(R.array.packet_colors);
        String[] names = {"ریاضی ششم", "قرآن ششم", "علوم ششم"};
        String[] counts = {"۴ درس", "۰ درس", "۰ درس"};
        int[] images = {R.drawable.img_mathematical, R.drawable.img_quran, R.drawable.img_sciences};
        for (int i = 0; i < 3; i++) {
            View item = list.getChildAt(i);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.txt_name)).getText().toString());
            assertEquals(counts[i], ((TextView) item.findViewById(R.id.txt_course_count)).getText().toString());
            assertEquals(colors[i], ((CardView) item.findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor());
            assertEquals(images[i], shadowOf(((ImageView) item.findViewById(R.id.img_product)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensAndBackTwiceLeaves() throws Exception {
        server = TestSupport.startServer(); // the menu's resume check calls the server
        runSplash();
        // The open_drawer extra makes the menu open its drawer on start.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("open_drawer", true)).setup().get();
        DrawerLayout drawer = find(menu.getWindow().getDecorView(), DrawerLayout.class, null);
        // The drawer slides open through computeScroll; each pass advances 50 ms and steps the
        // slide, giving up after 100 passes (5 s).
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            idle(50);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(FeedbackActivity.class.getName(), screen(clickDrawerItem(menu, R.string.drawer_feedback)));
        assertEquals(PlayActivity.class.getName(), screen(clickDrawerItem(menu, R.string.drawer_help)));
        Intent about = clickDrawerItem(menu, R.string.drawer_about);
        assertEquals(HtmlViewActivity.class.getName(), screen(about));
        assertEquals("about.html", about.getStringExtra("asset_html"));

        // The first back press only shows the exit toast.
        menu.onBackPressed();
        assertEquals(menu.getString(R.string.message_application_exist), ShadowToast.getTextOfLatestToast());
        // After 2100 ms the exit window has passed, so the next press starts a new window and does
        // not finish.
        idle(2100);
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        // A second press inside the window finishes the menu.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    private static Intent clickDrawerItem(Activity activity, int name) {
        // The label's TextView is found first, then the walk climbs to the direct child of the
        // RecyclerView, which is the view that handles the click.
        View view = find(activity.getWindow().getDecorView(), TextView.class, activity.getString(name));
        while (!(view.getParent() instanceof RecyclerView))
            view = (View) view.getParent();
        view.performClick();
        // Idling lets the posted click handling start the next activity.
        idle(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first view of the type (with the text, when given) in the tree. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given, type must be TextView or a subclass, or the cast fails; the method
        // returns null when nothing matches.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        // The instanceof check sits in the loop condition, so leaf views end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void aboutShowsCleanedPersianTextAndOpensOnlyTelLinks() throws Exception {
        HtmlViewActivity about = Robolectric.buildActivity(HtmlViewActivity.class,
                new Intent().putExtra("asset_html", "about.html")).setup().get();
        WebView web = (WebView) about.findViewById(R.id.html_view);
        // The page reaches the WebView through loadDataWithBaseURL, and its data is the processed
        // HTML.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>این برنامه کتاب‌های درسی پایه‌ی ۶"));
        assertTrue(html.contains("نسخه‌ی ۱.۰، سال ۱۳۹۶.</p><p>"));
        assertTrue(html.contains("<a href=\"tel:02100000000\">۰۲۱-۰۰۰۰۰۰۰۰</a>"));

        WebViewClient client = web.getWebViewClient();
        // http and https links are swallowed: true is returned but nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://app-server.example/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://app-server.example/"));
        assertNull(shadowOf(about).getNextStartedActivity());
        // A tel link is opened as ACTION_DIAL with the same number.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:02100000000"));
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());
    }

    @Test
    public void helpShowsEachSlideWithItsTooltipWhenSelected() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        SliderLayout slider = (SliderLayout) help.findViewById(R.id.slider);
        TextView text = (TextView) help.findViewById(R.id.txt_description);
        int[] tips = {R.string.tooltip_main_page, R.string.tooltip_camera_capture, R.string.tooltip_play_ar};
        int[] pages = {R.raw.page01, R.raw.page02, R.raw.page03};
        // The slide's image resource id is read from the private field mRes of BaseSliderView.
        Field image = BaseSliderView.class.getDeclaredField("mRes");
        image.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            // Each pass moves one slide forward, wrapping modulo 3, so all three slides are
            // checked whichever slide is current at the start.
            int next = (slider.getCurrentPosition() + 1) % 3;
            slider.setCurrentPosition(next, false);
            assertEquals(pages[next], image.getInt(slider.getCurrentSlider()));
            assertEquals(help.getString(tips[next]), text.getText().toString());
        }
    }

    @Test
    public void toolbarShowsTitleOrLogoAndHostKeepsItsFragment() throws Exception {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class,
                new Intent().putExtra("title", "عنوان")).setup().get();
        TextView title = (TextView) host.findViewById(R.id.txt_toolbar_title);
        assertEquals("عنوان", title.getText().toString());
        // A non-empty title shows the title text and hides the logo; an empty title does the
        // reverse.
        assertTrue(title.isShown() && !host.findViewById(R.id.app_logo).isShown());
        host.setTitle("");
        assertTrue(!title.isShown() && host.findViewById(R.id.app_logo).isShown());

        Fragment first = new Fragment(), second = new Fragment();
        // commitNow adds first at once; the replace below is an ordinary commit on the back stack,
        // which idle(10) then runs.
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, first).commitNow();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, second)
                .addToBackStack(null).commit();
        idle(10);
        assertSame(second, host.getCurrentFragment());
        // Back pops the back stack and brings first back instead of finishing the host.
        host.onBackPressed();
        idle(10);
        assertSame(first, host.getCurrentFragment());
        assertFalse(host.isFinishing());
    }
}
