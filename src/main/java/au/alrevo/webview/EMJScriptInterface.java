package au.alrevo.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * Base of the objects that the web page calls through the WebView's JavaScript bridge.
 */
public class EMJScriptInterface {

    protected final Context context;
    protected final WebView webView;

    public EMJScriptInterface(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }
}
