/*
 * Each call to play compares what the WebView's shadow last recorded (the URL, the extra headers,
 * the loadDataWithBaseURL data and the evaluated script) with the Page kept for that view. Only a
 * new load gets fresh HTML, taken either from the data or from an HTTP fetch that offers each
 * redirect to the WebViewClient. play then runs every bridge call found in the page's script
 * blocks. describe and tap read the kept Page, so play must run after each load before they can
 * see it. Bridge calls, whether from play or tap, run on a new thread that is joined, so they
 * finish before the caller goes on.
 */
package com.caldaza.example;

import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONTokener;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's web engine, since a WebView under Robolectric fetches nothing and runs no
 * script: it fetches the page a WebView was given (with the headers given and the engine's
 * cookies), hands each redirect to the WebViewClient, runs the bridge calls of the page's own
 * script, taps the page's buttons (their onclick bridge call) and links, and tells what the SDK
 * runs in the page.
 */
public final class PagePlayer {

    /**
     * Only a bare <script> tag with no attributes matches. With DOTALL, the lazy group takes each
     * block's body across lines and stops at that block's own closing tag.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);
    /**
     * Matches name.mobAppSDKexecute("...", "...") where both arguments are double-quoted literals
     * that may hold backslash escapes. Group 1 is the interface name, and groups 2 and 3 are the
     * still-quoted literals that string() unquotes. Arguments given as variables or in single
     * quotes are not seen.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.mobAppSDKexecute\\(\\s*(\"(?:[^\"\\\\]|\\\\.)*\")\\s*,\\s*(\"(?:[^\"\\\\]|\\\\.)*\")\\s*\\)");
    /**
     * An element counts only when id is its first attribute. Group 3 holds the rest of the opening
     * tag (its onclick or href), and group 4 holds the inner text up to the matching closing tag.
     */
    private static final Pattern ELEMENT = Pattern.compile("<(button|a) id=\"(\\w+)\"([^>]*)>(.*?)</\\1>", Pattern.DOTALL);
    private static final Pattern HREF = Pattern.compile("href=\"([^\"]*)\"");
    /**
     * Without DOTALL, a title that spans lines is not found.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>");

    /**
     * Holds one Page per WebView; the weak keys let an entry go with its view.
     */
    private static final Map<WebView, Page> PAGES = new WeakHashMap<>();

    /**
     * The four Object fields keep exactly what the shadow returned, so play can recognise a
     * repeated load by reference. address and html are what describe and tap read, and they stay
     * empty until a load sets them.
     */
    private static final class Page {
        Object url;
        Object headers;
        Object data;
        Object script;
        String address = "";
        String html = "";
    }

    private PagePlayer() {
    }

    /** Loads what the WebView was given last, if that is new; true when it was. */
    public static boolean play(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        Page old = PAGES.get(view);
        Page page = new Page();
        page.url = shadow.getLastLoadedUrl();
        page.headers = shadow.getLastAdditionalHttpHeaders();
        page.data = shadow.getLastLoadDataWithBaseURL();
        page.script = shadow.getLastEvaluatedJavascript();
        // A change in the evaluated script is printed even when the load itself is unchanged, so
        // script run into the page shows in the output.
        if (old != null && old.script != page.script) {
            System.out.println("the page runs: " + page.script);
        }
        // Identity, not equals, decides here: a load counts as the same only when the shadow still
        // returns the very objects seen last time. In that case only the script is carried over,
        // so the next call does not print it again.
        if (old != null && old.url == page.url && old.headers == page.headers && old.data == page.data) {
            old.script = page.script;
            return false;
        }
        // The new Page replaces the old one before any fetch, so a failed fetch leaves an empty
        // page rather than the previous one.
        PAGES.put(view, page);
        // Data is used only when the data itself is new. When the data is unchanged but the URL or
        // headers changed, the URL is fetched instead. With no URL either, the page stays empty.
        if (page.data != null && (old == null || old.data != page.data)) {
            page.address = shadow.getLastLoadDataWithBaseURL().baseUrl;
            page.html = shadow.getLastLoadDataWithBaseURL().data;
        } else if (page.url != null) {
            page.address = (String) page.url;
            page.html = fetch(view, page.address, shadow.getLastAdditionalHttpHeaders());
        }
        // Every bridge call in every script block runs in document order, and each one ends before
        // the next starts because bridge joins its thread.
        Matcher script = SCRIPT.matcher(page.html);
        while (script.find()) {
            Matcher call = CALL.matcher(script.group(1));
            while (call.find()) {
                bridge(view, call.group(1), string(call.group(2)), string(call.group(3)));
            }
        }
        return true;
    }

