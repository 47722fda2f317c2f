/*
 * Mirrors the engine's GLES20 calls one to one, so engine code can call XGL in place of GLES20 and
 * gain optional call tracing with the same arguments and results. Each wrapper passes its
 * arguments through unchanged, makes the GL call first and only afterwards, when
 * XGLH.CHECK_ALL_ERRORS is true, hands XGLH the call name, its arguments and any result. Wrappers
 * that return a value keep it in a local, so the same value is shown after "->" and returned.
 * Wrappers that fill an array or buffer post it after the call, so the text shows what GL wrote.
 * Like GLES20 itself, every call needs a current GL context on the calling thread.
 */
package com.solvelin.tengine.gl;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * Static wrappers around the GLES20 calls the engine makes. Each one calls GLES20 and then posts
 * its call text to XGLH, which checks for GL errors when XGLH.CHECK_ALL_ERRORS is on. The text is
 * built only then.
 */
public class XGL {

	/**
	 * The argument is a unit enum, not an index: unit 2 is GL_TEXTURE0 + 2. Later glBindTexture
	 * and glGenerateMipmap calls act on the unit chosen here.
	 */
	static public void glActiveTexture(int texture) {
		GLES20.glActiveTexture(texture);
		// The flag is tested after the GL call has run, so posting never delays or changes the
		// call itself.
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glActiveTexture(texture: " + XGLH.arge(texture) + ")");
	}

	static public void glAttachShader(int program, int shader) {
		GLES20.glAttachShader(program, shader);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glAttachShader(program: " + program + ", shader: " + shader + ")");
	}

	/**
	 * Buffer 0 unbinds the target. What is bound to GL_ARRAY_BUFFER here is the buffer that later
	 * glVertexAttribPointer offsets refer to.
	 */
	static public void glBindBuffer(int target, int buffer) {
		GLES20.glBindBuffer(target, buffer);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glBindBuffer(target: " + XGLH.arge(target) + ", buffer: " + buffer + ")");
	}

	/**
	 * Framebuffer 0 returns drawing to the default framebuffer of the surface.
	 */
	static public void glBindFramebuffer(int target, int framebuffer) {
		GLES20.glBindFramebuffer(target, framebuffer);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glBindFramebuffer(target: " + XGLH.arge(target) + ", framebuffer: " + framebuffer + ")");
	}

	static public void glBindTexture(int target, int texture) {
		GLES20.glBindTexture(target, texture);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glBindTexture(target: " + XGLH.arge(target) + ", texture: " + texture + ")");
	}

	static public void glBlendEquationSeparate(int modeRGB, int modeAlpha) {
		GLES20.glBlendEquationSeparate(modeRGB, modeAlpha);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glBlendEquationSeparate(modeRGB: " + XGLH.arge(modeRGB) + ", modeAlpha: " + XGLH.arge(modeAlpha) + ")");
	}

