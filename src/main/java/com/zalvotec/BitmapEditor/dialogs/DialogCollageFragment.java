/*
 * Collects the settings for a collage built from images in one folder, then passes them to the
 * activity's frag.createCollage. onCreate captures the host activity and its theme, and
 * onCreateDialog wraps a view that init builds in code. The public onFolderSelected and
 * onDstSelected fill the checkable image grid and the destination path with folders and files
 * picked through the choosers that the Add and Browse buttons launch. The instance is retained,
 * and init reuses an existing adapter, so entries already listed survive a rebuild of the dialog.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEDrawerFragment;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BEState;
import com.zalvotec.BitmapEditor.ChecksList;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.classes.GeneralListener;
import com.zalvotec.classes.GeneralVGridScrollable;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialogCollageFragment extends DialogFragment {

	/**
	 * Set by onFolderSelected or onDstSelected; stays null until one of them runs, and is passed
	 * to createCollage as it is.
	 */
	String				dstPath;
	BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?>>, BEState>			activity;

	Context				ctx;
	TextView			tvImages, tvSelected;
	ChecksList checksList;
	/**
	 * Kept in a field so that a rebuilt ChecksList can be given the same adapter, and with it the
	 * entries already added.
	 */
	GeneralVGridScrollable.GeneralAdapter checksListAdapter;

	EditText etWidth, etHeight, etResize, etAtlas, etAtlasEntry, etAtlasEntry9P;
	CheckBox chkMore, chkAtlas;
	LinearLayout moreOptionsLayout, lineAtlas;
	TextView tvDstPath;

	/**
	 * Walks every item in the list; it feeds both the OK check and the count label.
	 */
	private int countSelected() {
		int ret = 0;
		for(ChecksList.Item item : checksList.getItems())
			if(item.checked)
				ret++;
		return ret;
	}

	/**
	 * Puts the given title into the arguments bundle under "dlg_title".
	 */
	public static DialogCollageFragment newInstance(final int num, String dlgTitle) {
		DialogCollageFragment	f = new DialogCollageFragment();

		Bundle	args = new Bundle();

		args.putString("dlg_title", dlgTitle);
		f.setArguments(args);

		return f;
	}

	/**
	 * Shows a plain information dialog with a single OK button.
	 */
	public void dialog(String msg, String title) {
		DialogInfo.show(activity, title, msg, getString(R.string.Ok), null);
	}

	/**
	 * Builds the whole content view in code: a header row, the image grid, the hidden "more"
	 * options and the destination row. The device size is read once and decides whether the preset
	 * buttons are added.
	 */
	View init(final Context ctx) {
		Size d	= AH.getDeviceSize(ctx);

		final LinearLayout	main	= new LinearLayout(ctx);
		{
			main.setOrientation(LinearLayout.VERTICAL);
			int p	= DIM.pxFromDp(ctx, 20);
			main.setPadding(p, p, p, p);
			main.setScrollContainer(true);

			LinearLayout images = new LinearLayout(ctx);
			main.addView(images);
			{
				AH.setHeight(images, ViewGroup.LayoutParams.WRAP_CONTENT);

				tvImages = new TextView(ctx);
				tvImages.setText("Images:");
				images.addView(tvImages);
				tvSelected = new TextView(ctx);
				tvSelected.setText("");
				tvSelected.setPadding(0, 0, DIM.pxFromDp(ctx, 10), 0);
				images.addView(tvSelected);
				Button addBtn = new Button(ctx);
				addBtn.setText("Add...");
				addBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							BEFragment.showFolderSelectionActivityChooser(activity);
						} catch (ActivityNotFoundException ex) {
							dialog("No apps found to open image, please install some image apps first.", "No open apps found");
						}
					}
				});
				images.addView(addBtn);
				chkMore = new CheckBox(ctx);
				chkMore.setText("More");
				chkMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
						toggleMoreOptions(isChecked);
					}
				});
				images.addView(chkMore);
			}

			LinearLayout list = new LinearLayout(ctx);
			main.addView(list);
			{
				// A new grid is made on each call. The first call creates the adapter, and later
				// calls reattach the stored one.
				checksList = new ChecksList(ctx);
				if(checksListAdapter == null)
					checksListAdapter = checksList.createAdapter();
				else
					checksList.setAdapter(checksListAdapter);
				list.addView(checksList);
				ViewGroup.LayoutParams lp = checksList.getLayoutParams();
				// Fixed 250dp height, so the grid scrolls inside the dialog rather than growing
				// with the number of images.
				lp.height = DIM.pxFromDp(ctx, 250);
				checksList.setLayoutParams(lp);

				// With fixed 113dp columns and AUTO_FIT, the number of columns follows the width
				// the grid gets.
				checksList.setColumnWidth(DIM.pxFromDp(ctx, 113));
				// auto-fit columns
				checksList.setNumColumns(GridView.AUTO_FIT);
				// Each click on an item refreshes the checked count shown beside "Images:".
				checksList.setOnItemClickListener(new GeneralListener<ChecksList.Item>() {
					@Override
					public void onEvent(ChecksList.Item param) {
						updateSelectionInfo();
					}
				});
			}

			moreOptionsLayout = new LinearLayout(ctx);
			main.addView(moreOptionsLayout);
			moreOptionsLayout.setOrientation(LinearLayout.VERTICAL);
			// Starts hidden; the More checkbox toggles it through toggleMoreOptions.
			moreOptionsLayout.setVisibility(View.GONE);
			{
				LinearLayout size = new LinearLayout(ctx);
				moreOptionsLayout.addView(size);
				{
					TextView tvSize = new TextView(ctx);
					tvSize.setText("Width:");
					size.addView(tvSize);
					etWidth = new EditText(ctx);
					// Width and height default to the display's pixel size and are parsed only
					// when OK is pressed.
					etWidth.setText(String.valueOf(ctx.getResources().getDisplayMetrics().widthPixels));
					size.addView(etWidth);
					tvSize = new TextView(ctx);
					tvSize.setText("Height:");
					size.addView(tvSize);
					etHeight = new EditText(ctx);
					etHeight.setText(String.valueOf(ctx.getResources().getDisplayMetrics().heightPixels));
					size.addView(etHeight);

					// Preset size buttons are added only when the device is wider than 534dp, so
					// narrow screens get just the two fields.
					if(DIM.dpFromPx(activity, d.width) > 534.0F) {
						Button btn = new Button(ctx);
						btn.setText("256x256");
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								etWidth.setText("256");
								etHeight.setText("256");
							}
						});
						size.addView(btn);

						btn = new Button(ctx);
						btn.setText("512x512");
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								etWidth.setText("512");
								etHeight.setText("512");
							}
						});
						size.addView(btn);

						btn = new Button(ctx);
						btn.setText("1024x1024");
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								etWidth.setText("1024");
								etHeight.setText("1024");
							}
						});
						size.addView(btn);
					}
				}

				LinearLayout resize = new LinearLayout(ctx);
				moreOptionsLayout.addView(resize);
				{
					TextView tvSize = new TextView(ctx);
					tvSize.setText("Images size: ");
					resize.addView(tvSize);
					etResize = new EditText(ctx);
					// Entered as a percentage and divided by 100 on OK, so 37.5 becomes 0.375.
					etResize.setText("100");
					resize.addView(etResize);
					tvSize = new TextView(ctx);
					tvSize.setText("%");
					resize.addView(tvSize);

					// Same 534dp width threshold as the size presets.
					if(DIM.dpFromPx(ctx, d.width) > 534.0F) {
						Button btn = new Button(ctx);
						btn.setText("75%");
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								etResize.setText("75");
							}
						});
						resize.addView(btn);

						btn = new Button(ctx);
						btn.setText("50%");
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								etResize.setText("50");
							}
						});
						resize.addView(btn);

						btn = new Button(ctx);
						btn.setText("37.5%");
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								etResize.setText("37.5");
							}
						});
						resize.addView(btn);

						btn = new Button(ctx);
						btn.setText("25%");
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								etResize.setText("25");
							}
						});
						resize.addView(btn);
					}
				}

				LinearLayout atlas = new LinearLayout(ctx);
				moreOptionsLayout.addView(atlas);
				{
					chkAtlas = new CheckBox(ctx);
					chkAtlas.setText("Also generate atlas positions file");
					chkAtlas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
							// The three template fields appear only while the atlas option is
							// checked.
							lineAtlas.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					});
					atlas.addView(chkAtlas);

					lineAtlas = new LinearLayout(ctx);
					moreOptionsLayout.addView(lineAtlas);
					lineAtlas.setVisibility(View.GONE);
					{
						etAtlas = new EditText(ctx);
						// Default atlas header template containing the $filename and $entries
						// placeholders; its text goes unchanged to createCollage.
						etAtlas.setText(
								"$filename\n" +
										"format: RGBA8888\n" +
										"filter: Nearest,Nearest\n" +
										"repeat: none\n" +
										"$entries");
						lineAtlas.addView(etAtlas);
						AH.setWH(etAtlas, ViewGroup.LayoutParams.MATCH_PARENT, 70, 1);

						etAtlasEntry = new EditText(ctx);
						// Default per-image entry template with $name, $x, $y, $w, $h, and a
						// $9patchinfo slot between size and orig.
						etAtlasEntry.setText(
								"$name\n" +
								"  rotate: false\n" +
								"  xy: $x, $y\n" +
								"  size: $w, $h\n" +
								"$9patchinfo" +
								"  orig: $w, $h\n" +
								"  offset: 0, 0\n" +
								"  index: -1\n");
						lineAtlas.addView(etAtlasEntry);
						AH.setWH(etAtlasEntry, ViewGroup.LayoutParams.MATCH_PARENT, 70, 1);

						etAtlasEntry9P = new EditText(ctx);
						// Default nine-patch lines using the split ($sl…$sb) and pad ($pl…$pb)
						// placeholders.
						etAtlasEntry9P.setText(
								"  split: $sl, $sr, $st, $sb\n" +
								"  pad: $pl, $pr, $pt, $pb\n");
						lineAtlas.addView(etAtlasEntry9P);
						AH.setWH(etAtlasEntry9P, ViewGroup.LayoutParams.MATCH_PARENT, 70, 1);
					}
				}
			}

			LinearLayout dst = new LinearLayout(ctx);
			main.addView(dst);
			{
				tvImages = new TextView(ctx);
				tvImages.setText("Save collage to:");
				tvImages.setPadding(0, 0, DIM.pxFromDp(ctx, 10), 0);
				dst.addView(tvImages);
				tvDstPath = new TextView(ctx);
				tvDstPath.setText("No path chosen");
				// Fixed 420dp width, with 50dp right padding, leaves room for long paths before
				// the Browse button.
				tvDstPath.setWidth(DIM.pxFromDp(ctx, 420));
				tvDstPath.setPadding(0, 0, DIM.pxFromDp(ctx, 50), 0);
				dst.addView(tvDstPath);
				Button btnBrowse = new Button(ctx);
				btnBrowse.setText("Browse...");
				btnBrowse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// Launches a chooser for the output image; the result comes back
							// through onDstSelected.
							BEFragment.showCollageImageSelectionActivityChooser(activity);
						} catch (ActivityNotFoundException ex) {
							dialog("No apps found to open image, please install some image apps first.", "No open apps found");
						}
					}
				});
				dst.addView(btnBrowse);
			}
		}
		return main;
	}

	/**
	 * The match is case-insensitive because of the lowercasing with Locale.US: "PHOTO.JPG" passes,
	 * while "a.jpeg" and "a.webp" do not.
	 */
	boolean isImageFilePath(String fileName) {
		String lc = fileName.toLowerCase(Locale.US);
		if(lc.endsWith(".png")) return true;
		if(lc.endsWith(".jpg")) return true;
		if(lc.endsWith(".bmp")) return true;
		if(lc.endsWith(".gif")) return true;
		if(lc.endsWith(".tif")) return true;
		if(lc.endsWith(".dds")) return true;
		return false;
	}

	/**
	 * The host is cast without a check, so this dialog requires a BEActivity host; any other host
	 * throws ClassCastException.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = getActivity();
		activity = (BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?>>, BEState>) ctx;
		setStyle(DialogFragment.STYLE_NORMAL, activity.app.settThemeResid);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Keeps the fragment across configuration changes, which is why onDestroyView clears the
		// dismiss listener.
		setRetainInstance( true );

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_dialer);
		builder.setTitle("Collage Maker");

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Stops with a message when fewer than two entries are checked.
				if(countSelected() < 2) {
					activity.frag.msg("Please select at least 2 files");
					return;
				}

				// Builds a separate list of new Item objects, one constructed from each checked
				// item, in grid order.
				List<ChecksList.Item> selectedList = new ArrayList<ChecksList.Item>();
				for(ChecksList.Item item : checksList.getItems())
					if(item.checked)
						selectedList.add(new ChecksList.Item(item));

				// The fields are parsed as typed. Non-numeric text stops with a message, before
				// createCollage is called.
				int cw, ch;
				float imgSize;
				try {
					cw = Integer.parseInt(etWidth.getText().toString());
					ch = Integer.parseInt(etHeight.getText().toString());
					// For example, "50" gives 0.5 and "abc" ends in the catch below.
					imgSize = Float.parseFloat(etResize.getText().toString()) / 100;
				} catch (NumberFormatException ex) {
					activity.frag.msg("Please enter numeric width, height and size");
					return;
				}

				// All three atlas strings are null when the atlas box is unchecked, which tells
				// createCollage to skip the atlas.
				String atlas = chkAtlas.isChecked() ? etAtlas.getText().toString() : null;
				String atlasFrame = chkAtlas.isChecked() ? etAtlasEntry.getText().toString() : null;
				String atlasFrame9P = chkAtlas.isChecked() ? etAtlasEntry9P.getText().toString() : null;

				// dstPath may still be null here if neither onFolderSelected nor onDstSelected has
				// run.
				activity.frag.createCollage(selectedList, cw, ch, dstPath, imgSize, atlas, atlasFrame, atlasFrame9P);

				dialog.cancel();
			}
		});

		View main = init(ctx);
		builder.setView(main);

		return builder.create();
	}

	/**
	 * Defers to the default; the content comes from onCreateDialog through builder.setView.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Like the base dialog class, it detaches the dismiss listener and message of a retained
	 * dialog before its view is destroyed.
	 */
	@SuppressWarnings("deprecation")
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Called with the chosen output path; it overrides the default that onFolderSelected set.
	 */
	public void onDstSelected(String dst) {
		dstPath = dst;
		tvDstPath.setText(dstPath);
	}

	/**
	 * Fills the grid from a folder, or from the folder that contains a given file, then sets the
	 * default output to collage.png in that folder. For "/pics/a.png", every image in /pics is
	 * added, and the destination becomes "/pics/collage.png".
	 */
	public void onFolderSelected(String path) {
		// Creates an adapter if the current grid has none, so the items added below have somewhere
		// to go.
		if(checksList.getAdapter() == null)
			checksListAdapter = checksList.createAdapter();

		if(path != null) {
			File   folder = new File(path);
			// A file path is replaced by its parent folder, and the path string is updated to
			// match for building child paths.
			if (folder.isFile()) {
				folder = folder.getParentFile();
				path = folder.getAbsolutePath();
			}

			if (folder != null) {
				String[] files = folder.list();
				if (files != null) {
					for (String file : files) {
						File img = new File(path + "/" + file);
						// Subfolders, other non-files and hidden entries are skipped.
						if(!img.isFile() || img.isHidden())
							continue;
						if(isImageFilePath(file))
							checksList.add(new ChecksList.Item(file, img.getAbsolutePath(), !file.equals("collage.png")));
					}
				}
			}
		}

		updateSelectionInfo();

		dstPath = path + "/collage.png";
		tvDstPath.setText(dstPath);

		Size d = AH.getDeviceSize(activity);
		// On screens under 720dp high the options are collapsed, so the freshly filled grid is
		// visible.
		if(DIM.dpFromPx(activity, d.height) < 720.0F) {
			chkMore.setChecked(false);
			toggleMoreOptions(false);
		}
	}

	public void onStart() {
		D.w("");
		super.onStart();
	}

	/**
	 * Shows or hides the extra options. On screens under 720dp high the grid is hidden while they
	 * show: at 640dp with show true the grid is GONE, and at 800dp it stays visible.
	 */
	protected void toggleMoreOptions(boolean show) {
		moreOptionsLayout.setVisibility(show ? View.VISIBLE : View.GONE);

		Size d = AH.getDeviceSize(activity);
		checksList.setVisibility(show && DIM.dpFromPx(activity, d.height) < 720.0F ? View.GONE : View.VISIBLE);
	}

	/**
	 * Called after each grid click and after a folder loads, so the count tracks the checked
	 * items.
	 */
	protected void updateSelectionInfo() {
		tvSelected.setText(String.valueOf(countSelected()));
	}
}
