/*
 * Exercises the sticker Collections chooser. A stub server on this machine supplies the list of
 * companion apps, the package manager is taught that one of them resolves the GET_BITMAP image
 * intent, and the result its picker would return is delivered back to the editor. Each test opens
 * a new image and opens the chooser from the stickers list. It then either picks the installed
 * collection and checks the layer and undo step it makes, or follows the store link of an
 * uninstalled one and makes the server fail. A new server is started before and stopped after
 * every test, so a failing status never carries over.
 */
package com.solvelin.TextureEditor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.zalvotec.appchooser.AppsListStubServer;
import com.zalvotec.appchooser.Thumb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Sticker collections from companion apps. The apps list comes from the stub server on
 * this machine (the address of string apps_service_url); the sticker app installed on the device
 * is a resolvable activity, and its result is fed back as the app would return it.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsImportTest extends ImportTestBase
{
	/**
	 * The action the installed picker is registered for, and the action the editor's pick intent
	 * is asserted to carry.
	 */
	private static final String GET_BITMAP = "imageeditor.intent.action.GET_BITMAP";
	private AppsListStubServer server;

	@Before
	public void startServer() throws Exception
	{
		// Started before each test so the chooser's request for the apps list reaches it; the
		// default entries are the rows the tests count and name.
		server = new AppsListStubServer(AppsListStubServer.DEFAULT_PORT, AppsListStubServer.defaultEntries()).start();
	}

	@After
	public void stopServer()
	{
		// Stopping it frees the port for the next test's server.
		server.stop();
	}

	/** "Hats Stickers" is installed: its picker answers GET_BITMAP */
	private void installHatsStickers()
	{
		ResolveInfo ri = new ResolveInfo();
		ri.nonLocalizedLabel = "Hats Stickers";
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.solvelin.stickers.hats";
		ri.activityInfo.name = "com.solvelin.stickers.hats.PickActivity";
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = ri.activityInfo.packageName;
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(GET_BITMAP).setType("image/*"), ri);
	}

	/** Opens the stickers and clicks their Collections button (the last one); the chooser that comes */
	private AlertDialog openCollections()
	{
		clickMenu(R.id.actionStickers);
		// The Collections button is the last item of this list, after the stickers and Web.
		com.solvelin.appsupport.components.ListView<?> list = insertablesList();
		((View) list.getItemAt(list.getItemsCount() - 1)).performClick();
		return (AlertDialog) waitForDialog("the collections chooser");
	}

	private static Thumb row(AlertDialog chooser, int i)
	{
		// Reads the row's data object from the adapter, so name and comment are checked without
		// going through the row's view.
		return (Thumb) chooser.getListView().getAdapter().getItem(i);
	}

	private static void clickRow(AlertDialog chooser, int i)
	{
		ListView lv = chooser.getListView();
		// Builds the row view through the adapter and clicks it as the list would; idle then lets
		// the click's work run before the test looks at started activities.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	@Test
	public void stickerFromAnInstalledCollection_becomesALayer() throws Exception
	{
		installHatsStickers();
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();

		AlertDialog chooser = openCollections();
		assertEquals("Hats Stickers", row(chooser, 0).name);
		clickRow(chooser, 0);

		// The click starts the picker for a result; the test takes its intent to check the target
		// and to answer it.
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(GET_BITMAP, pick.intent.getAction());
		assertEquals("com.solvelin.stickers.hats.PickActivity", pick.intent.getComponent().getClassName());

		Uri sticker = Uri.fromFile(imageFile("hat.png", 30, 20, Color.RED));
		// Answers the picker with a 30x20 red PNG, which must become a second layer 30 pixels
		// wide.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(sticker));
		waitFor("the sticker layer", () -> document().getLayers().size() == 2);
		// Waiting for the worker after the layer count lets pending work finish before the layer
		// type and the current tool are read.
		waitForWorker();
		Layer layer = document().getLayers().get(1);
		assertTrue(layer instanceof ImageLayer);
		assertEquals(30, layer.getWidth());
		assertTrue(editor.getCurrentTool() instanceof TransformTool);
	}

	@Test
	public void stickerFromACollection_isOneUndoStep() throws Exception
	{
		installHatsStickers();
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();
		clickRow(openCollections(), 0);
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile("hat.png", 30, 20, Color.RED))));
		waitFor("the sticker layer", () -> document().getLayers().size() == 2);
		waitForWorker();
		// Position 1: the sticker is a single history step, so one undo brings the layer count
		// back to 1.
		assertEquals(1, document().getHistory().getCurrentPosition());

		clickMenu(R.id.actionUndo);
		waitFor("the undo", () -> document().getLayers().size() == 1);
	}

	@Test
	public void collectionNotInstalled_opensItsStorePage_andAFailingListShowsAMessage() throws Exception
	{
		openNewImage(200, 100, Color.WHITE);
		waitForLoaded();

		// only the sticker apps of the list answer GET_BITMAP; none is installed
		AlertDialog chooser = openCollections();
		// With nothing installed, the chooser still lists two rows, the entries of the stub list
		// that answer GET_BITMAP, each marked not installed.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		assertEquals("Hats Stickers", row(chooser, 0).name);
		assertEquals(editor.getString(R.string.t_appchooser_not_installed), row(chooser, 0).comment);
		// Row 1 is not installed, so clicking it starts a view intent whose data string contains
		// that app's package id.
		clickRow(chooser, 1);
		Intent market = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString(), market.getDataString().contains("id=com.solvelin.stickers.masks"));

		// the service fails: the chooser says there is nothing to offer, the editor goes on
		server.setStatus(500);
		// The server now answers with status 500; concluding the tool without applying returns to
		// the document so the stickers menu can be opened again.
		editor.getCurrentTool().conclude(false);
		idle();
		Dialog empty = openCollections();
		// The failed list gives a dialog with the empty message, the editor keeps running, and no
		// layer has been added.
		assertTrue(dialogText(empty), dialogText(empty).contains(editor.getString(R.string.t_appchooser_empty)));
		assertFalse(editor.isFinishing());
		assertEquals(1, document().getLayers().size());
	}
}
