/*
 * Tests the web browser tool against a local HTTP server that answers with a blue PNG. It covers a
 * download that becomes a new layer, a failed download that shows an error and adds nothing, an
 * address the tool rejects, and favourites kept in a database. startWeb points the JVM's http
 * proxy properties at the server, and stopWeb clears them after each test. go fires the WebView
 * client's page callbacks itself.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.dialogs.DialogWarningFragment;
import com.sun.net.httpserver.HttpServer;
import com.zalvotec.components.bebrowser.BeBrowser_SQLoh;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * An image from the web browser tool. Web pages come from a server on this machine: the
 * test's HTTP proxy (http.proxyHost), so the address can be an ordinary web address of the
 * reserved .example domain.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserToolTest extends ImportTestBase
{
	/**
	 * Null until startWeb runs; two of the tests never start it.
	 */
	private HttpServer web;

	/** Serves a PNG of the given size at every address */
	private void startWeb(int width, int height) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port on the loopback address; the port actually bound
		// is read back below for the proxy properties.
		web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", ex -> {
			// a plain download: the JVM's URL.getContent would turn an image/png answer into AWT
			ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			// The length is known in advance, so the body goes out with a fixed Content-Length
			// rather than chunked.
			ex.sendResponseHeaders(200, png.size());
			try (OutputStream os = ex.getResponseBody())
			{
				png.writeTo(os);
			}
		});
		web.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
	}

	/**
	 * Clears the proxy properties so later tests do not send their requests to a stopped server.
	 */
	@After
	public void stopWeb()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (web != null)
			web.stop(0);
	}

	private WebBrowserTool openBrowser()
	{
		clickMenu(R.id.actionWebBrowser);
		return (WebBrowserTool) editor.getCurrentTool();
	}

	/**
	 * Types an address into the browser's address bar and presses Done; the WebView then starts and
	 * finishes the page as a device's does (Robolectric's WebView loads nothing).
	 */
	private EditText go(String address)
	{
		EditText bar = editor.findViewById(R.id.browser_address);
		bar.setText(address);
		bar.onEditorAction(EditorInfo.IME_ACTION_DONE);
		WebView page = editor.findViewById(R.id.browser_web);
		String url = shadowOf(page).getLastLoadedUrl();
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		idle();
		return bar;
	}

	@Test
	public void imageAtTheAddress_isDownloadedAsALayer() throws Exception
	{
		startWeb(60, 45);
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();

		WebBrowserTool tool = openBrowser();
		// The address bar ends up with the scheme added to the typed address.
		assertEquals("http://images.example/cat.png", go("images.example/cat.png").getText().toString());
		ok(tool);

		waitFor("the downloaded layer", () -> document().getLayers().size() == 2);
		waitForWorker();
		assertEquals(60, document().getLayers().get(1).getWidth());
		// After OK the view with id browser_bb is no longer in the activity, so the browser has
		// closed.
		assertTrue(editor.findViewById(R.id.browser_bb) == null);
	}

	@Test
	public void failedDownload_showsTheErrorAndAddsNothing() throws Exception
	{
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bytes give no bitmap
		startWeb(60, 45);
		// Paths starting with /missing, such as /missing.png, go to this more specific context,
		// which answers 404 with no body (length -1); every other path still gets the PNG.
		web.createContext("/missing", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();
		WebBrowserTool tool = openBrowser();
		// A first download succeeds, so the document has two layers before the failing one, and
		// the count must still be two afterwards.
		go("images.example/cat.png");
		ok(tool);
		waitFor("the downloaded layer", () -> document().getLayers().size() == 2);
		waitForWorker();

		tool = openBrowser();
		go("images.example/missing.png");
		ok(tool);
		String error = editor.getString(R.string.t_WebBrowser_download_error);
		// The error is looked for as the text of a snackbar in the window's view tree.
		waitFor("the download error", () -> {
			View text = editor.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
			return text instanceof TextView && error.contentEquals(((TextView) text).getText());
		});
		waitForWorker();
		assertEquals(2, document().getLayers().size());
	}

	@Test
	public void badAddress_showsAWarningAndTheBrowserStays() throws Exception
	{
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();

		WebBrowserTool tool = openBrowser();
		assertNull("the browser opens without an error", shownDialog());
		((EditText) editor.findViewById(R.id.browser_address)).setText("cat pictures");
		// OK on text that is not a web address must show a warning, keep the browser as the
		// current tool and add no layer.
		ok(tool);

		DialogWarningFragment warning = null;
		for (Fragment f : editor.getSupportFragmentManager().getFragments())
			if (f instanceof DialogWarningFragment)
				warning = (DialogWarningFragment) f;
		assertNotNull(warning);
		assertTrue(warning.getDialog().isShowing());
		assertSame(tool, editor.getCurrentTool());
		assertEquals(1, document().getLayers().size());
	}

	/**
	 * Counts the rows of the favorites table; try-with-resources closes the cursor.
	 */
	private static int favorites(BeBrowser_SQLoh db)
	{
		try (Cursor c = db.query("SELECT * FROM favorites", false))
		{
			return c.getCount();
		}
	}

	@Test
	public void favourites_areAddedListedAndRemoved() throws Exception
	{
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();
		// Opened on the editor's context, so it reads the same favorites table the browser writes.
		BeBrowser_SQLoh db = new BeBrowser_SQLoh(editor);

		openBrowser();
		go("images.example/gallery.html");
		// The first view adds the page to the favourites; the second, shown while the page is one,
		// removes it.
		View add = editor.findViewById(R.id.browser_favorite), remove = editor.findViewById(R.id.browser_favorite_on);
		add.performClick();
		assertEquals(1, favorites(db));
		assertEquals(View.VISIBLE, remove.getVisibility());

		// the start page lists it
		editor.findViewById(R.id.browser_home).performClick();
		idle();
		ListView list = editor.findViewById(R.id.favoritesListView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("http://images.example/gallery.html", favoriteUrl(db));

		// Loading the favourite page again shows the remove view, so that state comes from the
		// stored row, not from the earlier click.
		go("images.example/gallery.html");
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		assertEquals(0, favorites(db));
		assertEquals(View.VISIBLE, add.getVisibility());
	}

	/**
	 * Reads url from the first row; it is called only after exactly one favourite was stored.
	 */
	private static String favoriteUrl(BeBrowser_SQLoh db)
	{
		try (Cursor c = db.query("SELECT url FROM favorites", false))
		{
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