	/**
	 * Color and alpha get their own factor pairs, so alpha can be blended differently from color.
	 */
	static public void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
		GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glBlendFuncSeparate(srcRGB: " + XGLH.arge(srcRGB) + ", dstRGB: " + XGLH.arge(dstRGB) + ", srcAlpha: " + XGLH.arge(srcAlpha) + ", dstAlpha: " + XGLH.arge(dstAlpha) + ")");
	}

	/**
	 * The size is in bytes, not elements: 6 floats need size 24.
	 */
	static public void glBufferData(int target, int size, Buffer data, int usage) {
		GLES20.glBufferData(target, size, data, usage);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glBufferData(target: " + XGLH.arge(target) + ", size: " + size + ", data: " + XGLH.argb(data) + ", usage: " + XGLH.arge(usage) + ")");
	}

	static public int glCheckFramebufferStatus(int target) {
		// The status is GL_FRAMEBUFFER_COMPLETE only when the attachments are usable. Any other
		// value names the reason.
		int toreturn = GLES20.glCheckFramebufferStatus(target);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glCheckFramebufferStatus(target: " + XGLH.arge(target) + ") -> " + XGLH.arge(toreturn));
		return toreturn;
	}

	/**
	 * The mask is a bit mask such as GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT. It goes through
	 * argh, while single enums go through arge.
	 */
	static public void glClear(int mask) {
		GLES20.glClear(mask);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glClear(mask: " + XGLH.argh(mask) + ")");
	}

	static public void glClearColor(float red, float green, float blue, float alpha) {
		GLES20.glClearColor(red, green, blue, alpha);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glClearColor(red: " + red + ", green: " + green + ", blue: " + blue + ", alpha: " + alpha + ")");
	}

	static public void glCompileShader(int shader) {
		GLES20.glCompileShader(shader);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glCompileShader(shader: " + shader + ")");
	}

	static public int glCreateProgram() {
		// GL returns 0 when it could not create a program. The 0 is posted and returned like any
		// other name.
		int toreturn = GLES20.glCreateProgram();
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glCreateProgram() -> " + toreturn);
		return toreturn;
	}

	static public int glCreateShader(int type) {
		// The result is 0 on failure, as with glCreateProgram.
		int toreturn = GLES20.glCreateShader(type);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glCreateShader(type: " + XGLH.arge(type) + ") -> " + toreturn);
		return toreturn;
	}

	/**
	 * Deletes n names read from framebuffers starting at offset. The array still holds those
	 * names, so the posted text shows which were deleted.
	 */
	static public void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
		GLES20.glDeleteFramebuffers(n, framebuffers, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glDeleteFramebuffers(n: " + n + ", framebuffers: " + XGLH.arga(framebuffers) + ", offset: " + offset + ")");
	}

	/**
	 * A program that is current is only flagged. GL frees it once another program is used.
	 */
	static public void glDeleteProgram(int program) {
		GLES20.glDeleteProgram(program);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glDeleteProgram(program: " + program + ")");
	}

	/**
	 * A shader still attached to a program is deleted only when it is detached, so deleting it
	 * right after linking is allowed.
	 */
	static public void glDeleteShader(int shader) {
		GLES20.glDeleteShader(shader);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glDeleteShader(shader: " + shader + ")");
	}

	static public void glDeleteTextures(int n, int[] textures, int offset) {
		GLES20.glDeleteTextures(n, textures, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glDeleteTextures(n: " + n + ", textures: " + XGLH.arga(textures) + ", offset: " + offset + ")");
	}

	static public void glDisable(int cap) {
		GLES20.glDisable(cap);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glDisable(cap: " + XGLH.arge(cap) + ")");
	}

	static public void glDisableVertexAttribArray(int index) {
		GLES20.glDisableVertexAttribArray(index);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glDisableVertexAttribArray(index: " + index + ")");
	}

	static public void glDrawArrays(int mode, int first, int count) {
		GLES20.glDrawArrays(mode, first, count);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glDrawArrays(mode: " + XGLH.arge(mode) + ", first: " + first + ", count: " + count + ")");
	}

	static public void glEnable(int cap) {
		GLES20.glEnable(cap);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glEnable(cap: " + XGLH.arge(cap) + ")");
	}

	static public void glEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glEnableVertexAttribArray(index: " + index + ")");
	}

	/**
	 * Blocks until every earlier command has completed. glFlush below only submits the commands
	 * and does not wait.
	 */
	static public void glFinish() {
		GLES20.glFinish();
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glFinish()");
	}

	static public void glFlush() {
		GLES20.glFlush();
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glFlush()");
	}

	static public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
		GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glFramebufferTexture2D(target: " + XGLH.arge(target) + ", attachment: " + XGLH.arge(attachment) + ", textarget: " + XGLH.arge(textarget) + ", texture: " + texture + ", level: " + level + ")");
	}

	/**
	 * GL writes n new names into buffers from offset. Because the text is built after the call, it
	 * shows the generated names: with n 1 and offset 0 the new name is in buffers[0]. The same
	 * holds for the two glGen calls below.
	 */
	static public void glGenBuffers(int n, int[] buffers, int offset) {
		GLES20.glGenBuffers(n, buffers, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGenBuffers(n: " + n + ", buffers: " + XGLH.arga(buffers) + ", offset: " + offset + ")");
	}

	static public void glGenFramebuffers(int n, int[] framebuffers, int offset) {
		GLES20.glGenFramebuffers(n, framebuffers, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGenFramebuffers(n: " + n + ", framebuffers: " + XGLH.arga(framebuffers) + ", offset: " + offset + ")");
	}

	static public void glGenTextures(int n, int[] textures, int offset) {
		GLES20.glGenTextures(n, textures, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGenTextures(n: " + n + ", textures: " + XGLH.arga(textures) + ", offset: " + offset + ")");
	}

	/**
	 * Works on the texture bound to target on the active unit. Level 0 has to be uploaded first.
	 */
	static public void glGenerateMipmap(int target) {
		GLES20.glGenerateMipmap(target);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGenerateMipmap(target: " + XGLH.arge(target) + ")");
	}

	static public int glGetAttribLocation(int program, String name) {
		// The result is -1 when the linked program has no active attribute of that name.
		int toreturn = GLES20.glGetAttribLocation(program, name);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGetAttribLocation(program: " + program + ", name: " + XGLH.args(name) + ") -> " + toreturn);
		return toreturn;
	}

	static public void glGetIntegerv(int pname, int[] params, int offset) {
		// GL fills params from offset before the text is built, so the posted array holds the
		// queried value.
		GLES20.glGetIntegerv(pname, params, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGetIntegerv(pname: " + XGLH.arge(pname) + ", params: " + XGLH.arga(params) + ", offset: " + offset + ")");
	}

	static public String glGetProgramInfoLog(int program) {
		// After glLinkProgram, this log holds the link errors. GL_LINK_STATUS, read through
		// glGetProgramiv, tells whether the link failed.
		String toreturn = GLES20.glGetProgramInfoLog(program);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGetProgramInfoLog(program: " + program + ") -> " + XGLH.args(toreturn));
		return toreturn;
	}

	static public void glGetProgramiv(int program, int pname, int[] params, int offset) {
		GLES20.glGetProgramiv(program, pname, params, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGetProgramiv(program: " + program + ", pname: " + XGLH.arge(pname) + ", params: " + XGLH.arga(params) + ", offset: " + offset + ")");
	}

	static public String glGetShaderInfoLog(int shader) {
		// After glCompileShader, this log holds the compile errors. GL_COMPILE_STATUS through
		// glGetShaderiv tells whether compiling failed.
		String toreturn = GLES20.glGetShaderInfoLog(shader);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGetShaderInfoLog(shader: " + shader + ") -> " + XGLH.args(toreturn));
		return toreturn;
	}

	static public void glGetShaderiv(int shader, int pname, int[] params, int offset) {
		GLES20.glGetShaderiv(shader, pname, params, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGetShaderiv(shader: " + shader + ", pname: " + XGLH.arge(pname) + ", params: " + XGLH.arga(params) + ", offset: " + offset + ")");
	}

	static public int glGetUniformLocation(int program, String name) {
		// The result is -1 when there is no active uniform of that name, for instance one the
		// compiler dropped as unused. GL ignores glUniform calls that get location -1.
		int toreturn = GLES20.glGetUniformLocation(program, name);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glGetUniformLocation(program: " + program + ", name: " + XGLH.args(name) + ") -> " + toreturn);
		return toreturn;
	}

	static public void glLinkProgram(int program) {
		GLES20.glLinkProgram(program);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glLinkProgram(program: " + program + ")");
	}

	/**
	 * The origin is the bottom-left corner. The buffer must hold every pixel: with GL_RGBA and
	 * GL_UNSIGNED_BYTE that is 4 bytes each, so 100 by 50 pixels need 20000 bytes.
	 */
	static public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		GLES20.glReadPixels(x, y, width, height, format, type, pixels);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glReadPixels(x: " + x + ", y: " + y + ", width: " + width + ", height: " + height + ", format: " + XGLH.arge(format) + ", type: " + XGLH.arge(type) + ", pixels: " + XGLH.argb(pixels) + ")");
	}

	/**
	 * Has an effect only while GL_SCISSOR_TEST is enabled. y counts from the bottom.
	 */
	static public void glScissor(int x, int y, int width, int height) {
		GLES20.glScissor(x, y, width, height);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glScissor(x: " + x + ", y: " + y + ", width: " + width + ", height: " + height + ")");
	}

	static public void glShaderSource(int shader, String string) {
		GLES20.glShaderSource(shader, string);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glShaderSource(shader: " + shader + ", string: " + XGLH.args(string) + ")");
	}

	static public void glTexParameterf(int target, int pname, float param) {
		GLES20.glTexParameterf(target, pname, param);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glTexParameterf(target: " + XGLH.arge(target) + ", pname: " + XGLH.arge(pname) + ", param: " + param + ")");
	}

	/**
	 * Sets the uniform of the program in use, so glUseProgram has to come first. The same holds
	 * for every glUniform wrapper below.
	 */
	static public void glUniform1f(int location, float x) {
		GLES20.glUniform1f(location, x);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform1f(location: " + location + ", x: " + x + ")");
	}

	/**
	 * count is in elements, so the 2fv and 4fv variants read 2 * count and 4 * count floats
	 * starting at offset.
	 */
	static public void glUniform1fv(int location, int count, float[] v, int offset) {
		GLES20.glUniform1fv(location, count, v, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform1fv(location: " + location + ", count: " + count + ", v: " + XGLH.arga(v) + ", offset: " + offset + ")");
	}

	static public void glUniform1i(int location, int x) {
		GLES20.glUniform1i(location, x);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform1i(location: " + location + ", x: " + x + ")");
	}

	static public void glUniform1iv(int location, int count, int[] v, int offset) {
		GLES20.glUniform1iv(location, count, v, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform1iv(location: " + location + ", count: " + count + ", v: " + XGLH.arga(v) + ", offset: " + offset + ")");
	}

	static public void glUniform2f(int location, float x, float y) {
		GLES20.glUniform2f(location, x, y);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform2f(location: " + location + ", x: " + x + ", y: " + y + ")");
	}

	static public void glUniform2fv(int location, int count, float[] v, int offset) {
		GLES20.glUniform2fv(location, count, v, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform2fv(location: " + location + ", count: " + count + ", v: " + XGLH.arga(v) + ", offset: " + offset + ")");
	}

	static public void glUniform2i(int location, int x, int y) {
		GLES20.glUniform2i(location, x, y);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform2i(location: " + location + ", x: " + x + ", y: " + y + ")");
	}

	static public void glUniform3f(int location, float x, float y, float z) {
		GLES20.glUniform3f(location, x, y, z);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform3f(location: " + location + ", x: " + x + ", y: " + y + ", z: " + z + ")");
	}

	static public void glUniform4fv(int location, int count, float[] v, int offset) {
		GLES20.glUniform4fv(location, count, v, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniform4fv(location: " + location + ", count: " + count + ", v: " + XGLH.arga(v) + ", offset: " + offset + ")");
	}

	/**
	 * In GLES 2.0 transpose must be false. With count 1, this reads 4 floats from value[offset].
	 * The 3fv and 4fv variants below read 9 and 16.
	 */
	static public void glUniformMatrix2fv(int location, int count, boolean transpose, float[] value, int offset) {
		GLES20.glUniformMatrix2fv(location, count, transpose, value, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniformMatrix2fv(location: " + location + ", count: " + count + ", transpose: " + transpose + ", value: " + XGLH.arga(value) + ", offset: " + offset + ")");
	}

	static public void glUniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset) {
		GLES20.glUniformMatrix3fv(location, count, transpose, value, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniformMatrix3fv(location: " + location + ", count: " + count + ", transpose: " + transpose + ", value: " + XGLH.arga(value) + ", offset: " + offset + ")");
	}

	static public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
		GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUniformMatrix4fv(location: " + location + ", count: " + count + ", transpose: " + transpose + ", value: " + XGLH.arga(value) + ", offset: " + offset + ")");
	}

	/**
	 * Program 0 leaves no program in use, and drawing then has no defined result.
	 */
	static public void glUseProgram(int program) {
		GLES20.glUseProgram(program);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glUseProgram(program: " + program + ")");
	}

	/**
	 * The outcome is read back through glGetProgramiv with GL_VALIDATE_STATUS. It depends on the
	 * GL state at that moment, so it is most useful just before a draw.
	 */
	static public void glValidateProgram(int program) {
		GLES20.glValidateProgram(program);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glValidateProgram(program: " + program + ")");
	}

	/**
	 * With the int variant, offset is a byte offset into the buffer bound to GL_ARRAY_BUFFER, and
	 * stride is in bytes. For interleaved xyz and uv floats, stride is 20 and the uv offset is 12.
	 */
	static public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glVertexAttribPointer(indx: " + indx + ", size: " + size + ", type: " + XGLH.arge(type) + ", normalized: " + normalized + ", stride: " + stride + ", offset: " + offset + ")");
	}

	/**
	 * x and y count from the bottom-left corner. Width and height are in pixels of the bound
	 * framebuffer, which glBindFramebuffer selects.
	 */
	static public void glViewport(int x, int y, int width, int height) {
		GLES20.glViewport(x, y, width, height);
		if (XGLH.CHECK_ALL_ERRORS)
			XGLH.post("glViewport(x: " + x + ", y: " + y + ", width: " + width + ", height: " + height + ")");
	}
}
