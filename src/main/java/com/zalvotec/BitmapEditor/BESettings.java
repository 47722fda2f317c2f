package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.os.Build;

import com.solvelin.appsupport.helper.EH;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.helpers.Str;

import java.io.File;

/**
 * Central class for checking various available resources and settings.
 */
public class BESettings {

	public static String STORAGE_PATH; // Internal storage directory picture folder
	public static String STORAGE_VM_PATH; // Internal storage directory where the virtual memory stores all data

	/**
	 * Choose from a few options, with an optional absolute path in settingsValue, and return result or throw exception.
	 * A relative settingsValue replaces dirname in the search over dirs.
	 * @param settingsValue - settings value for absolute or relative path
	 * @param dirname - the main dir to be created on a possible root.
	 * @param pathSuffix - the suffix relative to the dirs to be created
	 * @param dirs - the possible roots, tried in order
	 * @return the first writeable directory found
	 */
	protected static File _chooseDir(String settingsValue, final String dirname, String pathSuffix, final File... dirs) {
		// Tries to make the path a writable directory. A failure is logged only when the path is
		// outside the first root or the SDK is below 19, so failures under the first root on SDK
		// 19 and later are not reported.
		Function1<Boolean, File> checker = new Function1<Boolean, File>() {
			@Override
			public Boolean run(File path) {
				if (EH.tryMakeWritableDir(path)) return true;
				boolean b = Build.VERSION.SDK_INT >= 19 && path != null && dirs[0] != null && path.getAbsolutePath().startsWith(dirs[0].getAbsolutePath());
				// failed for ALL CONDITIONS => send error log
				if (b == false) BEA.sendDebugEvent("BESettings.initStorageDirectory() failed path creation", ErrorDescriptor.getStandardInfo()
						+ ", path=" + path + ", settingsValue=" + settingsValue + ", dirname=" + dirname + ", pathSuffix=" + pathSuffix + ", dirs=[" + Str.join(", ", dirs) + "]");
				return false;
			}
		};

		// The default subpath is dirname plus pathSuffix. A relative setting replaces dirname but
		// keeps the suffix, so "my" with suffix "/vm" searches "/my/vm" under each root.
		String sub = dirname + pathSuffix;
		if (Str.isEmpty(settingsValue) == false) {
			// try absolute settingsValue
			if (new File(settingsValue).isAbsolute()) {
				File dir = new File(settingsValue);
				// An absolute setting that cannot be made writable falls through to the search
				// over dirs with the default subpath.
				if (checker.run(dir)) return dir;
			}
			// try relative settingsValue
			else sub = "/" + settingsValue + pathSuffix;
		}
		// try all auto-found paths
		for (int i = 0; i < dirs.length; i++) {
			// A null root entry is handed to the checker unchanged.
			File dir = dirs[i] != null && sub != null
					? new File(dirs[i].getAbsolutePath(), sub)
					: dirs[i];
			if (checker.run(dir)) return dir;
		}
		BEA.sendDebugEvent("BESettings.initStorageDirectory() no path found", "");
		// Reached only when every candidate failed. initStorageDirectory does not catch this.
		throw new RuntimeException("Writeable path could not be found");
	}


	/**
	 * Does nothing when the VM path is unset or not a directory. The camera file is always kept.
	 */
	public static void clearVM() {
		if (BESettings.STORAGE_VM_PATH == null || BESettings.STORAGE_VM_PATH.length() == 0)
			return;
		File dir = new File(BESettings.STORAGE_VM_PATH);
		if (dir.isDirectory() == false) return;
		for (File f: dir.listFiles()) {
			String n = f.getName();
			if (n.equals(BEActivity.STORAGE_VM_CAMERA_FILENAME) == false && n.matches(".*\\.db"))
				f.delete();
		}
	}

	public static void initStorageDirectory(Context context, String settingsStorageDir, String settingsPathVm) {
		String storagaDirname = context.getResources().getString(R.string.storage_dirname);
		String storagaVmDirname = context.getResources().getString(R.string.storage_vm_dirname);

		// Both searches use the storage dirname. The VM directory is that dirname plus "/" and the
		// VM dirname, searched under the cache roots instead of the picture roots.
		STORAGE_PATH = _chooseDir(settingsStorageDir, storagaDirname, "", EH.getPossibleStorageDirs(context, EH.DIRECTORY_PICTURES)).getAbsolutePath();
		STORAGE_VM_PATH = _chooseDir(settingsPathVm, storagaDirname, "/" + storagaVmDirname, EH.getPossibleCacheDirs(context)).getAbsolutePath();
	}

}
