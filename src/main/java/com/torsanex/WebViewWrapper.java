/*
 * Shows a web page inside a floating PopupWindow over an activity, resizing and moving that window
 * with queued animations in response to messages the page sends through a JavaScript bridge. The
 * constructor builds the views on the UI thread and opens the popup as a thin bar. Later "loaded",
 * "resize", "loading" and "complete" messages from the page call animate(). The "complete" message
 * collapses the window, tears it down and hands the page's arguments to the caller's callback.
 * Animations run one at a time: animate() queues each request and starts runAnimations() only when
 * animationTimer is null, and each finished step runs its callback and then starts the next.
 * Static helpers read, clear and sync cookies through CookieManager and CookieSyncManager.
 */
package com.torsanex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

class WebViewWrapper{

    public enum EventType{
        PageLoaded,
        MessageFromPage
    }
    public interface IWebViewCallback{
        public void onEvent(EventType event, String msg);
    }

    /**
     * Spinner centered in content; shown until the page reports "loaded".
     */
    private ProgressBar loadingIndicator = null;
    /**
     * FrameLayout that is the popup's content view; cleanup() sets it to null, so a second
     * cleanup() only syncs cookies.
     */
    private ViewGroup layout = null;
    private PopupWindow popup = null;
    private WebView webView = null;
    /**
     * Capability flags built in the constructor, such as "c.e.t", substituted into URLs by
     * navigate().
     */
    private String supportsString = "";
    public WebView getWebView(){
        return webView;
    }

    private Activity activity = null;

    /**
     * Set by the page's "loaded" message and cleared by "loading"; read when the opening animation
     * ends to decide whether to open far enough to show the spinner.
     */
    private boolean webViewLoaded = false;
    protected RelativeLayout content;

