/*
 * Draws a square of the given size through the heart.frag shader, passing it the resolution and
 * the global time. The shader is compiled on the first render and reused after that. Each render
 * creates a blank texture, draws it through the shader with the batch, then disposes of it.
 */
package com.velvenex.face.link.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.smartwearapp.FaceUtils;

public class HeartTexture {

    String tag="";
    FaceElement layer;
    float size;
    float thickness;
    ShaderProgram shader;

    public HeartTexture(com.badlogic.gdx.graphics.g2d.Batch batch, FaceElement layer, float size, float thickness) {
        this.layer=layer;
        this.size=size;
        this.thickness=thickness;

        FaceUtils.logDebug(tag, "MarkersTextures3", "MarkersTextures3");
    }

    public void render(com.badlogic.gdx.graphics.g2d.Batch batch) {

        FaceUtils.logDebug(tag, "drawTexture", "drawTexture");

        // The texture carries no image; it only gives the batch a size-by-size quad for the shader
        // to fill.
        Texture texture = new Texture((int) size, (int) size, Pixmap.Format.RGBA8888);

        if (shader==null)
            loadShader(batch);

        float iGlobalTime = FaceUtils.getGlobalTime();

        shader.begin();


        shader.setUniformf("u_resolution", size,size,0);
        shader.setUniformf("iGlobalTime", iGlobalTime);

        shader.end();
        batch.setShader(shader);

        batch.draw(texture, 0, 0);
        texture.dispose();

    }

    private void loadShader(com.badlogic.gdx.graphics.g2d.Batch batch) {
        FaceUtils.logDebug(tag, "markersShader", "markersShader");

        if (shader == null) {

            String vertexShader = Gdx.files.internal("alpha.vert").readString();
            String fragmentShader = Gdx.files.internal("heart.frag").readString();

            shader = new ShaderProgram(vertexShader, fragmentShader);
        }

        // This static flag is shared with every other shader; turning it off stops the setting of
        // missing uniforms from throwing.
        ShaderProgram.pedantic = false;
    }

}
