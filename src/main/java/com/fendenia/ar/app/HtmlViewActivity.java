/*
 * Renders an HTML file from the app's assets, named by the "asset_html" extra, in a WebView. The
 * file is read as UTF-8 and passed through TextCleaner, Unicode normalization and the two
 * PersianText steps. It is then loaded with the asset folder as its base URL. webViewClient
 * intercepts app:, http(s) and tel: links.
 */
package com.fendenia.ar.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.TextCleaner;
import com.fendenia.util.PersianText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;

public class HtmlViewActivity extends ToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_html_view);
        setTitle("");

        final WebView html = (WebView) findViewById(R.id.html_view);
        html.setWebViewClient(webViewClient);

        try {
            StringBuilder buf = new StringBuilder();
            String assetHtml = getIntent().getStringExtra("asset_html");
            InputStream htmlStream = getAssets().open(assetHtml);
            BufferedReader in = new BufferedReader(new InputStreamReader(htmlStream, "UTF-8"));
            String line;
            // readLine drops line terminators and nothing is added between lines, so the markup is
            // joined into one line and text inside pre blocks loses its breaks.
            while ((line = in.readLine()) != null) {
                buf.append(line);
            }

            in.close();

            String data = TextCleaner.clean(buf.toString());
            // compose characters and then strip the remaining combining marks
            // After NFC composition, this removes every remaining nonspacing mark (Unicode
            // category Mn).
            data = Normalizer.normalize(data, Normalizer.Form.NFC).replaceAll("\\p{Mn}", "");
            data = PersianText.normalizeChars(data);
            data = PersianText.formatText(data);

            html.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);

        } catch (Exception e) {
            // Any failure, such as a missing asset, is only logged, and the WebView stays empty.
            e.printStackTrace();
        }
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true from this method stops the WebView from loading the URL itself.
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if (scheme.equalsIgnoreCase("app")) {
                if (uri.getHost().equalsIgnoreCase("feedback") ||
                        uri.getHost().equalsIgnoreCase("release_note")) {
                    return true;
                }

            } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                // Web links are never loaded inside this view.
                return true;
            } else if (scheme.equalsIgnoreCase("tel")) {
                // A tel: link opens the dialer with the number filled in, and the page is then
                // reloaded.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                view.reload();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };
}
