package com.solvelin.appsupport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationStateTest {

	private static TEApplication app() {
		return (TEApplication) RuntimeEnvironment.getApplication();
	}

	/** Forgets the state in memory, as a new process would start without it */
	private static void restartProcess(TEApplication app) {
		ReflectionHelpers.setField(app, "state", null);
	}

	/** The state written on persist is the one a restarted app reads back */
	@Test
	public void stateWrittenIsReadBackAfterRestart() {
		TEApplication app = app();
		TEApplicationState state = app.getState();
		assertNull(state.getUserManualLayersShow());
		state.setUserManualLayersShow(true);
		app.persistState(false);
		assertTrue(app.getStateFile().exists());

		restartProcess(app);
		assertNull(app.getStateIfAny());
		app.restoreOrCreateState();
		TEApplicationState restored = app.getState();
		assertNotSame(state, restored);
		assertEquals(Boolean.TRUE, restored.getUserManualLayersShow());
	}

	/** A state file that can't be read (another version, damaged) is dropped for a new state */
	@Test
	public void unreadableStateFileGivesANewState() throws Exception {
		TEApplication app = app();
		File stateFile = app.getStateFile();
		stateFile.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(stateFile);
		os.write(new byte[]{7, 1, 2, 3});
		os.close();

		restartProcess(app);
		app.restoreOrCreateState();
		assertNull(app.getState().getUserManualLayersShow());
		assertFalse(stateFile.exists());
	}

	/** Reset drops the state and its file; persist ids never repeat */
	@Test
	public void resetDropsStateAndPersistIdsGrow() {
		TEApplication app = app();
		app.getState().setUserManualLayersShow(false);
		app.persistState(false);
		app.resetState();
		assertFalse(app.getStateFile().exists());
		assertNull(app.getState().getUserManualLayersShow());

		int first = app.getNextPersistUniqueId();
		assertTrue(app.getNextPersistUniqueId() > first);
	}
}
