package com.velvenex.face.link.engine;

import com.badlogic.gdx.c_2;
import com.badlogic.gdx.e.a.h;
import com.badlogic.gdx.graphics.g2d.b_2;
import com.badlogic.gdx.graphics.i;
import com.badlogic.gdx.graphics.j;
import com.badlogic.gdx.graphics.l;
import com.velvenex.face.link.shader.CustomShader;
import com.velvenex.face.link.model.FaceConfig;
import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.link.model.LayerActor;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;

import java.util.ArrayList;
import java.util.List;

public class FboFaceRenderer implements c_2 {
    float screenSize;
    float scale;
    private i camera;
    private i flippedCamera;
    private b_2 spriteBatch;
    public List<l> textures = new ArrayList<>();
    public List<LayerActor> actors = new ArrayList<>();
    String logTag = "MyFaceEngine";
    int texSize = 512;
    Boolean pending = false;
    Boolean frameReady = false;
    FaceConfig document;
    String screenState;

    private h stage;
    String faceXml;
    Boolean hasTimeScript = false;
    CustomShader overlayEffect;
    Float totalTime = 0f;
    float maxTime = 0;
    int frameCount = 0;

    @Override
    public void a() {
        // Runs only when runfacecountinous is stored as false; the preference defaults to true.
        if (!FaceUtils.getBooleanPref("runfacecountinous",true)) {
            com.badlogic.gdx.f.b.a(false);
            com.badlogic.gdx.f.b.h();
        }

        spriteBatch = new b_2();
        screenSize = FaceUtils.getScreenSize();
        // Ratio of screen size to the 512 texture size, e.g. a 1024 px screen gives 2.0.
        scale = (float)screenSize / (float)texSize;
        camera = new i();
        camera.a(false, screenSize, screenSize);

        flippedCamera = new i();
        flippedCamera.a(true, screenSize, screenSize);

        spriteBatch = new b_2();
        this.stage = new h();
        com.badlogic.gdx.f.d.a(stage);

        String mycode = FaceUtils.getStringPref("CurrentFaceCode", "u115.xml");
        document = new FaceConfig(mycode);
        faceXml = FaceUtils.readFaceScript(document.code);
        // The per-frame settings update runs only for scripts that contain on_millisecond(.
        hasTimeScript = faceXml.contains("on_millisecond(");
        FaceUtils.logDebug(logTag, "create","start");

        int max = FaceUtils.getIntPref("max", 0);
        int min = FaceUtils.getIntPref("min", 0);
        FaceUtils.logInt(logTag, " H.ri(\"max\",0)", max);
        screenState = FaceUtils.getStringPref("ScreenState", "b");
        setupHook();

        // Clamped to the layer count so get(i) stays in range.
        if (max > document.getLayers().size() ) max = document.getLayers().size();

        // Builds layers min to max-1. min defaults to 0, and if min is not below the clamped max
        // no layer is built.
        for (int i = min; i < max; i++) {
            // only the last layers are logged under the engine tag
            if (i > (FaceUtils.getIntPref("max",0)-2)) {
                logTag = "MyFaceEngine";
            } else {
                logTag = "";
            }
            FaceElement fl = (FaceElement)document.getLayers().get(i);
            FaceUtils.logDebug(logTag,"$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$  "+String.valueOf(i),fl.getName());
            fl.index = i;
            FaceUtils.logInt(logTag,"itemFaceLayer.index",fl.index);
            LayerActor layerActor = new LayerActor(fl);
            actors.add(layerActor);
        }

        for (LayerActor actor : actors) {
            stage.b(actor);
        }

        // Built only once per instance, so calling this again keeps the existing shader.
        if (overlayEffect == null)  overlayEffect = new CustomShader("alpha.vert", "buoy.frag", "buoy5.png", screenSize, scale);
        FaceUtils.logDebug(logTag,"create", "end");
    }

    @Override
    public void b() {
        try {
        com.badlogic.gdx.graphics.glutils.c_2 fbo = new com.badlogic.gdx.graphics.glutils.c_2(j.b_2.RGBA8888,  (int) screenSize, (int) screenSize, true);
        fbo.f();
        com.badlogic.gdx.f.g.glClear(16384);
        if (pending) {
            frameReady = true;
            pending = false;
        }
        frameCount ++;
        float timenow = com.badlogic.gdx.f.b.f();
        // Unlike the plain renderer, this logs every frame's time value.
        FaceUtils.logFloat(logTag,"deltat", timenow, true);
        // After a reset to -4, the next four frames are left out. Each average then covers frames
        // 1 to 151.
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
            stage.a(com.badlogic.gdx.f.b.f());
        }
        stage.a();

        fbo.h();

        // This is how to render a Texture from an FBO
        l fboRender = fbo.i();
        spriteBatch.a(flippedCamera.f_3);

        spriteBatch.a();
        spriteBatch.a(fboRender, 0, 0);
        fboRender.a(l.b_2.Repeat, l.b_2.Repeat);


        spriteBatch.b();
        fboRender.c();

        fbo.c();
        // Cleared every frame, so a set flag applies to one frame only.
        MyApp.isMediaEnabled = false;



        frameReady = false;

        } catch (Exception e) {
            FaceUtils.logDebug(logTag,"Exception",e.toString());
    }
    }


    @Override
    public void a(int width, int height) {}
    @Override
    public void e() {
        stage.c();
    }

    @Override
    public void c() {}
    @Override
    public void d() {}

    private void setupHook() {

    }
}
