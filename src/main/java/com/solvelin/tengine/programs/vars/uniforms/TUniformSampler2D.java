package com.solvelin.tengine.programs.vars.uniforms;

import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;
import com.solvelin.tengine.textures.TTexture;

/**
 * A {@link TUniform} binding a 2D texture to the texture unit given by samplerPos.<br>
 * 
 * Valid as type "sampler2D".<br>
 */
public class TUniformSampler2D extends TUniform {

	private static final long serialVersionUID = 905558007868230383L;

	/** Must be set before the uniform is used, otherwise {@link #use(TContextShare)} throws */
	protected TTexture texture;

	// texture unit index to bind this sampler to
	private int samplerPos;

	public TUniformSampler2D() {
		this(0);
	}

	public TUniformSampler2D(int samplerPos) {
		this.samplerPos = samplerPos;
	}

	private TUniformSampler2D(int samplerPos, TTexture texture) {
		this.samplerPos = samplerPos;
		this.texture = texture;
	}

	@Override
	public void disuse(TContextShare context) {
		int location = locationGPUIDs.get(context);
		// A location of -1 means nothing is sent or unbound for this context.
		if (location == -1) return;

		// clear the active texture unit and texture
		int texUnit = GL_TEXTURE0 + samplerPos;
		// GL_TEXTURE0 + samplerPos stays the active unit after this call.
		XGL.glActiveTexture(texUnit);
		XGL.glBindTexture (GL_TEXTURE_2D, 0);
	}

	@Override
	public TVariable duplicate() {
		// Shares the texture reference without copying the texture. Because equals compares
		// texture identity, the duplicate equals the original.
		return new TUniformSampler2D(samplerPos, texture);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof TUniformSampler2D) && (((TUniformSampler2D) o).texture == texture);
	}

	public TTexture get() {
		return texture;
	}

	@Override
	public float getOrder() {
		// Adds 100 plus the unit index, so unit 2 gives the base order + 102. Samplers on
		// different units get distinct values.
		return super.getOrder() + 100 + samplerPos;
	}

	public int getSamplerPos() {
		return samplerPos;
	}

	@Override
	public String getType() {
		return "sampler2D";
	}

	@Override
	public int hashCode() {
		TTexture t = get();
		// Samplers that are equal share one texture reference, so they get the same visual hash. A
		// missing texture hashes to 0.
		return t != null ? t.getVisualHash() : 0;
	}

	/** Copies the texture reference of the given sampler */
	public void set(TUniformSampler2D d) {
		this.texture = d.texture;
	}

	/** Must be set before the uniform is used, otherwise {@link #use(TContextShare)} throws */
	public void set(TTexture t) {
		this.texture = t;
	}

	@Override
	public String toString() {
		return OH.format(this, true, "name=%s, texture=%s, samplerPos=%d",
				name, texture, samplerPos);
	}

	@Override
	public void use(TContextShare context) {
		int location = locationGPUIDs.get(context);
		if (location == -1) return;

		// set active texture index to this.samplerPosition
		if (texture != null) {
			int texUnit = GL_TEXTURE0 + samplerPos;
			XGL.glActiveTexture(texUnit);
			// set the sampler to this texture
			XGL.glBindTexture (GL_TEXTURE_2D, texture.getTextureGPUID());
		} else
			throw new IllegalStateException("Texture not set in " + this);

		// set variable to which sampler is bound in program
		XGL.glUniform1i(location, samplerPos);
	}

}
