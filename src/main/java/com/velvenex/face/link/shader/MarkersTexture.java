/*
 * Renders a ring of markers into an off-screen frame buffer and returns its color texture.
 * renderToTexture creates a frame buffer of the given size. drawMarkers compiles markers.frag
 * once, turns the layer's radius, marker count, height and width into uniforms, and installs the
 * shader on the batch, which then draws a blank square through it.
 */
package com.velvenex.face.link.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.smartwearapp.FaceUtils;

public class MarkersTexture {

    FaceElement layer;
    float scale;
    float size;
    String tag = "MarkersTextures";
    FrameBuffer frameBuffer;
    ShaderProgram shader;

    public MarkersTexture(FaceElement layer, float size, float scale) {
        this.layer = layer;
        this.size = size;
        this.scale = scale;
    }

    /**
     * Each call draws with a batch and texture of its own, released once drawn, and replaces the
     * frameBuffer field, releasing the previous frame buffer and the texture it returned.
     */
    public Texture renderToTexture() {

        com.badlogic.gdx.graphics.g2d.SpriteBatch batch = new com.badlogic.gdx.graphics.g2d.SpriteBatch();

        if (frameBuffer != null) frameBuffer.dispose();
        // The frame buffer is square, size by size, with a depth attachment, and the returned
        // texture belongs to it.
        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, (int) size, (int) size, true);

        Texture texture = new Texture((int) size, (int) size, Pixmap.Format.RGBA8888);

        frameBuffer.begin();

        Gdx.gl.glClearColor(0, 0, 0, 1);
        batch.begin();

        drawMarkers(batch);

        batch.setShader(shader);

        batch.draw(texture, 0, 0);
        batch.end();
        frameBuffer.end();
        batch.dispose();
        texture.dispose();

        return frameBuffer.getColorBufferTexture();
    }

    private void drawMarkers(com.badlogic.gdx.graphics.g2d.Batch batch) {
        FaceUtils.logDebug(tag, "markersShader", "markersShader");

        if (shader == null) {

            String vertexShader = Gdx.files.internal("alpha.vert").readString();
            String fragmentShader = Gdx.files.internal("markers.frag").readString();
            shader = new ShaderProgram(vertexShader, fragmentShader);
        }

        // Lengths are multiplied by scale and divided by half the size, giving units in which 1 is
        // half the square's width. For example, radius 100 at scale 1 in a 400 square gives 0.5.
        float radius = (layer.getFloat(layer.radius) * scale) / (size / 2);
        float count = layer.getFloat(layer.markerCount);
        float height = (layer.getFloat(layer.markerHeight) * scale) / (size / 2);
        float width = (layer.getFloat(layer.markerWidth) * scale) / (size / 2);

        layer.evaluateString(layer.rotation);

        ShaderProgram.pedantic = false;
        shader.begin();

        shader.setUniformf("iResolution", size, size, 0);
        // Passing the radius minus half the height centers each marker on the layer's radius.
        shader.setUniformf("radius", radius - height / 2);
        shader.setUniformf("h", height);
        shader.setUniformf("w", width);
        shader.setUniformf("angleini", 0f);
        // Spreads the markers evenly around the circle; a count of 12 gives a step of -30 degrees.
        shader.setUniformf("angledelta", -360f / count);
        shader.setUniformf("count", count);
        shader.end();

        batch.setShader(shader);


    }

}
