/*
 * Collects the shader programs that every filter preset queues and compiles each program's final
 * vertex and fragment source with the external glslangValidator tool. allPresetPrograms opens a
 * small document, reads each listed effect's tool info out of the shortcut groups and adds the
 * three unlisted tools. It then creates every preset's filter on the document worker and gathers
 * the programs from the passes that filter queues. The test turns each program's molds into source
 * text through TProgram's private methods, removes duplicate texts, writes each one to a temporary
 * file named for its stage, and reports every failure together.
 */
package com.solvelin.TextureEditor.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.ImageEditor.activities.editor.EditorTestBase;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.TextureEditor.tools.filters.BulgeTool;
import com.solvelin.TextureEditor.tools.filters.FilterTool;
import com.solvelin.TextureEditor.tools.filters.PlasmaTool;
import com.solvelin.TextureEditor.tools.filters.SwimTool;
import com.solvelin.TextureEditor.tools.shortcuts.Shortcut;
import com.solvelin.TextureEditor.tools.shortcuts.ShortcutGroup;
import com.solvelin.TextureEditor.tools.shortcuts.Shortcuts;
import com.solvelin.tengine.programs.TProgram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Every shader program the effects build, as the presets make them, passed through Khronos'
 * reference compiler (glslangValidator, GLSL ES 1.00), so shader faults show without a GPU.
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderSourcesTest extends EditorTestBase
{
	/**
	 * The programs of every preset of every effect (the 79 listed and the 3 unlisted). The effects
	 * list is built for an open editor.
	 */
	private List<FilterProgram> allPresetPrograms() throws Exception
	{
		// The 8 by 8 image only serves to open an editor, so that the effects list and the
		// document worker exist.
		openNewImage(8, 8, 0xFFFFFFFF);
		waitForLoaded();
		List<FilterTool.Info<?>> infos = new ArrayList<>();
		// toolInfo is a private field of the non-public ToolShortcut class, so it is reached by
		// name through reflection.
		Field toolInfo = Class.forName("com.solvelin.TextureEditor.tools.shortcuts.ToolShortcut").getDeclaredField("toolInfo");
		toolInfo.setAccessible(true);
		for (ShortcutGroup group : Shortcuts.FILTERS_GROUPS)
			for (Shortcut shortcut : group.getShortcuts())
				infos.add((FilterTool.Info<?>) toolInfo.get(shortcut));
		// Guards the count of listed effects before the three tools that are missing from the
		// shortcut groups are appended.
		assertEquals(79, infos.size());
		infos.add(BulgeTool.getNewInfo());
		infos.add(PlasmaTool.getNewInfo());
		infos.add(SwimTool.getNewInfo());

		// passes are queued on a GL thread, as the painter does
		List<FilterProgram> programs = new ArrayList<>();
		// A one-slot array carries a throwable out of the worker lambda, so that it can be
		// rethrown on the test thread.
		Throwable[] error = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		document().runInWorkerAsync(() -> {
			try {
				Rect bounds = new Rect(0, 0, 640, 480);
				for (FilterTool.Info<?> info : infos)
					for (Filter.PresetBase<?> preset : info.getPresets()) {
						// A fresh queue sized to the 640 by 480 bounds is used for each preset, so
						// passes from different presets never mix.
						FilterPassQueue queue = new FilterPassQueue(new RectF(bounds));
						preset.createFilter(bounds).queuePasses(queue);
						// A filter that has several passes adds one program for each pass.
						for (int i = 0; i < queue.size(); i++)
							programs.add(queue.get(i).filterProgram);
					}
			} catch (Throwable t) {
				error[0] = t;
			}
			// Counted down whether or not an error was caught, so the waitFor below always ends.
			done.countDown();
		});
		waitFor("the passes", () -> done.getCount() == 0);
		if (error[0] != null)
			throw new AssertionError(error[0]);
		return programs;
	}

	@Test
	public void everyShaderCompiles() throws Exception
	{
		// These private methods turn a program's molds into the final shader text that the
		// compiler has to accept.
		Method vertexSource = TProgram.class.getDeclaredMethod("_getVertexShaderSource", String.class);
		Method fragmentSource = TProgram.class.getDeclaredMethod("_getFragmentShaderSource", String.class);
		Field vertexMold = TProgram.class.getDeclaredField("vertexMold");
		Field fragmentMold = TProgram.class.getDeclaredField("fragmentMold");
		for (java.lang.reflect.AccessibleObject o : new java.lang.reflect.AccessibleObject[]{vertexSource, fragmentSource, vertexMold, fragmentMold})
			o.setAccessible(true);

		// source -> the program it came from; the same text is checked once
		Map<String, String> sources = new LinkedHashMap<>();
		for (FilterProgram program : allPresetPrograms()) {
			String name = program.getClass().getName();
			// The suffix is a GLSL comment, so it does not change compilation, and it keeps
			// identical vertex and fragment texts apart as separate keys. A repeated key keeps its
			// first position in the LinkedHashMap, but its value becomes the latest program's
			// name.
			sources.put((String) vertexSource.invoke(program, vertexMold.get(program)) + "\n//vert", name);
			sources.put((String) fragmentSource.invoke(program, fragmentMold.get(program)) + "\n//frag", name);
		}
		// A lower bound that catches a collection step that silently gathered almost nothing.
		assertTrue(sources.size() > 100);

		File dir = Files.createTempDirectory("shaders").toFile();
		StringBuilder failures = new StringBuilder();
		int n = 0;
		for (Map.Entry<String, String> e : sources.entrySet()) {
			// The stage becomes the file extension, from which glslangValidator picks the shader
			// stage.
			String stage = e.getKey().endsWith("//vert") ? "vert" : "frag";
			// The running counter gives each temporary file a name of its own.
			File file = new File(dir, (n++) + "." + stage);
			Files.write(file.toPath(), e.getKey().getBytes(StandardCharsets.UTF_8));
			// Failures are gathered rather than thrown at once, so a single run lists every shader
			// that fails.
			String out = glslang(file);
			if (out != null)
				failures.append(e.getValue()).append(' ').append(stage).append(":\n").append(out).append('\n');
			file.delete();
		}
		dir.delete();
		if (failures.length() > 0)
			fail(failures.toString());
	}

	/** null when the shader compiles, else the compiler's report. */
	private static String glslang(File shader) throws IOException, InterruptedException
	{
		Process p;
		try {
			// Merging stderr into stdout lets a single read collect the whole report, and reading
			// it before waiting keeps the process from blocking on a full pipe.
			p = new ProcessBuilder("glslangValidator", shader.getPath()).redirectErrorStream(true).start();
		} catch (IOException e) {
			// Without the tool on the PATH, the test fails with this message instead of an
			// IOException.
			throw new AssertionError("glslangValidator is needed (Debian package glslang-tools)", e);
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue("glslangValidator hangs", p.waitFor(60, TimeUnit.SECONDS));
		// Any nonzero exit code counts as a failure, and the merged output is returned as the
		// report.
		return p.exitValue() == 0 ? null : out;
	}
}
