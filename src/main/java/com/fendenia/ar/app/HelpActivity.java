/*
 * Shows a three-page help slider of raw images, with a text line below it that changes to the
 * matching tooltip as pages are selected. The two arrays are parallel: index i of tooltipTextIds
 * describes the image at index i of pageRawIds.
 */
package com.fendenia.ar.app;

import android.os.Bundle;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;

public class HelpActivity extends BaseActivity {
    private SliderLayout slider;
    private TextView descriptionText;

    /**
     * The order here sets the slide order, and pageRawIds needs at least as many entries because
     * the loop in onCreate is bounded by this array's length.
     */
    private int[] tooltipTextIds = new int[]{
            R.string.tooltip_main_page,
            R.string.tooltip_camera_capture,
            R.string.tooltip_play_ar
    };

    private int[] pageRawIds = new int[]{
            R.raw.page01,
            R.raw.page02,
            R.raw.page03
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        slider = (SliderLayout) this.findViewById(R.id.slider);
        slider.setCustomIndicator((PagerIndicator) this.findViewById(R.id.slider_indicator));
        slider.addOnPageChangeListener(pageChangeListener);
        descriptionText = (TextView) findViewById(R.id.txt_description);
        // The description uses the app's default font, set once here, before any tooltip text is
        // shown.
        ViewUtils.applyDefaultFont(descriptionText);

        for (int i = 0; i < tooltipTextIds.length; i++) {
            com.daimajia.slider.library.SliderTypes.DefaultSliderView slide = new com.daimajia.slider.library.SliderTypes.DefaultSliderView(this);
            // CenterInside scales each page image down to fit the slider without cropping.
            slide.image(pageRawIds[i]).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.CenterInside);
            slide.bundle(new Bundle());
            // Each slide carries its own index under "pos" in a fresh bundle.
            slide.getBundle().putInt("pos", i);
            slider.addSlider(slide);
        }
    }

    private com.daimajia.slider.library.Tricks.ViewPagerEx.OnPageChangeListener pageChangeListener = new com.daimajia.slider.library.Tricks.ViewPagerEx.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            descriptionText.setText(tooltipTextIds[position]);
        }
    };
}
