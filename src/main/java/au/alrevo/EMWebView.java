/*
 * Publishes the inherited web view under this package, adding no members of its own.
 */
package au.alrevo;

import au.alrevo.webview.EMWebViewDefault;

public class EMWebView extends EMWebViewDefault {
}