    /**
     * All views are created inside a runnable posted to the UI thread, so webView, popup and
     * layout stay null until it runs. onCompleteCallback receives the decoded arguments of the
     * page's "complete" message.
     */
    public WebViewWrapper(final Activity activity, final Callback<Map<String, String>> onCompleteCallback){

        this.activity = activity;

        initCookieManager(activity);

        //
        // What can we do?
        //
        PackageManager pm = activity.getPackageManager();
        // Starts with "c" and appends one flag per intent type some installed activity can handle,
        // e.g. both present gives "c.e.t".
        StringBuilder supports = new StringBuilder("c");
        // The sample address and texts only serve to build an intent for resolution; a non-empty
        // result list means at least one app can take an e-mail intent.
        if (pm.queryIntentActivities(JavascriptBridge.getEmailIntent("test@games.example", "test email subject", "test e-mail body"), 0).size() > 0){
            supports.append(".e");
        }
        if (pm.queryIntentActivities(JavascriptBridge.getTextIntent(null, "test text body"), 0).size() > 0){
            supports.append(".t");
        }

        // Kept so navigate() can replace its placeholder token with it.
        supportsString = supports.toString();

        //
        // Init ui on ui thread
        //
        activity.runOnUiThread(new Runnable(){
            @SuppressLint("SetJavaScriptEnabled")
            public void run(){

                // Loading indicator
                loadingIndicator = new ProgressBar(activity);
                // MULTIPLY tints the spinner with the same blue used for the layout background
                // below.
                loadingIndicator.getIndeterminateDrawable().setColorFilter(0xff1491d2, PorterDuff.Mode.MULTIPLY);
                loadingIndicator.setIndeterminate(true);

                // Webview
                webView = new WebView(activity);
                webView.getSettings().setUserAgentString("AndroidWebView");
                // Passing true also clears cached files on disk, so every page load comes from the
                // network.
                webView.clearCache(true); // Don't load from cache
                webView.setFocusable(true); // Enable focus

                // Back button support (Back navigates back in the webview history)
                webView.setOnKeyListener(new View.OnKeyListener(){
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only key-down acts, so one back press steps back once; key-up and other
                        // keys fall through.
                        if(event.getAction() == KeyEvent.ACTION_DOWN){
                            WebView webView = (WebView) v;

                            switch(keyCode){
                                case KeyEvent.KEYCODE_BACK:
                                    // With no history the method returns false, leaving the back
                                    // key to other handlers.
                                    if(webView.canGoBack()){
                                        webView.goBack();
                                        return true;
                                    }
                                    break;
                            }
                        }
                        return false;
                    }
                });

                // Add interface to communicate between webview and native
                webView.addJavascriptInterface(new JavascriptBridge(new IMessageCallback(){
                    // Receives a map with a "type" and an encoded "arguments" string; the switch
                    // on type below is how the page drives the popup.
                    @Override
                    public void onMessage(Map<String, String> dict) {

                        // Decoded once up front so each branch can read fields such as width,
                        // height and devicePixelRatio, and "complete" can pass the whole map on.
                        final Map<String, String> inner = StringForm.decodeStringDictionary(dict.get("arguments"));
                        final String type = dict.get("type");

                        Log.i("type", type);

                        // Page has loaded
                        if(type.equals("loaded")){

                            // Set before the UI work is posted so the opening animation's
                            // completion check sees the page as loaded.
                            webViewLoaded = true;

                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run(){

                                    //
                                    // Calculate where in center we should end
                                    // (Assure we dont make it too big, but fit on screen)
                                    //
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    float ratio = Float.parseFloat(inner.get("devicePixelRatio"));
                                    // The page reports CSS pixels; the screen width minus a
                                    // 5-point margin on each side is converted to CSS pixels to
                                    // cap it. Example: widthPixels 1080, xdpi 420, ratio 2.625
                                    // gives (1080 - 58.33) / 2.625 = 389, so a reported width of
                                    // 600 becomes 389 and the popup gets 389 * 2.625 = 1021 px.
                                    int w = Math.min(Integer.parseInt(inner.get("width")), (int)((metrics.widthPixels - 2 * 5f*metrics.xdpi / 72f) / ratio));
                                    int h = Math.min(Integer.parseInt(inner.get("height")), (int)((metrics.heightPixels - 2 * 5f*metrics.ydpi / 72f) / ratio));

                                    Log.i("webview", "w: " + w + "    h: " + h + "    ratio: " + ratio);

                                    // The spinner is hidden before the resize so it is not drawn
                                    // while the window grows.
                                    loadingIndicator.setVisibility(ProgressBar.INVISIBLE);

                                    // Animate window
                                    animate(Anchor.Center, (int)(w * ratio), (int)(h * ratio), 0, new AnimationCallback(){
                                        // Runs on a timer thread once the resize has finished, so
                                        // visibility is posted back to the UI thread; the page
                                        // stays hidden during the animation. The null check covers
                                        // a cleanup() that already cleared webView.
                                        @Override
                                        public void onComplete(){
                                            if(webView != null){
                                                activity.runOnUiThread(new Runnable(){
                                                    @Override
                                                    public void run(){
                                                        webView.setVisibility(View.VISIBLE);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });

                        // Page asks to be resized to fit its content
                        }
                        else if(type.equals("resize")){
                            // Converts the requested CSS size to physical pixels with no cap to
                            // the screen, unlike "loaded"; duration 0 makes it an immediate jump
                            // with no callback.
                            animate(Anchor.Center, (int)(Integer.parseInt(inner.get("width")) * Float.parseFloat(inner.get("devicePixelRatio"))), (int)(Integer.parseInt(inner.get("height")) * Float.parseFloat(inner.get("devicePixelRatio"))), 0, null);

                        // Page has started to load
                        }
                        else if(type.equals("loading")){
                            webViewLoaded = false;

                        // Flow is done
                        }
                        else if(type.equals("complete")){
                            // Width -1 keeps the current width and height 0 leaves only the two
                            // bars, pinned to the top. cleanup() only posts its work to the UI
                            // thread, so onSuccess may run before teardown has finished.
                            animate(Anchor.Top, -1, 0, 0, new AnimationCallback(){
                                @Override
                                public void onComplete() {
                                    cleanup();
                                    onCompleteCallback.onSuccess(inner);
                                }
                            });
                        }
                    }
                }, activity), "__UWebViewAndroidJavascriptBridge__");

                // Set webview view style
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setSupportZoom(false);
                // JavaScript must be on for the page to reach the bridge registered above.
                webView.getSettings().setJavaScriptEnabled(true);

                // Setting any WebViewClient keeps link navigation inside this WebView instead of
                // handing it to a browser app.
                webView.setWebViewClient(new WebViewClient(){
                    public void onPageFinished(WebView view, String url) {
                    }
                });

                // Stays hidden until the "loaded" resize completes.
                webView.setVisibility(View.INVISIBLE);

                // Create view and add webview to it
                layout = new FrameLayout(activity);
                // The blue shows only through the top and bottom margins of content, drawing the
                // two bars.
                layout.setBackgroundColor(Color.rgb(0x14, 0x91, 0xd2));

                content = new RelativeLayout(activity);
                content.setBackgroundColor(Color.WHITE);

                RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                content.addView(webView, webViewParams);

                RelativeLayout.LayoutParams loadingParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                loadingParms.addRule(RelativeLayout.CENTER_IN_PARENT);
                content.addView(loadingIndicator, loadingParms);

                FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                int BarHeight = 2;
                // These 2 px margins are why runAnimations() adds BarHeight*2 to every target
                // height.
                contentParams.setMargins(0, BarHeight, 0, BarHeight); // Bar
                layout.addView(content, contentParams);

                // Create window to show floating popup
                final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                // xdpi/72 is pixels per point, so this is the screen width minus 5 points on each
                // side.
                final int w = (int)(displayMetrics.widthPixels - 2 * 5f*displayMetrics.xdpi / 72f);
                // An initial height of BarHeight*2 = 4 px shows only the two blue bars.
                popup = new PopupWindow(layout, w, BarHeight*2);
                popup.setFocusable(true);
                // Centered horizontally at the very top of the activity window.
                popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, (displayMetrics.widthPixels - w) / 2, 0);

                // Animate a little bit
                animate(Anchor.Center, w, 0, 250, new AnimationCallback(){
                    // After the 250 ms slide to the vertical center with zero content height, an
                    // unloaded page opens to 50 points tall so the spinner shows.
                    @Override
                    public void onComplete(){
                        // If the page has not loaded yet, open up a bit to show the progress indicator
                        if(webViewLoaded == false){
                            animate(Anchor.Center, w, (int)(50f * displayMetrics.ydpi / 72f), 0, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces every occurrence of the placeholder token with supportsString, e.g.
     * "...?f=torsanex.extension.supports" becomes "...?f=c.e". The load runs on the UI thread and
     * needs webView to exist, so it must come after the constructor's runnable and before
     * cleanup().
     */
    public void navigate(final String url){
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                webView.loadUrl(url.replace("torsanex.extension.supports", supportsString));
            }
        });
    }

    /**
     * Top puts the popup's top edge just below the bar offset; Center centers it vertically on the
     * screen.
     */
    enum Anchor{Top, Center}
    /**
     * Non-null while an animation sequence is running; animate() starts runAnimations() only when
     * it is null, and runAnimations() nulls it when the queue is empty.
     */
    private Timer animationTimer = null;
    /**
     * One queued request. A negative Width or Height keeps the current value, and Height is the
     * content height without the bars.
     */
    class AnimationState{
        public Anchor Anchor;
        public int Width;
        public int Height;
        public int Duration;
        public AnimationCallback AnimationCallback;
    }

    interface AnimationCallback{
        void onComplete();
    }
    /**
     * Always accessed inside synchronized(animationQueue), which also guards the check and reset
     * of animationTimer.
     */
    private Queue<AnimationState> animationQueue = new LinkedList<AnimationState>();

    /**
     * Takes the next request, computes the target bounds, applies them instantly or by stepping,
     * and then, on a timer thread, runs the callback and calls itself again for the next request.
     */
    private void runAnimations(){

        // Grab first animation
        AnimationState state;

        synchronized(animationQueue){
            state = animationQueue.poll();

            // No more animations
            if(state == null || popup == null){
                animationTimer = null;
                return;
            }
        }

        final int width = state.Width;
        final int height = state.Height;
        final Anchor anchor = state.Anchor;
        final int duration = state.Duration;
        final AnimationCallback animationCallback = state.AnimationCallback;

        // Get current dimensions of popupwindow
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)popup.getContentView().getRootView().getLayoutParams();
        final int startX = params.x;
        final int startY = params.y;
        final int startWidth = popup.getWidth();
        final int startHeight = popup.getHeight();

        // Where to end up?
        int BarHeight = 2;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // Example: width -1, height 0, Top anchor, start width 1021, xdpi 420 gives targetWidth
        // 1021, targetHeight 4, targetX (1080 - 1021) / 2 = 29 and targetY 2 * 420 / 72 = 11.
        final int targetWidth = (width < 0 ? startWidth : width);
        final int targetHeight = BarHeight*2 + (height < 0 ? startHeight : height);
        final int targetX = (metrics.widthPixels - targetWidth) / 2;
        final int targetY = (int)(BarHeight * metrics.xdpi / 72f + (anchor == Anchor.Center ? (metrics.heightPixels - targetHeight) / 2f : 0f));

        // Run immediately?
        if(duration == 0){

            // Assigned before posting so animationTimer stays non-null during the jump and
            // animate() does not start a second chain.
            animationTimer = new Timer();

            // Do the animation on the UI thread
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run(){

                    popup.update(targetX, targetY, targetWidth, targetHeight);

                    // Run before next transition (Don't allow animation on top of animation)
                    animationTimer.schedule(new TimerTask(){
                        @Override
                        public void run(){
                            // Ends this timer's thread; the next runAnimations() call creates its
                            // own timer.
                            animationTimer.cancel();
                            if(animationCallback != null){
                                animationCallback.onComplete();
                            }
                            runAnimations();
                        }
                    }, 500);
                }
            });

        // Create timer and run animation
        }else{

            // Create timer and run the smooth steps until done
            final long animationStart = new Date().getTime();
            final long animationDuration = duration;

            // Keep running every 10 ms until the animation has ended
            animationTimer = new Timer();
            // Fixed-delay ticks every 10 ms, each posting one popup update to the UI thread.
            animationTimer.schedule(new TimerTask(){
                @Override
                public void run(){

                    // Is animation at end?
                    final float timeElapsed = new Date().getTime() - animationStart;
                    final boolean animationEnded = timeElapsed >= animationDuration;
                    // Fraction of the duration elapsed, e.g. 125 ms of 250 gives 0.5; the zero
                    // guard only protects the division.
                    final float dt = timeElapsed / (animationDuration == 0 ? 1 : animationDuration);

                    final int x = animationEnded ? targetX : interpolate(startX, targetX, dt);
                    final int y = animationEnded ? targetY : interpolate(startY, targetY, dt);
                    final int width = animationEnded ? targetWidth : interpolate(startWidth, targetWidth, dt);
                    // Height is not interpolated: it keeps the start height until the last tick
                    // jumps it to the target.
                    final int height = animationEnded ? targetHeight : startHeight;

                    // Do the animation on the UI thread
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            popup.update(x, y, width, height, true);

                            // Make sure window has focus
                            if(activity.hasWindowFocus() == false){
                                activity.onWindowFocusChanged(true);
                            }
                        }
                    });

                    // The last tick stops this task and its timer, then a fresh timer waits 10 ms
                    // before the callback and the next request. The new timer keeps animationTimer
                    // non-null in the meantime.
                    if(animationEnded){
                        cancel();
                        animationTimer.cancel();
                        animationTimer = new Timer();
                        animationTimer.schedule(new TimerTask(){
                            @Override
                            public void run(){
                                animationTimer.cancel();
                                if(animationCallback != null){
                                    animationCallback.onComplete();
                                }
                                runAnimations();
                            }
                        }, 10);
                    }
                }

                // Linear interpolate between start and target
                private int interpolate(int x, int y, float t){
                    // Rounded linear blend, e.g. x=100, y=300, t=0.25 gives 150.
                    return Math.round((float)x + ((float)y - (float)x) * t);
                }
            }, 0, 10);
        }
    }

    /**
     * Can be called from any thread. Callbacks run on a timer thread after the step ends, never
     * directly on the UI thread.
     */
    public void animate(final Anchor anchor, final int width, final int height, final int duration, final AnimationCallback animationCallback){

        // Add animation to queue
        AnimationState state = new AnimationState(){{
            Anchor = anchor;
            Width = width;
            Height = height;
            Duration = duration;
            AnimationCallback = animationCallback;
        }};

        synchronized(animationQueue){
            animationQueue.add(state);

            // Currently running?
            if(animationTimer == null){
                runAnimations();
            }
        }
    }

    /**
     * Saves cookies, detaches and destroys the WebView, dismisses the popup and nulls the fields.
     * A null popup also makes any queued animation end the chain.
     */
    public void cleanup(){
        // Always run cleanup on UI thread
        activity.runOnUiThread(new Runnable(){
            public void run(){
                syncCookies(); // Save cookies
                if(layout != null){
                    content.removeView(webView);
                    content.removeView(loadingIndicator);
                    webView.destroy();
                    layout = null;
                    webView = null;
                    if(popup != null){
                        popup.dismiss();
                        popup = null;
                    }
                }
            }
        });
    }

    public static String getCookies(final String url){
        return StringForm.encodeStringDictionary(WebViewWrapper.getCookiesAsMap(url));
    }

    /**
     * Splits the cookie header on ';' and each pair at its first '=', e.g. "a=1; t=x=y" gives {a:
     * "1", t: "x=y"}. Keys are trimmed but values are kept as-is, pairs with no '=' are skipped
     * and a repeated name keeps its last value. A null cookie string gives an empty map.
     */
    public static Map<String, String> getCookiesAsMap(final String url){
        final String cookieString = CookieManager.getInstance().getCookie(url);

        HashMap<String, String> cookies = new HashMap<String, String>();

        try{
            if(cookieString != null){
                final String[] cookiePairs = Pattern.compile(";").split(cookieString);

                for (String cookiePair : cookiePairs){
                    int index = cookiePair.indexOf('=');
                    if (index >= 0){
                        String key = cookiePair.substring(0, index).trim();
                        String value = cookiePair.substring(index + 1, cookiePair.length());
                        cookies.put(key, value);
                    }
                }
            }
        }catch (Exception e){
            // On a parse error the pairs read so far are still returned.
            Log.e(WebViewWrapper.class.getName(), "Unable to parse cookie string", e);
        }
        return cookies;
    }

    /**
     * CookieSyncManager.getInstance() throws IllegalStateException until createInstance() has run,
     * so this must precede syncCookies(); the constructor calls it first.
     */
    public static void initCookieManager(Activity context){

        // Create cookie sync manager so it can be used later
        CookieSyncManager.createInstance(context);
    }

    public static void removeAllCookies(){
        CookieManager.getInstance().removeAllCookie();
        // Sync flushes the removal to persistent storage.
        syncCookies();
    }

    public static void syncCookies(){
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Recomputes the popup width for the current orientation and shows the popup again 5 points
     * from the left edge, keeping its height. It needs popup and webView to be non-null, so it
     * only works before cleanup().
     */
    public void onCreate(final Activity activity){
        // Adjust the size of popup based on the orientation
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        popup.setWidth((int)(metrics.widthPixels - 2 * 5f*metrics.xdpi / 72f));
        final int visibility = webView.getVisibility();
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // The WebView is hidden while the popup is re-shown and then given back its
                // earlier visibility.
                webView.setVisibility(View.INVISIBLE);
                popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, (int)(5f*metrics.xdpi / 72f), 0);
                webView.setVisibility(visibility);
            }
        });
    }
    /**
     * Only dismisses the popup; fields are left set and the WebView is not destroyed, which
     * cleanup() does.
     */
    public void onDestroy(Activity activity){
        if(popup != null){
            popup.dismiss();
        }
    }
}