    /** The page's text for the screen: its title and its buttons and links by id. */
    public static String describe(WebView view) {
        Page page = PAGES.get(view);
        if (page == null) {
            return "";
        }
        // For a page titled Pay with a button id buy reading Buy, the result is the address
        // followed by  "Pay" | buy: Buy. Inner text is copied raw, markup included.
        StringBuilder text = new StringBuilder(page.address);
        Matcher title = TITLE.matcher(page.html);
        if (title.find()) {
            text.append(" \"").append(title.group(1)).append('"');
        }
        Matcher element = ELEMENT.matcher(page.html);
        while (element.find()) {
            text.append(" | ").append(element.group(2)).append(": ").append(element.group(4));
        }
        return text.toString();
    }

    /** Taps the page's button or link with that id; false when the page has none. */
    public static boolean tap(WebView view, String id) {
        Page page = PAGES.get(view);
        // With no page, the matcher runs over an empty string, finds nothing, and the method
        // returns false.
        Matcher element = ELEMENT.matcher(page == null ? "" : page.html);
        while (element.find()) {
            // Only the first element carrying this id is used.
            if (!element.group(2).equals(id)) {
                continue;
            }
            Matcher call = CALL.matcher(element.group(3));
            Matcher href = HREF.matcher(element.group(3));
            // An onclick bridge call takes priority over an href on the same element.
            if (call.find()) {
                bridge(view, call.group(1), string(call.group(2)), string(call.group(3)));
            } else if (href.find()) {
                try {
                    // The href is resolved against the page address after &amp; is turned back
                    // into &, so a relative link becomes absolute. A data page whose base URL is
                    // null ends up in the catch instead.
                    String target = URI.create(page.address).resolve(href.group(1).replace("&amp;", "&")).toString();
                    WebViewClient client = shadowOf(view).getWebViewClient();
                    // As on the engine, the client may claim the navigation. Otherwise loadUrl
                    // records the target, and the next play fetches it.
                    if (client == null || !client.shouldOverrideUrlLoading(view, target)) {
                        view.loadUrl(target);
                    }
                } catch (Exception e) {
                    System.out.println("! link " + id + ": " + e);
                }
            }
            // Returns true once the id is found, even when the element had neither onclick nor
            // href or when the link failed.
            return true;
        }
        return false;
    }

    /** What the page's script does when it calls the bridge: the call comes on another thread. */
    public static void bridge(WebView view, String name, final String command, final String params) {
        // The name is the one the page script used, looked up among the interfaces added to this
        // view.
        final Object handler = shadowOf(view).getJavascriptInterface(name);
        if (handler == null) {
            System.out.println("! the page has no bridge " + name);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a public mobAppSDKexecute(String, String) reachable through getMethod
                    // is found. Without the JavascriptInterface annotation, it is skipped
                    // silently.
                    Method method = handler.getClass().getMethod("mobAppSDKexecute", String.class, String.class);
                    if (method.isAnnotationPresent(JavascriptInterface.class)) {
                        method.invoke(handler, command, params);
                    }
                } catch (Exception e) {
                    System.out.println("! bridge " + command + ": " + e);
                }
            }
        });
        thread.start();
        try {
            // Joining makes the call finish before bridge returns, so play and tap see its effects
            // in order.
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Unquotes a JSON-style string literal; for example "a\"b" becomes a"b. Anything JSONTokener
     * cannot read as a string comes back unchanged, quotes included.
     */
    private static String string(String literal) {
        try {
            return (String) new JSONTokener(literal).nextValue();
        } catch (Exception e) {
            return literal;
        }
    }

    /** The page at url, following redirects the WebViewClient lets through; "" when there is none. */
    private static String fetch(WebView view, String url, Map<String, String> headers) {
        try {
            // Makes at most five requests. A sixth redirect, or a URL that does not start with
            // http, leaves the loop and returns an empty page.
            for (int hop = 0; hop < 5 && url.startsWith("http"); hop++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand here so each one can be offered to the
                // WebViewClient.
                connection.setInstanceFollowRedirects(false);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // Cookies are read from and written to the CookieManager under each hop's own URL,
                // so a cookie set on a redirect goes with the next request.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                int code = connection.getResponseCode();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
                        for (String value : field.getValue()) {
                            CookieManager.getInstance().setCookie(url, value);
                        }
                    }
                }
                String location = connection.getHeaderField("Location");
                if (code / 100 == 3 && location != null) {
                    // Location is resolved against the current URL, so relative redirects work.
                    // The caller's extra headers are dropped for all later hops.
                    url = URI.create(url).resolve(location).toString();
                    headers = null;
                    WebViewClient client = shadowOf(view).getWebViewClient();
                    // When the client takes over the redirect, no page is loaded here.
                    if (client != null && client.shouldOverrideUrlLoading(view, url)) {
                        return "";
                    }
                    continue;
                }
                // Statuses of 400 and above still yield a body, read from the error stream; a null
                // stream gives an empty page.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    in.transferTo(out);
                }
                // The body is always decoded as UTF-8, whatever charset the response names.
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            System.out.println("! page " + url + ": " + e);
        }
        return "";
    }
}
