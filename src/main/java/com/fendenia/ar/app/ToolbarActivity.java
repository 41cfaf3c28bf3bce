/*
 * Base activity that puts every screen under a toolbar: it inflates its own toolbar layout and
 * redirects setContentView into the content_root frame, so subclass layouts appear below the
 * toolbar. The title comes from a "title" intent extra when present, otherwise the activity's own
 * title. A non-blank title is shown in a custom text view with the logo hidden, while a blank one
 * shows the logo instead.
 */
package com.fendenia.ar.app;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.ar.darsyar6.R;

import org.apache.commons.lang3.StringUtils;

public class ToolbarActivity extends BaseActivity {

    private FrameLayout contentRoot;
    private Toolbar toolbar;
    private View toolbarShadow;
    private ImageView logoView;
    private View loadingHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls the superclass directly because the overridden setContentView needs contentRoot,
        // which is only looked up after this layout exists.
        super.setContentView(R.layout.activity_toolbar);
        CharSequence title = getTitle();
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        }

        contentRoot = (FrameLayout) findViewById(R.id.content_root);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarShadow = findViewById(R.id.toolbar_shadow);
        logoView = (ImageView) findViewById(R.id.app_logo);
        // Tints the logo to match the toolbar's text color.
        logoView.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_text_color));

        setSupportActionBar(toolbar);
        loadingHeader = findViewById(R.id.loading_header);
        // Must come after the toolbar is found, since the overridden setTitle shows the title in
        // the toolbar's text view.
        setTitle(title);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void setTitle(int id) {
        setTitle(getString(id));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Before onCreate has assigned the toolbar, titles go to the platform title instead.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            if (StringUtils.isNotBlank(title)) {
                // Clears the action bar's own title so only the custom text view shows the title.
                super.setTitle("");
                findViewById(R.id.app_logo).setVisibility(View.GONE);
                TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_toolbar_title);
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(title);
            } else {
                findViewById(R.id.app_logo).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_toolbar_title).setVisibility(View.GONE);
            }
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public void setContentView(int id) {
        // Each call replaces any earlier content rather than adding to it.
        contentRoot.removeAllViews();
        getLayoutInflater().inflate(id, contentRoot, true);
    }

    @Override
    public void setContentView(View view) {
        contentRoot.removeAllViews();
        contentRoot.addView(view);
    }

    public void setToolbarShadowVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden shadow takes up no space.
        toolbarShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
