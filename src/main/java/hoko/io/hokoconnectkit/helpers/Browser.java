/*
 * Shows a web page in its own activity. openPage packs the URL, the title and the style's enum
 * name into intent extras and starts this screen. onCreate reads the extras back to pick the
 * theme, set the title and load the URL in a full-screen WebView.
 */
package hoko.io.hokoconnectkit.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's web page screen: a WebView that loads the page, with its title in the action bar.
 */
public class Browser extends Activity {

    private static final String EXTRA_URL = "hoko_url";
    private static final String EXTRA_TITLE = "hoko_title";
    private static final String EXTRA_STYLE = "hoko_style";

    public static void openPage(String url, String title, ConnectStyle style, Activity activity) {
        Intent intent = new Intent(activity, Browser.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        // A null style is sent as DEFAULT, and the enum travels as its name string.
        intent.putExtra(EXTRA_STYLE, (style != null ? style : ConnectStyle.DEFAULT).name());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Only the DARK name gives the dark theme; any other value, or a missing extra, gives the
        // light theme with a dark action bar.
        boolean dark = ConnectStyle.DARK.name().equals(intent.getStringExtra(EXTRA_STYLE));
        // setTheme has to run before super.onCreate for the window and action bar to use it.
        setTheme(dark ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light_DarkActionBar);
        super.onCreate(savedInstanceState);

        setTitle(intent.getStringExtra(EXTRA_TITLE));

        WebView webView = new WebView(this);
        // With a plain WebViewClient, links clicked in the page load in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(intent.getStringExtra(EXTRA_URL));
    }
}
