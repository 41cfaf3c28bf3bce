/*
 * Activity that hosts fragments in R.id.fragment_container and keeps track of the one currently
 * shown. The tracked fragment is updated both when a fragment attaches and when the back stack
 * changes, and each update calls the onFragmentChanged hook for subclasses. Back presses first pop
 * the current fragment's own child back stack and only then fall back to the activity.
 */
package com.fendenia.ar.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fendenia.ar.darsyar6.R;

public class FragmentHostActivity extends ToolbarActivity {
    private FragmentManager fragmentManager;
    private Fragment currentFragment;

    /**
     * A pop attaches no new fragment, so the container is looked up again to learn what is now on
     * screen.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                currentFragment = fm.findFragmentById(R.id.fragment_container);
                onFragmentChanged(currentFragment);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragmentManager != null) {
            // Paired with the registration in onCreate so the manager stops calling back into a
            // destroyed activity.
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs for any fragment attached to this activity, not only the one placed in the
        // container.
        currentFragment = fragment;
        onFragmentChanged(currentFragment);
    }


    @Override
    public void onBackPressed() {
        // Nested navigation inside the current fragment is unwound one entry per press before the
        // activity itself handles back.
        if (currentFragment != null && currentFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            currentFragment.getChildFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Empty hook; both the attach path and the back stack path call it with the newly tracked
     * fragment.
     */
    public void onFragmentChanged(Fragment fragment) {

    }


    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
