/*
 * Draws a square through a fragment shader loaded from internal files, optionally fed up to three
 * repeating textures. The shader and its textures are loaded on the first render call, which must
 * happen before hasUniform reads the shader sources. Each render sets only the uniforms whose
 * names appear in the shader text, installs the shader on the batch and draws a blank texture of
 * the given size through it.
 */
package com.velvenex.face.link.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.velvenex.face.smartwearapp.FaceUtils;

public class CustomShader {

    ShaderProgram shader;
    Texture texture1;
    String texture1Name;
    Texture texture2;
    String texture2Name;
    Texture texture3;
    String texture3Name;
    float size;
    float scale;
    String logTag = "CustomShader";
    String vertexSource;
    String fragmentSource;
    String vertexName;
    String fragmentName;

    public CustomShader(float size, float scale, String shaders) {

        // The list names the fragment shader first, then up to three textures. For example,
        // "waves,noise.png" gives "waves.frag" and texture1Name "noise.png". This constructor
        // always uses alpha.vert as the vertex shader.
        String[] parts = shaders.split(",");

        vertexName = "alpha.vert";
        fragmentName = parts[0] + ".frag";

        if (parts.length > 1)
            texture1Name = parts[1];
        if (parts.length > 2)
            texture2Name = parts[2];
        if (parts.length > 3)
            texture3Name = parts[3];

        this.size = size;
        this.scale = scale;

        FaceUtils.logDebug(logTag, "CustomShader", "CustomShader");
    }

    /**
     * Takes full shader file names and at most one texture.
     */
    public CustomShader(String vertexShader, String fragmentShader, String texture1, float size, float scale) {

        this.size = size;
        this.scale = scale;

        vertexName = vertexShader;
        fragmentName = fragmentShader;
        texture1Name = texture1;

        FaceUtils.logDebug(logTag, "CustomShader", "CustomShader");
    }

    public void render(com.badlogic.gdx.graphics.g2d.Batch batch) {

        Texture texture = new Texture((int) size, (int) size, Pixmap.Format.RGBA8888);

        if (shader == null) {
            load(batch);
        }

        float time = FaceUtils.getGlobalTime();

        shader.begin();


        // Channel units 2, 3 and 4 match the texture units that load binds texture1, texture2 and
        // texture3 to.
        if (texture1Name != null) {
            shader.setUniformi("iChannel0", 2);
        }
        if (texture2 != null)
            shader.setUniformi("iChannel1", 3);
        if (texture3 != null)
            shader.setUniformi("iChannel2", 4);

        // u_resolution takes precedence; iResolution is set only when u_resolution is absent.
        if (hasUniform("u_resolution"))
            shader.setUniformf("u_resolution", size, size, 0);
        else
        if (hasUniform("iResolution"))
            shader.setUniformf("iResolution", size, size, 0);

        if (hasUniform("iGlobalTime"))
            shader.setUniformf("iGlobalTime", time);

        if (hasUniform("iMouse"))
            shader.setUniformf("iMouse", size / 2f, size / 2f);

        shader.end();
        batch.setShader(shader);

        // Returns the active unit to 0 so the batch binds its own texture there, leaving the
        // channel textures bound on units 2 to 4.
        Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE0);
        batch.draw(texture, 0, 0);
        texture.dispose();

    }

    /**
     * A plain substring test on both sources, so a name that only appears in a comment or inside a
     * longer name also counts.
     */
    private Boolean hasUniform(String name) {

        return fragmentSource.contains(name) | vertexSource.contains(name);
    }

    private void load(com.badlogic.gdx.graphics.g2d.Batch batch) {
        FaceUtils.logDebug(logTag, "markersShader", "markersShader");

        if (shader == null) {
            vertexSource = Gdx.files.internal(vertexName).readString();
            fragmentSource = Gdx.files.internal(fragmentName).readString();

            shader = new ShaderProgram(vertexSource, fragmentSource);
        }

        // Each texture uses linear filtering and repeat wrapping, and is bound to its own unit
        // while that unit is active.
        if (texture1Name != null) {
            texture1 = new Texture(Gdx.files.internal(texture1Name));
            texture1.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            texture1.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE2);
            texture1.bind();

        }
        if (texture2Name != null) {
            texture2 = new Texture(Gdx.files.internal(texture2Name));
            texture2.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            texture2.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE3);
            texture2.bind();

        }
        if (texture3Name != null) {
            texture3 = new Texture(Gdx.files.internal(texture3Name));
            texture3.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            texture3.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            Gdx.graphics.getGL20().glActiveTexture(GL20.GL_TEXTURE4);
            texture3.bind();

            FaceUtils.logValue(logTag, "iChannel0.getWidth()", texture3.getWidth());
        }

        // The flag is static and shared by all shader programs. With it off, setting a uniform the
        // program lacks does not throw.
        ShaderProgram.pedantic = false;
    }

}
