/*
 * Checks the first start: the splash must copy the database and go on to PlayActivity, and the
 * menu must list the packets. setUp clears the singletons and starts a fresh AppServer, and
 * tearDown stops it.
 */
package com.fendenia.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fendenia.ar.app.MenuActivity;
import com.fendenia.ar.app.PlayActivity;
import com.fendenia.ar.app.SplashActivity;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.service.ApiService;
import com.fendenia.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startServer(); // the menu's resume check calls the server
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void splashCopiesDatabaseAndMenuListsThePackets() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the splash starts the next activity.
        Intent next = TestSupport.waitForStartedActivity(splash);
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        // The database file exists at the path ApiService gives for it.
        assertTrue(new File(ApiService.getDatabasePath(splash)).exists());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RecyclerView list = (RecyclerView) menu.findViewById(R.id.packet_list);
        // Three packets are listed, and the first row shows the name below.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("ریاضی ششم", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
    }
}
