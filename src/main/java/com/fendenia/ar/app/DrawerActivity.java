/*
 * Toolbar activity that adds a navigation drawer. The drawer has an account header with one logo
 * profile, plus Feedback, Help and About items separated by dividers. A tap on an item passes the
 * item's identifier, cast to int, to onDrawerItemSelected. Subclasses can override that method to
 * handle more ids and override getDrawerSelection to choose the highlighted item. The drawer and
 * header save their state into the activity's bundle and restore it from savedInstanceState
 * through the builders.
 */
package com.fendenia.ar.app;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.view.View;
import android.widget.ImageView;

import com.fendenia.ar.darsyar6.R;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

public class DrawerActivity extends ToolbarActivity {
    /**
     * Set only inside setupDrawer, so it is null until onCreate has run it.
     */
    private Drawer drawer;
    private AccountHeader accountHeader;
    private IProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before drawer.openDrawer() below, because drawer is only assigned inside
        // setupDrawer.
        setupDrawer(savedInstanceState);
        // Callers can pass the open_drawer extra to show the drawer as soon as the screen appears.
        if (getIntent().getBooleanExtra("open_drawer", false))
            // Open drawer immediately
            drawer.openDrawer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The returned selection is not used here.
        getDrawerSelection();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        if (drawer != null) {
            // The drawer writes into outState, the header adds to the bundle the drawer returns,
            // and that combined bundle goes to super.
            Bundle bundle = drawer.saveInstanceState(outState);
            outState = accountHeader.saveInstanceState(bundle);
        }
        super.onSaveInstanceState(outState);
    }

    private void setupDrawer(Bundle savedInstanceState) {
        // The header is a single, non-compact profile with no profile-switch list. Its background
        // is centered without cropping.
        AccountHeaderBuilder headerBuilder = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(false)
                .withSelectionListEnabledForSingleProfile(false)
                .withHeaderBackground(R.drawable.drawer_header_bg)
                .withHeaderBackgroundScaleType(ImageView.ScaleType.CENTER_INSIDE)
                .withSavedInstance(savedInstanceState)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile iProfile) {
                        // The identifier matches the profile created below. Returning true reports
                        // the click as handled to the library.
                        if (iProfile.getIdentifier() == 2131296292L) {
                        }
                        return true;
                    }
                })
                .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                    @Override
                    public boolean onProfileImageClick(View view, IProfile iProfile, boolean currentProfile) {
                        // Same identifier check as the selection-view listener. true reports the
                        // image click as handled.
                        if (iProfile.getIdentifier() == 2131296292L) {
                        }
                        return true;
                    }

                    @Override
                    public boolean onProfileImageLongClick(View view, IProfile profile, boolean currentProfile) {
                        // Returns false, so long clicks are not consumed here.
                        return false;
                    }
                });

        // The profile has an empty name and shows only the logo icon.
        profile = new ProfileDrawerItem().withIdentifier(2131296292L).withName("")
                .withIcon(R.drawable.drawer_logo);

        headerBuilder.addProfiles(profile);

        // The header must be built before the drawer, because DrawerBuilder takes the finished
        // AccountHeader.
        accountHeader = headerBuilder.build();

        // The initial selection comes from getDrawerSelection, which subclasses override. The
        // items use R.id values as identifiers, which the click listener passes to
        // onDrawerItemSelected.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withSelectedItem(getDrawerSelection())
                .withActionBarDrawerToggle(true)
                .withAccountHeader(accountHeader)
                // Feedback
                .addDrawerItems(new PrimaryDrawerItem()
                                .withName(R.string.drawer_feedback)
                                .withIdentifier(R.id.action_feedback)
                                .withIcon(R.drawable.ic_action_send),
                        new DividerDrawerItem(),
                        // Help
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_help)
                                .withIdentifier(R.id.action_help)
                                .withIcon(R.drawable.ic_action_help),
                        new DividerDrawerItem(),
                        // About
                        new PrimaryDrawerItem()
                                .withName(R.string.drawer_about)
                                .withIdentifier(R.id.action_about)
                                .withIcon(R.drawable.ic_action_about))
                .withOnDrawerItemClickListener(onItemClickListener)
                .withSavedInstance(savedInstanceState)
                .build();
    }

    /**
     * Hook for subclasses. It returns 0 in this class.
     */
    protected int getDrawerSelection() {
        return 0;
    }

    /**
     * This field is initialized during construction, before onCreate runs setupDrawer, so the
     * builder receives a non-null listener.
     */
    private Drawer.OnDrawerItemClickListener onItemClickListener = new Drawer.OnDrawerItemClickListener() {
        @Override
        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
            // The item's long id is cast to int; onDrawerItemSelected returns false for an id it
            // does not handle.
            return onDrawerItemSelected((int) drawerItem.getIdentifier());
        }
    };

    /**
     * Handles action_home, action_feedback and action_about. Any other id, including action_help,
     * returns false unless a subclass handles it.
     */
    protected boolean onDrawerItemSelected(int option) {
        switch (option) {
            case R.id.action_home:
                // makeRestartActivityTask clears the current task and starts MenuActivity as its
                // new root, so the back stack is discarded.
                Intent i = IntentCompat.makeRestartActivityTask(new ComponentName(this, MenuActivity.class));
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case R.id.action_feedback:
                // The feedback screen opens with an empty title extra.
                startActivity(new Intent(this, FeedbackActivity.class)
                        .putExtra("title", ""));
                break;
            case R.id.action_about:
                // The About page is rendered from the about.html asset, with a localized title.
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
