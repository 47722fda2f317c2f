/*
 * Builds an embeddable browser panel: an address bar, a start page that lists saved favorites, and
 * a WebView that only appears once a page is loaded. Typed text flows from the address field
 * through goTo, which sets up the WebView on first use and then either loads the text or returns
 * to the start page. Favorites live in a database table reached through the db helper and are
 * mirrored in favoritesArray, which feeds the list adapter. setActionModeCompat must be called
 * before goHome, updateBrowserFavourites or a link long-press can work, because the adapter and
 * both contextual menus depend on it. Hosts follow loading through Events and typed navigation
 * through OnUrlChangedListener.
 */
package com.zalvotec.components.bebrowser;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.components.CheckableListItem;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Runnable2;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.components.R;
import com.zalvotec.debug.D;

import java.util.ArrayList;

/**
 * A LinearLayout subclass whose own children come from the inflated bebrowser layout; the
 * layout-params overrides below keep any added children on LinearLayout.LayoutParams.
 */
public class BeBrowser extends LinearLayout {
    /**
     * Tag given to the ListActionModeListener that runs multi-select on the favorites list.
     */
    public static final String ACTION_MODE_FAVORITES = "browser favorites";
    /**
     * onPageStarted treats this URL as the start page: it is not written into the address bar, and
     * reaching it while the start page is hidden calls goHome.
     */
    static final String BLANK_PAGE_URL = "about:blank";
    /**
     * Optional host callbacks for page progress; every call site checks it for null first.
     */
    Events event;
    /* class member variables */
    protected ActionModeCompat actionModeCompat;
    /**
     * In-memory copy of the favorites table. updateBrowserFavourites rebuilds it in id order, the
     * favorite button appends to it directly, and both getFavWithUrl and the adapter read it.
     */
    protected ArrayList<Favorite> favoritesArray = new ArrayList<>();
    /**
     * Stays null until setActionModeCompat creates it, so updateBrowserFavourites cannot run
     * before that call.
     */
    private BaseAdapter favoritesAdapter;
    private ListView favoritesListView;

    /**
     * Built once in init_browser and reused for every long-press on page content.
     */
    ActionModeListener urlsActionModeState;
    /**
     * Set by the long-click listener right before the action mode starts, then read when that mode
     * builds its menu.
     */
    WebView.HitTestResult hitTestResult;
    /**
     * Opened on the app-private "icons" directory during init.
     */
    public WebIconDatabase wid;
    /* internal variables */
    BeBrowser_SQLoh db = null;
    /**
     * Cursor field shared by ShowEditDialog and updateBrowserFavourites; each closes it after
     * reading.
     */
    Cursor row = null;
    /* layout variables */
    private RelativeLayout browser_toolbar;
    private WebView browserWebView;
    /**
     * Stays false until the first goTo, which runs init_browser once to configure the WebView.
     */
    protected boolean browser_initialised = false;
    private View browser_startpage;
    private EditText browser_address;
    private View favoriteOffView;
    private View favoriteOnView;
    private ImageView browser_favicon;
    /**
     * Cast to Activity for context menus and image saving, so those features require an Activity
     * context.
     */
    private Context context;
    /**
     * Only loadUrl notifies this listener; links the user follows inside the page do not.
     */
    private OnUrlChangedListener urlChangedListener;

    /**
     * The code-only constructor forces vertical orientation, while the XML constructor leaves
     * orientation to the layout attributes.
     */
    public BeBrowser(Context context) {
        super(context);
        setOrientation(VERTICAL);
        init(context);
    }

    public BeBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Passes the raw address text to goTo, which decides whether to load it or go home, then hides
     * the soft keyboard.
     */
    private void gotoAddress() {
        goTo(browser_address.getText().toString());
        hideKeyboard();
    }

    /**
     * Uses the address field's window token, so it only has an effect while that field is attached
     * to a window.
     */
    private void hideKeyboard() {
        D.i("");
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow((browser_address.getWindowToken()), 0);
    }

