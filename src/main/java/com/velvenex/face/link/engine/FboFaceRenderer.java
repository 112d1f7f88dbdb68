/*
 * A variant of the face renderer that draws each frame into an offscreen framebuffer and then
 * copies that image to the screen. create may switch to on-demand rendering from a preference,
 * builds actors for layers min up to max (capped at the layer count), runs the face script, and
 * builds a shader overlay. render makes a new screen-sized framebuffer on every call and runs the
 * usual clear, timing, script update, act and draw inside it. It then draws the buffer's color
 * texture through a y-down camera and frees both the texture and the buffer before returning. As
 * in the direct renderer, the shared media flag allows one stage act and is cleared every frame.
 */
package com.velvenex.face.link.engine;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.velvenex.face.link.shader.CustomShader;
import com.velvenex.face.link.model.FaceConfig;
import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.link.model.LayerActor;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;

import java.util.ArrayList;
import java.util.List;

public class FboFaceRenderer implements ApplicationListener {
    float screenSize;
    float scale;
    private OrthographicCamera camera;
    private OrthographicCamera flippedCamera;
    private SpriteBatch spriteBatch;
    public List<Texture> textures = new ArrayList<>();
    public List<LayerActor> actors = new ArrayList<>();
    String logTag = "MyFaceEngine";
    int texSize = 512;
    Boolean pending = false;
    Boolean frameReady = false;
    FaceConfig document;
    String screenState;

    private Stage stage;
    String faceXml;
    Boolean hasTimeScript = false;
    CustomShader overlayEffect;
    Float totalTime = 0f;
    float maxTime = 0;
    int frameCount = 0;

    @Override
    public void create() {
        // When the preference is false, libGDX draws only when asked, and requestRendering makes
        // sure the first frame is still drawn.
        if (!FaceUtils.getBooleanPref("runfacecountinous",true)) {
            com.badlogic.gdx.Gdx.graphics.setContinuousRendering(false);
            com.badlogic.gdx.Gdx.graphics.requestRendering();
        }

        spriteBatch = new SpriteBatch();
        screenSize = FaceUtils.getScreenSize();
        scale = screenSize / (float)texSize;
        camera = new OrthographicCamera();
        camera.setToOrtho(false, screenSize, screenSize);

        flippedCamera = new OrthographicCamera();
        // The y-down projection flips the framebuffer texture, which OpenGL stores bottom row
        // first, so it appears upright on screen.
        flippedCamera.setToOrtho(true, screenSize, screenSize);

        spriteBatch = new SpriteBatch();
        this.stage = new Stage();
        com.badlogic.gdx.Gdx.input.setInputProcessor(stage);

        String faceCode = FaceUtils.getStringPref("CurrentFaceCode", "u115.xml");
        document = new FaceConfig(faceCode);
        faceXml = FaceUtils.readFaceScript(document.code);
        hasTimeScript = faceXml.contains("on_millisecond(");
        FaceUtils.logDebug(logTag, "create","start");

        int max = FaceUtils.getIntPref("max", 0);
        int min = FaceUtils.getIntPref("min", 0);
        FaceUtils.logInt(logTag, " H.ri(\"max\",0)", max);
        screenState = FaceUtils.getStringPref("ScreenState", "b");
        setupHook();

        if (max > document.getLayers().size() ) max = document.getLayers().size();

        // Only layers in [min, max) become actors. With min 2 and max 5 that is layers 2, 3 and 4,
        // and nothing is built if min is at least max.
        for (int i = min; i < max; i++) {
            // only the last layers are logged under the engine tag
            if (i > (FaceUtils.getIntPref("max",0)-2)) {
                logTag = "MyFaceEngine";
            } else {
                logTag = "";
            }
            FaceElement layer = document.getLayers().get(i);
            FaceUtils.logDebug(logTag,"$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  "+String.valueOf(i),layer.getName());
            layer.index = i;
            FaceUtils.logInt(logTag,"itemFaceLayer.index",layer.index);
            LayerActor layerActor = new LayerActor(layer);
            actors.add(layerActor);
        }

        for (LayerActor actor : actors) {
            stage.addActor(actor);
        }

        // The overlay is built once, using the screen size and the same 512-based scale as the
        // layers.
        if (overlayEffect == null)  overlayEffect = new CustomShader("alpha.vert", "buoy.frag", "buoy5.png", screenSize, scale);
        FaceUtils.logDebug(logTag,"create", "end");
    }

    @Override
    public void render() {
        try {
        // A square RGBA buffer the size of the screen, with a depth attachment, made fresh on
        // every frame.
        com.badlogic.gdx.graphics.glutils.FrameBuffer fbo = new com.badlogic.gdx.graphics.glutils.FrameBuffer(Pixmap.Format.RGBA8888,  (int) screenSize, (int) screenSize, true);
        // Everything up to fbo.end, including the clear and stage.draw, goes into the buffer and
        // not the screen.
        fbo.begin();
        com.badlogic.gdx.Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        if (pending) {
            frameReady = true;
            pending = false;
        }
        frameCount ++;
        float timenow = com.badlogic.gdx.Gdx.graphics.getDeltaTime();
        FaceUtils.logFloat(logTag,"deltat", timenow, true);
        // Same timing scheme as the direct renderer: the -4 reset skips four frames after each
        // report, and every delta is also logged.
        if (frameCount > 0) {
            totalTime += timenow;
            if (maxTime < timenow) maxTime = timenow;
        }
        if (frameCount > 150) {
            FaceUtils.logFloat(logTag,"tottime", totalTime/frameCount, true);
            FaceUtils.logFloat(logTag,"timemax", maxTime, true);
            maxTime = 0;
            frameCount = -4;
            totalTime = 0f;
        }
        if (hasTimeScript)  MyApp.settingsManager.update();
        if (MyApp.isMediaEnabled) {
            FaceUtils.logFloat(logTag, "MyApp.updateopacity", 2.3f, true);
            stage.act(com.badlogic.gdx.Gdx.graphics.getDeltaTime());
        }
        stage.draw();

        // Ending the buffer brings back the default framebuffer, so the following draw reaches the
        // screen.
        fbo.end();

        // This is how to render a Texture from an FBO
        Texture fboRender = fbo.getColorBufferTexture();
        spriteBatch.setProjectionMatrix(flippedCamera.combined);

        spriteBatch.begin();
        // The texture is drawn at the origin at its full size, which matches the screen because
        // the buffer is screen-sized.
        spriteBatch.draw(fboRender, 0, 0);
        fboRender.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);


        spriteBatch.end();
        // The batch has finished with the texture by end(), so it can be freed before the buffer
        // that owns it.
        fboRender.dispose();

        fbo.dispose();
        // Clearing the flag means the stage acts again only after it is next set.
        MyApp.isMediaEnabled = false;



        frameReady = false;

        } catch (Exception e) {
            FaceUtils.logDebug(logTag,"Exception",e.toString());
    }
    }


    @Override
    public void resize(int width, int height) {}
    @Override
    public void dispose() {
        stage.dispose();
    }

    @Override
    public void pause() {}
    @Override
    public void resume() {}

    private void setupHook() {
        MyApp.settingsManager.runScript(faceXml);
    }
}
