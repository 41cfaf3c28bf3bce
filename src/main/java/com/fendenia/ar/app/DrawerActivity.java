package com.fendenia.ar.app;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.view.View;
import android.widget.ImageView;

import com.fendenia.ar.darsyar6.R;
import com.mikepenz.materialdrawer.c_2;
import com.mikepenz.materialdrawer.d_2;

/**
 * Adds the drawer built in setupDrawer. Subclasses override getDrawerSelection and
 * onDrawerItemSelected.
 */
public class DrawerActivity extends ToolbarActivity {
    private c_2 drawer;
    private com.mikepenz.materialdrawer.a_2 accountHeader;
    private com.mikepenz.materialdrawer.d.a.b_2 profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before drawer.b() below, because drawer is only assigned inside
        // setupDrawer.
        setupDrawer(savedInstanceState);
        if (getIntent().getBooleanExtra("open_drawer", false))
            // Open drawer immediately
            drawer.b();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDrawerSelection();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        if (drawer != null) {
            Bundle bundle = drawer.a(outState);
            outState = accountHeader.a(bundle);
        }
        super.onSaveInstanceState(outState);
    }

    private void setupDrawer(Bundle savedInstanceState) {
        com.mikepenz.materialdrawer.b_2 headerResult = new com.mikepenz.materialdrawer.b_2()
                .a(this)
                .a(false)
                .b(false)
                .a(R.drawable.drawer_header_bg)
                .a(ImageView.ScaleType.CENTER_INSIDE)
                .a(savedInstanceState)
                .a(new com.mikepenz.materialdrawer.a_2.d() {
                    @Override
                    public boolean a(View view, com.mikepenz.materialdrawer.d.a.b_2 iProfile) {
                        // This id must match the one given to profile below. Both listeners return
                        // true whatever it is.
                        if (iProfile.d() == 2131296292L) {
                        }
                        return true;
                    }
                })
                .a(new com.mikepenz.materialdrawer.a_2.c() {
                    @Override
                    public boolean a(View view, com.mikepenz.materialdrawer.d.a.b_2 iProfile, boolean currentProfile) {
                        if (iProfile.d() == 2131296292L) {
                        }
                        return true;
                    }

                    @Override
                    public boolean b(View view, com.mikepenz.materialdrawer.d.a.b_2 profile, boolean currentProfile) {
                        return false;
                    }
                });

        // The id literal here is the one both header listeners compare against. Change all three
        // together.
        profile = ((com.mikepenz.materialdrawer.d.k) new com.mikepenz.materialdrawer.d.k().a(2131296292L)).a("")
                .a(R.drawable.drawer_logo);

        headerResult.a(profile);

        accountHeader = headerResult.a();

        // savedInstanceState is passed to both the header and the drawer, so the state written in
        // onSaveInstanceState is restored on recreation.
        drawer = new d_2()
                .a(this)
                .a(getDrawerSelection())
                .a(true)
                .a(accountHeader)
                // Feedback
                .a((com.mikepenz.materialdrawer.d.a.a_2) ((com.mikepenz.materialdrawer.d.j) ((com.mikepenz.materialdrawer.d.j) new com.mikepenz.materialdrawer.d.j()
                                .b(R.string.drawer_feedback))
                                .a(2131296290L))
                                .a(R.drawable.ic_action_send),
                        new com.mikepenz.materialdrawer.d.g(),
                        // Help
                        (com.mikepenz.materialdrawer.d.a.a_2) ((com.mikepenz.materialdrawer.d.j) ((com.mikepenz.materialdrawer.d.j) new com.mikepenz.materialdrawer.d.j()
                                .b(R.string.drawer_help))
                                .a(2131296291L))
                                .a(R.drawable.ic_action_help),
                        new com.mikepenz.materialdrawer.d.g(),
                        // About
                        (com.mikepenz.materialdrawer.d.a.a_2) ((com.mikepenz.materialdrawer.d.j) ((com.mikepenz.materialdrawer.d.j) new com.mikepenz.materialdrawer.d.j()
                                .b(R.string.drawer_about))
                                .a(2131296279L))
                                .a(R.drawable.ic_action_about))
                .a(onItemClickListener)
                .a(savedInstanceState)
                .e();
    }

    /**
     * Subclasses return the drawer selection for their screen. This class returns 0.
     */
    protected int getDrawerSelection() {
        return 0;
    }

    private c_2.a_2 onItemClickListener = new c_2.a_2() {
        @Override
        public boolean a(View view, int position, com.mikepenz.materialdrawer.d.a.a_2 drawerItem) {
            // The item's long id is cast to int. Only ids equal to R.id.action_home,
            // action_feedback or action_about are handled, and any other item returns false.
            return onDrawerItemSelected((int) drawerItem.d());
        }
    };

    /**
     * Returns true when the option was handled, so callers can fall back for unknown ids.
     */
    protected boolean onDrawerItemSelected(int option) {
        switch (option) {
            case R.id.action_home:
                Intent i = IntentCompat.makeRestartActivityTask(new ComponentName(this, MenuActivity.class));
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class)
                        .putExtra("title", ""));
                break;
            case R.id.action_about:
                // The about page is loaded from about.html in the assets, titled with
                // R.string.about_app.
                startActivity(new Intent(this, HtmlViewActivity.class)
                        .putExtra("title", getString(R.string.about_app))
                        .putExtra("asset_html", "about.html"));
                break;
            default:
                return false;
        }
        return true;
    }
}