    /**
     * Creates the database helper, inflates the layout into this view, and then, outside the
     * layout editor, gathers view references and attaches the toolbar listeners. In edit mode
     * nothing after inflation runs, so every view field stays null.
     */
    private void init(Context context) {
        this.context = context;

        try {
            db = new BeBrowser_SQLoh(context);
        } catch (Throwable t) {
            handle_process_error(t);
        }

        View.inflate(context, R.layout.bebrowser, this);
        if (!isInEditMode()) {
            // get objects references from layout views
            wid = WebIconDatabase.getInstance();
            String pathToIconsDatabase = context.getDir("icons", Context.MODE_PRIVATE).getPath();
            wid.open(pathToIconsDatabase);
            browser_toolbar = findViewById(R.id.browser_toolbar);
            browserWebView = findViewById(R.id.browser_web);
            browser_address = findViewById(R.id.browser_address);
            browser_favicon = findViewById(R.id.browser_favicon);
            browser_startpage = findViewById(R.id.browser_startpage);
            favoriteOffView = findViewById(R.id.browser_favorite);
            favoriteOnView = findViewById(R.id.browser_favorite_on);
            favoritesListView = findViewById(R.id.favoritesListView);

            // match background with theme
            browserWebView.setBackgroundColor(ATR.getColor(getContext(), android.R.attr.colorBackground));

            // set listeners
            browser_address.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down half of Enter triggers navigation. Returning false leaves
                    // the event unconsumed for other handlers.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                        gotoAddress();
                    return false;
                }
            });
            // The IME "done" action also navigates, and it is consumed so the keyboard does not
            // act on it again.
            browser_address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        gotoAddress();
                        return true;
                    }
                    return false;
                }
            });
            // On the start page the button only shows a toast; anywhere else it resets the browser
            // through goHome.
            findViewById(R.id.browser_home).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (!isHome())
                        goHome();
                    else
                        msg("You are already on the homepage");
                }
            });
            // Favourite
            findViewById(R.id.browser_favorite).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String url = browser_address.getText().toString();
                    if (url.length() > 0 && !url.endsWith("://")) {
                        // The page title becomes the favorite's name: empty or null gives "New
                        // link", and a longer title is cut by shrink to 50 characters.
                        String title = browserWebView.getTitle();
                        D.w("title=" + title);
                        if (title == null || title.length() <= 0)
                            title = "New link";
                        else
                            title = shrink(title, 50);
                        ContentValues row = new ContentValues();
                        row.put("name", title);
                        row.put("url", url);
                        // The id returned by insert is cast to int and kept with the new Favorite,
                        // so later edits and deletes can target that exact row.
                        long id = db.insert("favorites", row);
                        D.w("inserted id=" + id);
                        // Appends to the in-memory list without reloading from the database, then
                        // switches the star to its filled state.
                        favoritesArray.add(new Favorite((int) id, title, url));
                        favoriteOffView.setVisibility(GONE);
                        favoriteOnView.setVisibility(VISIBLE);
                    } else
                        msg("Invalid link. No favorite added");
                }
            });
            // Unfavorite
            findViewById(R.id.browser_favorite_on).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String url = browser_address.getText().toString();
                    // Matches only a favorite whose URL equals the address text exactly; if none
                    // matches, the click does nothing.
                    Favorite f = getFavWithUrl(url);
                    if (f != null) {
                        // Deletes the row by id, then drops the same object from favoritesArray so
                        // both stay in step.
                        db.delete("favorites", "id=" + f.id);
                        favoritesArray.remove(f);
                        favoriteOffView.setVisibility(VISIBLE);
                        favoriteOnView.setVisibility(GONE);
                        msg("Favorite removed");
                    }
                }
            });
        }
    }

    /**
     * "Home" means only that the start page is visible; WebView history plays no part.
     */
    private boolean isHome() {
        boolean isHome = browser_startpage.getVisibility() == View.VISIBLE;
        D.w("isHome=" + isHome);
        return isHome;
    }

    private void msg(int resId) {
        msg(getResources().getString(resId));
    }

    /**
     * Shows the text as a long toast; a failure while showing it is swallowed.
     */
    private void msg(String msg) {
        D.e("(" + msg + ")");
        try {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable throwable) {
            // just ignore
        }
    }

    /**
     * Throws ClassCastException unless the context is an Activity.
     */
    private void registerForContextMenu(final View view) {
        ((Activity) context).registerForContextMenu(view);
    }

    /**
     * Returns strings of max characters or fewer unchanged; longer ones keep max-2 characters plus
     * "...". For example, a 60-character title with max 50 becomes 48 characters plus "...", 51
     * characters in total.
     */
    public static String shrink(String s, int max) {
        if (s.length() > max)
            s = s.substring(0, max - 2) + "...";
        return s;
    }

    /**
     * Reads the favorite's current name and url from its database row, shows them in editable
     * fields, and on Save writes them back to that row and calls goHome so the list reloads. The
     * query expects exactly one row for f.id, because it reads columns 0 and 1 right after
     * moveToFirst.
     */
    public void ShowEditDialog(Favorite f) {
        // open a dialog box to modify the link

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);

        alert.setTitle("Edit favorite");

        // Set an EditText view to get user input
        ScrollView sv = new ScrollView(context);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(20, 20, 20, 20);
        sv.addView(ll);

        // get title and url
        row = db.query("SELECT name, url FROM favorites WHERE id=" + f.id, true);
        row.moveToFirst();
        String fav_title = row.getString(0);
        String fav_url = row.getString(1);
        row.close();

        // tags and tag_contents are matched by index, so each label and input pair is seeded with
        // the stored value at the same position.
        final ArrayList<String> tags = new ArrayList<String>();
        tags.add("Name");
        tags.add("Url");
        ArrayList<String> tag_contents = new ArrayList<String>();
        tag_contents.add(fav_title);
        tag_contents.add(fav_url);
        EditText dlg_name, dlg_url;
        dlg_name = dlg_url = null;
        // Builds a hint label and an EditText for each tag, and keeps a reference to each input by
        // comparing its tag text.
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);
            TextView label = new TextView(context);
            label.setHint(tag);
            ll.addView(label);
            EditText input = new EditText(context);
            input.setHint(tag);
            input.setText(tag_contents.get(i));
            ll.addView(input);
            if (tag.equals("Name"))
                dlg_name = input;
            if (tag.equals("Url"))
                dlg_url = input;
        }

        alert.setView(sv);

        // Final copies let the Save listener capture the inputs chosen in the loop.
        final EditText fDlgName = dlg_name;
        final EditText fDlgUrl = dlg_url;
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ContentValues row = new ContentValues();
                row.put("name", fDlgName.getText().toString());
                row.put("url", fDlgUrl.getText().toString());
                db.update("favorites", f.id, row);

                // goHome reloads favoritesArray from the database, so the edited name shows in the
                // list.
                goHome();

                dialog.cancel();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog ad = alert.create();
        ad.show();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    /**
     * Shows the filled star when favoritesArray holds an exact URL match and the empty star
     * otherwise; exactly one of the two views is visible afterwards.
     */
    protected void browser_refresh_favorite(String url) {
        boolean fav_exists = getFavWithUrl(url) != null;
        if (fav_exists) {
            favoriteOnView.setVisibility(VISIBLE);
            favoriteOffView.setVisibility(GONE);
        } else {
            favoriteOffView.setVisibility(VISIBLE);
            favoriteOnView.setVisibility(GONE);
        }
    }

    /**
     * True whenever the start page is hidden, even with no WebView history, because goBack then
     * falls back to goHome.
     */
    public boolean canGoBack() {
        return !isHome();
    }

    public boolean canGoForward() {
        return browserWebView.canGoForward();
    }

    /**
     * Accepts only LinearLayout params, matching the two generate methods below.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LinearLayout.LayoutParams;
    }

    public void clear() {
        clearBrowser();
    }

    protected void clearBrowser() {
        browserWebView.loadUrl("");
        browserWebView.clearHistory();
        browserWebView.clearCache(false);
        browser_address.setText("http://");

        D.w("set default icon");
        browser_favicon.setImageResource(R.drawable.baseline_insert_drive_file_24);
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LinearLayout.LayoutParams(getContext(), attrs);
    }

    /**
     * Linear search that returns the first favorite whose URL equals the argument exactly, or null
     * when nothing matches.
     */
    Favorite getFavWithUrl(String url) {
        for (Favorite f : favoritesArray) {
            if (f.url.equals(url))
                return f;
        }
        return null;
    }

    public String getText() {
        return browser_address.getText().toString();
    }

    public void setText(String text) {
        browser_address.setText(text);
    }

    public String getTitle() {
        return browserWebView.getTitle();
    }

    public int getToolbarVisibility() {
        return browser_toolbar.getVisibility();
    }

    /**
     * Uses WebView history first; with no history left, and the start page not yet shown, it
     * returns to the start page.
     */
    public void goBack() {
        if (browserWebView.canGoBack())
            browserWebView.goBack();
        else if (!isHome())
            goHome();
    }

    public void goForward() {
        browserWebView.goForward();
    }

    /**
     * Resets the panel to the start page: default icon, start page shown and WebView hidden, star
     * reset, browser cleared, favorites reloaded from the database. It stops with a toast when
     * setActionModeCompat has not been called, because updateBrowserFavourites needs the adapter
     * that call creates.
     */
    protected void goHome() {
        if(actionModeCompat == null) {
            msg("actionModeCompat not set! actionModeCompat="+actionModeCompat);
            return;
        }

        browser_favicon.setImageResource(R.drawable.baseline_insert_drive_file_24);

        browser_startpage.setVisibility(VISIBLE);

        try {
            browserWebView.setVisibility(GONE);
        } catch (Throwable t) {
            handle_process_error(t);
        }

        favoriteOffView.setVisibility(VISIBLE);
        favoriteOnView.setVisibility(GONE);

        clearBrowser();

        updateBrowserFavourites();
    }

    public void goTo(String url) {
        if (!browser_initialised)
            init_browser();

        if (url != null && !url.equals("") && !url.equals("http://"))
            loadUrl(url);
        else
            goHome();
    }

    /**
     * Reports the throwable's message as a toast and prints its stack trace.
     */
    protected void handle_process_error(Throwable e) {
        msg("Error: " + e.getMessage());
        e.printStackTrace();
    }

    protected void init_browser() {
        // initialize the browser_browser
        browser_initialised = true;

        // The WebView stays hidden until loadUrl or openFavorite shows it, so the start page
        // remains in view.
        browserWebView.setVisibility(View.GONE);

        // Keeps scrollbars drawn over the content and stops them from fading.
        browserWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        browserWebView.setScrollbarFadingEnabled(false);
        WebSettings webSettings = browserWebView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);

        // Algorithmic darkening is only enabled on WebView builds that report the feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            D.w("calling setAlgorithmicDarkeningAllowed");
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true);
        }

        // Pages start in desktop mode, with the changed user agent and a wide viewport.
        setDesktopMode(true);

        // The listener captures actionModeCompat as it stood on the first call; later calls keep
        // the same instance.
        if(this.urlsActionModeState == null) {
            this.urlsActionModeState = new ActionModeListener(actionModeCompat, "urls") {
                @Override
                public boolean onCreateActionMode(ActionMode mode, final Menu menu) {
                    D.w("");

                    // getExtra holds the link or image URL for those hit types and is null
                    // otherwise; a null value makes the title "unknown" and hides Open and Copy.
                    String url = hitTestResult.getExtra();
                    mode.setTitle(url == null ? "unknown" : url);

                    menu.clear();
                    // Open loads the pressed link in this WebView, and Copy puts it on the
                    // clipboard; both close the action mode first.
                    if(url != null) {
                        // Open
                        MenuItem open = menu.add("Open");
                        open.setIcon(R.drawable.baseline_open_in_browser_24);
                        open.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                actionModeCompat.closeActionMode();
                                loadUrl(url);
                                return true;
                            }
                        });
                        // Copy Address
                        MenuItem copy = menu.add("Copy address");
                        copy.setIcon(R.drawable.baseline_content_copy_24);
                        copy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                actionModeCompat.closeActionMode();
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                if (url.length() > 0)
                                    clipboard.setText(url);
                                msg("Address has been copied to Clipboard");
                                return true;
                            }
                        });
                    }

                    // save image
                    if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE
                            || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        // Save Image
                        MenuItem saveImg = menu.add("Save");
                        // Save appears only when an image was pressed. The download runs
                        // asynchronously, and its callback closes the action mode and reports
                        // either the value or the error message.
                        saveImg.setIcon(R.drawable.baseline_save_24);
                        saveImg.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                Runnable2<String, Throwable> res = new Runnable2<String, Throwable>() {
                                    @Override
                                    public void run(String value, Throwable t) {
                                        actionModeCompat.closeActionMode();
                                        if (value != null && t == null)
                                            msg("Saved to " + value);
                                        else if (t != null)
                                            msg("Error: " + t.getMessage());
                                    }
                                };
                                // Throws ClassCastException unless the context is an Activity.
                                AH.downloadFileToDownloadsFolderAsync((Activity) context, url, res);
                                return true;
                            }
                        });
                    }

                    return true;
                }
            };
        }

        // Stores the hit result for the menu and starts the action mode for any known hit type.
        // Returning false leaves the long-press unconsumed.
        browserWebView.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                D.w("");
                hitTestResult = browserWebView.getHitTestResult();

                if (hitTestResult.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                    D.w("actionModeCompat="+actionModeCompat);
                    actionModeCompat.startActionMode(urlsActionModeState, false, true);
                }
                return false;
            }
        });

        // Forwards progress to the host and shows each received favicon in the toolbar.
        browserWebView.setWebChromeClient(new WebChromeClient() {

            // A callback failure whose class name contains "Interrupt" stops the page load; any
            // other failure is wrapped and rethrown.
            public void onProgressChanged(WebView view, int newProgress) {
                if (event != null) {
                    try {
                        event.onProgress(newProgress);
                    } catch (Throwable t) {
                        // if the activity was destroyed, interrupt the script
                        // by stopping the load
                        if(isInterruptException(t))
                            browserWebView.stopLoading();
                        else
                            throw new RuntimeException(t);
                    }
                }
            }

            // The favicon is replaced only by a non-null bitmap that has not been recycled.
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                if (icon != null && !icon.isRecycled()) {
                    browser_favicon.setImageBitmap(icon);
                }
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                D.i("");
            }
        });

        // Keeps the toolbar in step with navigation: the address text, the default icon and the
        // favorite star are updated each time a page starts.
        browserWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            // Ends host progress; a failure in the callback is ignored.
            @Override
            public void onPageFinished(WebView view, String url) {
                // stop the progress
                if (event != null) {
                    try {
                        event.onEndProgress();
                    } catch (Throwable t) {
                        // just ignore
                    }
                }
            }

            // Starts host progress with a maximum of 100, which matches the 0–100 values
            // WebChromeClient sends to onProgress.
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                D.e("favicon=" + favicon);
                if (event != null) {
                    try {
                        event.onStartProgress("Loading page...", 100);
                    } catch (Throwable t) {
                        // just ignore
                    }
                }
                boolean isHomepage = url.equals(BLANK_PAGE_URL);
                if (!isHomepage) {
                    browser_address.setText(url);
                }

                browser_favicon.setImageResource(R.drawable.baseline_insert_drive_file_24);

                // Refreshing the star on each page start also keeps it correct after redirects and
                // followed links.
                browser_refresh_favorite(url);
                // returning to the blank page means going home
                if(isHomepage && !isHome())
                    goHome();
            }

            // Shows the failing URL and the description in a short toast.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(context, failingUrl + "\n" + description, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Matches by simple class name, so InterruptedException counts, while an exception whose name
     * lacks "Interrupt" does not.
     */
    protected boolean isInterruptException(Throwable t) {
        return t != null && (t.getClass().getSimpleName().contains("Interrupt"));
    }

    /**
     * Relies only on WebView visibility, which loadUrl sets and goHome clears.
     */
    public boolean isPageLoaded() {
        return browserWebView.getVisibility() == VISIBLE;
    }

    /**
     * Turns typed text into a URL, shows the WebView, loads the page, echoes the URL into the
     * address bar and notifies the URL listener. Any throwable is reported through
     * handle_process_error instead of being propagated.
     */
    protected void loadUrl(String url) {
        D.wc("url=" + url);

        try {
            if (!url.contains("://"))
                if (url.contains(".") && !url.contains(" "))
                    url = "http://" + url;
                else
                    url = "https://www.google.com/search?q=" + Uri.encode(url);
            // Visibility is only changed when it differs, so repeated loads do not touch layout
            // needlessly.
            if (browser_startpage.getVisibility() != GONE)
                browser_startpage.setVisibility(GONE);
            if (browserWebView.getVisibility() == View.GONE)
                browserWebView.setVisibility(View.VISIBLE);
            browserWebView.loadUrl(url);
            browser_address.setText(url);
            if(urlChangedListener != null)
                urlChangedListener.onUrlChanged(url);
        } catch (Throwable t) {
            handle_process_error(t);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Switches visibility explicitly before loadUrl; loadUrl does the same check, so either path
     * leaves the WebView shown.
     */
    protected void openFavorite(Favorite f) {
        browser_startpage.setVisibility(GONE);
        browserWebView.setVisibility(VISIBLE);
        loadUrl(f.url);
    }

    /**
     * Unlike clearBrowser, this also deletes the WebView's disk cache files.
     */
    public void recycle() {
        // delete cache
        browserWebView.clearCache(true);
    }

    /**
     * Kept as an alias that forwards to setActionModeCompat.
     */
    @Deprecated
    public void setActionMode(ActionModeCompat actionModeCompat) {
        setActionModeCompat(actionModeCompat);
    }

    /**
     * Throws Error on null. Otherwise it stores the action mode, builds the favorites adapter over
     * favoritesArray, and hands the list to actionModeCompat for multi-select with an Edit and
     * Delete menu. Must be called before goHome or any list refresh.
     */
    public void setActionModeCompat(ActionModeCompat actionModeCompat) {
        if(actionModeCompat == null)
            throw new Error("actionModeCompat="+actionModeCompat);

        this.actionModeCompat = actionModeCompat;

        // The adapter reads favoritesArray live, so updateBrowserFavourites only needs to call
        // notifyDataSetChanged; item ids are list positions.
        this.favoritesAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return favoritesArray.size();
            }

            @Override
            public Object getItem(int position) {
                return favoritesArray.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckableListItem s;
                // Recycled rows are reused as CheckableListItem; the icon is set only when a row
                // is created, while text and checked state are rebound for every position.
                if (convertView == null) {
                    s = new CheckableListItem(context);
                    s.setIcon(DH.getDrawable(context, android.R.drawable.ic_menu_directions));
                } else
                    s = (CheckableListItem) convertView;

                Favorite item = (Favorite) favoritesArray.get(position);
                s.setText(item.name);
                s.setChecked(item.selected);
                return s;
            }
        };

        // List View (prepare)
        actionModeCompat.prepareListViewForMultiSelect(
            new ActionModeCompat.OnListItemClickListener<Favorite>() {
                // A plain click on a row opens that favorite in the WebView.
                public void onListItemClick(Favorite fav) {
                    D.w();
                    openFavorite(fav);
                }
            }, new ListActionModeListener(actionModeCompat, ACTION_MODE_FAVORITES, favoritesListView, favoritesAdapter) {

                // Contextual ActionMode
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    /* Edit */
                    MenuItem edit = menu.add("Edit");
                    // Edit opens the dialog for the first selected favorite only.
                    edit.setIcon(DH.getDrawableTintedMenuAction(context, R.drawable.baseline_edit_24));
                    edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            D.w("");
                            Favorite f = getSelectedItems(Favorite.class).get(0);
                            ShowEditDialog(f);
                            closeListActionMode();
                            return true;
                        }
                    });

                    /* Delete */
                    MenuItem delete = menu.add("Delete");
                    delete.setIcon(DH.getDrawableTintedMenuAction(context, R.drawable.baseline_delete_24));
                    delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            D.w("");
                            // Each selected row is deleted from the database; goHome then rebuilds
                            // favoritesArray from the table, and the star is refreshed against the
                            // address that clearBrowser reset.
                            for (Favorite f : getSelectedItems(Favorite.class)) {
                                db.delete("favorites", "id=" + f.id);
                            }
                            goHome();
                            browser_refresh_favorite(browser_address.getText().toString());

                            msg("Favorite removed");
                            closeListActionMode();
                            return true;
                        }
                    });

                    /* return true to create the actionMode */
                    return true;
                }
            });
    }

    /**
     * Desktop mode replaces the first parenthesised part of the user agent with "(X11; Linux
     * x86_64)", for example "Mozilla/5.0 (Linux; Android …) AppleWebKit/…" becomes "Mozilla/5.0
     * (X11; Linux x86_64) AppleWebKit/…". Wide viewport and overview mode follow the same flag.
     */
    public void setDesktopMode(boolean enabled) {
        String newUserAgent = browserWebView.getSettings().getUserAgentString();

        if (enabled) {
            try {
                String ua = browserWebView.getSettings().getUserAgentString();
                // If the agent has no "(", indexOf returns -1 and substring throws; the catch then
                // leaves the agent unchanged.
                String androidOSString = browserWebView.getSettings().getUserAgentString().substring(ua.indexOf("("), ua.indexOf(")") + 1);
                newUserAgent = browserWebView.getSettings().getUserAgentString().replace(androidOSString, "(X11; Linux x86_64)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Passing null makes WebSettings return to its default user agent.
            newUserAgent = null;
        }

        browserWebView.getSettings().setUserAgentString(newUserAgent);
        browserWebView.getSettings().setUseWideViewPort(enabled);
        browserWebView.getSettings().setLoadWithOverviewMode(enabled);
    }

    public void setEvents(Events event) {
        this.event = event;
    }

    public void setOnUrlChangedListener(OnUrlChangedListener urlChangedListener) {
        this.urlChangedListener = urlChangedListener;
    }

    public void setToolbarVisibility(int visibility) {
        browser_toolbar.setVisibility(visibility);
    }

    /**
     * unified localization
     *
     * @param resId
     * @param replacements array to replace symbols in form $1, $2, ...
     */
    protected String t(int resId, String... replacements) {
        // Each $n marker is replaced in order, with $1 taking replacements[0]. For example, "Page
        // $1 of $2" with "3" and "9" gives "Page 3 of 9"; with no replacements the resource string
        // is returned as is.
        String str = getResources().getString(resId);
        if (replacements.length > 0) {
            D.w("str=" + str);

            for (int i = 0; i < replacements.length; i++) {
                D.w("replacements[" + i + "]=" + replacements[i]);
                String replace = "$" + (i + 1);
                D.w("patern=" + replace);
                str = str.replace(replace, replacements[i]);
            }

            D.w("str=" + str);
        }

        return str;
    }

    /* SQLite functions */

    /**
     * update local array with bookmarks in database
     */
    protected void updateBrowserFavourites() {
        // Rebuilds favoritesArray from the favorites table and refreshes the list. It depends on
        // db and favoritesAdapter, so it fails before setActionModeCompat or if the helper could
        // not be created.
        D.w("");

        // clear local bookmark array
        favoritesArray.clear();

        // Columns are read by position as id, name and url, so the table's column order must
        // match.
        row = db.query("SELECT * FROM favorites ORDER BY id asc");
        row.moveToFirst();

        // The count check skips reading from an empty cursor, where moveToFirst has no row to land
        // on.
        if (row.getCount() > 0)
            do {
                // The id is read as a string and parsed to int.
                int id = Integer.parseInt(row.getString(0));
                String name = row.getString(1);
                String url = row.getString(2);
                favoritesArray.add(new Favorite(id, name, url));
            }
            while (row.moveToNext());
        row.close();
        favoritesAdapter.notifyDataSetChanged();
    }

    public void zoomIn() {
        browserWebView.zoomIn();
    }

    public void zoomOut() {
        browserWebView.zoomOut();
    }

    /**
     * Event interface for browser progress
     *
     */
    public interface Events {
        /**
         * Called when a page finishes loading.
         */
        void onEndProgress();

        /**
         * Receives WebChromeClient progress values between 0 and 100.
         */
        void onProgress(int progress);

        /**
         * Called at each page start with the title "Loading page..." and a maximum of 100.
         */
        void onStartProgress(String title, int maxProgress);
    }

    public interface OnUrlChangedListener {
        /**
         * Receives the normalised URL after loadUrl starts loading it.
         */
        void onUrlChanged(String url);
    }

    /**
     * The display name is held in the inherited name field, and the inherited selected flag drives
     * the list checkbox; id is the database row id that edits and deletes use.
     */
    class Favorite extends Item {
        int id;
        String url;

        public Favorite(int id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }

        @Override
        public String toString() {
            // Returns the name so that plain list displays show the favorite's title.
            return name;
        }
    }

}
