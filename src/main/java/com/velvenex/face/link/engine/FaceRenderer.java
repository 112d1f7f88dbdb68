/*
 * A libGDX listener that draws the current watch face straight to the screen. create reads the
 * face code from preferences, loads that face's script, runs it once, and builds one actor for
 * each layer up to a preference-set count. render clears the screen, keeps a running frame-time
 * average, advances the script when the face has a millisecond hook, moves actors only when the
 * shared media flag is set, and then draws the stage. The flag is cleared after every frame, so
 * each time it is set the stage acts once.
 */
package com.velvenex.face.link.engine;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.velvenex.face.link.model.FaceConfig;
import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.link.model.LayerActor;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;

import java.util.ArrayList;
import java.util.List;

public class FaceRenderer implements ApplicationListener {
    float size;
    float scale;
    private OrthographicCamera camera;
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
    Float totalTime = 0f;
    float maxTime = 0;
    int frameCount = 0;

    @Override
    public void create() {
        size = FaceUtils.getScreenSize();
        // Layer art is sized for 512 px, so scale maps it to the screen; a 390 px screen gives
        // about 0.76.
        scale = size / (float)texSize;
        camera = new OrthographicCamera();
        // A square viewport with y going up, matching the round or square watch screen.
        camera.setToOrtho(false, size, size);
        stage = new Stage();
        // The stage receives touch input, so actors can react to taps.
        com.badlogic.gdx.Gdx.input.setInputProcessor(stage);

        String faceCode = FaceUtils.getStringPref("CurrentFaceCode", "u115.xml");
        document = new FaceConfig(faceCode);
        faceXml = FaceUtils.readFaceScript(document.code);
        // A plain text search of the script decides whether render calls the settings manager's
        // update every frame.
        hasTimeScript = faceXml.contains("on_millisecond(");
        FaceUtils.logDebug(logTag, "create","start");

        int max = FaceUtils.getIntPref("max", 0);
        FaceUtils.logInt(logTag, " H.ri(\"max\",0)", max);
        screenState = FaceUtils.getStringPref("ScreenState", "b");
        // The script runs before any actor is built, so whatever it sets up is in place when
        // layers are constructed.
        setupHook();

        // The preference caps the layer count. For example, max 10 with 6 layers builds 6 actors,
        // and the default 0 builds none.
        if (max > document.getLayers().size() ) max = document.getLayers().size();

        for (int i = 0; i < max; i++) {
            // only the last layers are logged under the engine tag
            if (i > (FaceUtils.getIntPref("max",0)-2)) {
                logTag = "MyFaceEngine";
            } else {
                logTag = "";
            }
            FaceElement layer = document.getLayers().get(i);
            FaceUtils.logDebug(logTag,"$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  "+String.valueOf(i),layer.getName());
            // Each layer keeps its index in the face document.
            layer.index = i;
            FaceUtils.logInt(logTag,"itemFaceLayer.index",layer.index);
            LayerActor layerActor = new LayerActor(layer);
            actors.add(layerActor);
        }

        // Actors are added in layer order, so later layers draw on top.
        for (LayerActor actor : actors) {
            stage.addActor(actor);
        }
        FaceUtils.logDebug(logTag,"create", "end");
    }

    @Override
    public void render() {
        try {
        com.badlogic.gdx.Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // A pending request turns into frameReady for this frame only; frameReady is reset after
        // drawing.
        if (pending) {
            frameReady = true;
            pending = false;
        }
        frameCount ++;
        float timenow = com.badlogic.gdx.Gdx.graphics.getDeltaTime();
        // Frames count toward the average only while frameCount is positive. The reset to -4 below
        // therefore skips the next four frames, and each report averages 151 frames.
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
        // Stage.act runs only when some other code has set this shared flag, so actors stay still
        // on frames without it.
        if (MyApp.isMediaEnabled) {
            FaceUtils.logFloat(logTag, "MyApp.updateopacity", 2.3f, true);
            stage.act(com.badlogic.gdx.Gdx.graphics.getDeltaTime());
        }
        stage.draw();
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
