/*
 * A scene2d actor that draws one FaceElement layer, laying it out in a 512-unit space scaled to
 * the screen. The constructor sets the scale and the shader flag, then calls loadTexture, which
 * builds the layer's texture by type, disposes the one it replaces, recomputes size and position,
 * and attaches a tap listener when the layer has a tapAction. Each frame act caches the layer's
 * opacity and draw reloads the texture when the displayed text changes, tints the batch and draws
 * through the shader, heart, rotated or plain path. A tap runs handleTap, which either runs a
 * script or toggles or resets the timer.
 */
package com.velvenex.face.link.model;

import android.graphics.Color;

import com.velvenex.face.link.shader.CustomShader;
import com.velvenex.face.link.shader.HeartTexture;
import com.velvenex.face.link.shader.MarkersTexture;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;

public class LayerActor extends com.badlogic.gdx.scenes.scene2d.Actor {
    String logTag = "";
    public Boolean isVisible;
    /**
     * scale is screenSize / baseSize, for example a 384-pixel screen gives 0.75; scaleX and scaleY
     * stay 1 for text layers and otherwise come from the layer for the current texture size.
     */
    float scale, scaleX = 1, scaleY = 1, screenSize;
    float height = 10;
    float width = 10;
    int textureWidth = 0;
    int textureHeight = 0;
    float posX = 0;
    float posY = 0;
    int opacity = -99;
    /**
     * lastColor is updated on each load; lastText is the text last rendered, so draw reloads only
     * when the displayed text differs from it.
     */
    String lastColor, lastText = "";
    public FaceElement layer;
    CustomShader fibonacciRenderer;
    HeartTexture heartRenderer;
    com.badlogic.gdx.graphics.Texture texture;
    float red, green, blue, alpha;
    /**
     * Starts from the stored "ScreenState" value, defaulting to "b", and is replaced by
     * MyApp.timerStatus at the start of each draw; a layer is drawn only when its display string
     * contains this value.
     */
    String screenState = FaceUtils.getString("ScreenState", "b");
    Boolean tagReplaced;
    /**
     * Layer coordinates and sizes are expressed in this 512-unit space and multiplied by scale to
     * get pixels.
     */
    int baseSize = 512;
    /**
     * Set only when a tap listener is attached, using the unscaled texture size.
     */
    public com.badlogic.gdx.math.Rectangle bounds;
    /**
     * Set true only when loadTexture attaches a tap listener; it is separate from the Actor
     * touchability that draw sets every frame.
     */
    public Boolean touchable = false;
    /**
     * True when this layer's index matches the stored ShaderLayerIndex; such a layer is drawn by
     * CustomShader instead of its own texture.
     */
    Boolean isShader = false;
    /**
     * Compiled on the first SegmentBetween draw and reused afterwards.
     */
    com.badlogic.gdx.graphics.glutils.ShaderProgram segmentShader;


    public LayerActor(final FaceElement newLayer) {

        layer = newLayer;
        screenSize = FaceUtils.getScreenSize();
        scale = screenSize / (float)baseSize;

        // check if face must have dynamic shader
        if (layer.index == FaceUtils.getInt("ShaderLayerIndex", -1)) {
            isShader = true;
            layer.opacity = "100";
        }
        FaceUtils.logBoolean(logTag, "MyActor isshader", isShader);
        FaceUtils.logInt(logTag, "layer.index", layer.index);

        // Must run after scale and isShader are set, because the texture choice and all size and
        // position values depend on both.
        loadTexture();


    }

    private void loadTexture() {

        FaceUtils.logBoolean(logTag, "setTexture isshader", isShader);
        // The previous texture is kept so it can be disposed once a replacement exists.
        com.badlogic.gdx.graphics.Texture oldTexture = texture;

        if (isShader) {
            // The shader layer only needs a blank screen-sized texture for its size and position;
            // its pixels come from CustomShader in draw.
            texture = new com.badlogic.gdx.graphics.Texture((int) screenSize, (int) screenSize, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
        } else {

            switch (layer.type) {
                case "image":
                    try {
                        // External images are read under /BeautifulWatches/images/; local images
                        // drop the first character of imagePath, so "/img/a.png" becomes
                        // "img/a.png".
                        if (FaceUtils.isExternalStorage()) {
                            texture = new com.badlogic.gdx.graphics.Texture(com.badlogic.gdx.Gdx.files.external("/BeautifulWatches/images/" + layer.imagePath));
                        } else {
                            texture = new com.badlogic.gdx.graphics.Texture(com.badlogic.gdx.Gdx.files.local(layer.imagePath.substring(1)));
                        }
                        texture.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Linear, com.badlogic.gdx.graphics.Texture.TextureFilter.Linear);
                    }
                    catch(Exception ex) {
                        // When loading fails, texture keeps its previous value, so the identity
                        // check below does not dispose the texture that is still in use.
                        FaceUtils.logString(logTag, "Exception", ex.toString());

                    }
                    break;
                case "text":
                    texture = layer.createTexture();
                    break;
                case "text_curved":
                    texture = layer.createTexture();
                    break;
                case "markers":
                    texture = new MarkersTexture(layer, screenSize, scale).renderToTexture();
                    break;
                case "shape":
                    texture = createShapeTexture(layer);
                    break;
                case "text_ring":
                    texture = layer.createTexture();
                    break;
                default:
                    texture = layer.createTexture();
                    break;
            }
        }
        // The texture replaced by this load is released.
        if (oldTexture != null && oldTexture != texture) oldTexture.dispose();
        tagReplaced = layer.getTagReplaced();
        // A null texture, such as from an unknown shape, leaves size, position and the tap
        // listener as they were.
        if (texture != null) {

            textureWidth = texture.getWidth();
            textureHeight = texture.getHeight();
            // Text layers keep their current scaleX and scaleY, which start at 1.
            if (!layer.type.equals("text")) {
                scaleX = layer.getWidthScale(textureWidth);
                scaleY = layer.getHeightScale(textureHeight);
            }
            // computeSize and updatePosition must follow the width, height and scale updates
            // above, since updatePosition offsets by textureWidth times scaleX.
            computeSize();
            updatePosition();
            lastColor = layer.color;
            if (layer.tapAction != null && !layer.tapAction.equals("")) {
                // Only layers with a non-empty tapAction react to taps.
                addTapListener();
            } else {
                touchable = false;
            }
        }
    }

    private void addTapListener() {
        touchable = true;
        // The hit rectangle uses the texture's pixel size, not the scaled width and height used
        // for drawing.
        bounds = new com.badlogic.gdx.math.Rectangle(posX, posY, texture.getWidth(), texture.getHeight());
        setBounds(posX, posY, texture.getWidth(), texture.getHeight());
        // A reload replaces the listener added by the previous load.
        clearListeners();
        addListener(new com.badlogic.gdx.scenes.scene2d.InputListener() {

            @Override
            public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) {
                // The action is read from the actor the listener is attached to, so it reflects
                // the layer's current tapAction.
                String action = ((LayerActor)event.getListenerActor()).layer.tapAction;
                FaceUtils.logString(logTag, "addlistener touchDown action", action);

                // ignore taps that follow the previous one within a second
                if (FaceUtils.getElapsedTime(MyApp.appContext, "lasttouchDown") > 1000) {
                    handleTap();
                    FaceUtils.saveTimestamp(MyApp.appContext, "lasttouchDown");
                }
                // Returning true consumes the touch even when the tap is ignored by the one-second
                // check.
                return true;
            }
        });
    }

    /**
     * Each channel is divided by 256 and the layer opacity percentage becomes alpha, so opacity 50
     * gives alpha 0.5.
     */
    private void setColor(int color, int layerOpacity) {
        red = (float)Color.red(color) / 256f;
        green = (float)Color.green(color) / 256f;
        blue = (float)Color.blue(color) / 256f;
        alpha = layerOpacity / 100f;
    }

    /**
     * Width and height are layer units times scale, so a width of 100 at scale 0.75 gives 75
     * pixels; if evaluation throws, the texture's own pixel size is used.
     */
    private void computeSize() {

        try {
            height = layer.evaluateInt(layer.height) * scale;
            width = layer.evaluateInt(layer.width) * scale;
        }
        catch(Exception e) {
            height = (float)textureHeight;
            width = (float)textureWidth;
            FaceUtils.logString(logTag, "Exception", e.toString());
        }

    }

    @Override
    public void act(float dt) {
        // opacity is the layer's cached opacity, refreshed every frame; draw reads it. The
        // value -99 means act has not run yet.
        opacity = layer.getCachedOpacity();
    }

    /**
     * timerStatus becomes the state that layer.display is matched against in draw.
     */
    private void updateState() {
        screenState = MyApp.timerStatus;
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.Batch batch, float parentAlpha) {

        // refresh screen state
        updateState();

        // set opacity
        if (opacity == -99) opacity = layer.getCachedOpacity();

        FaceUtils.logInt(logTag, "draw0 layer.index", layer.index);
        FaceUtils.logBoolean(logTag, "draw0 isshader", isShader);

        // Text is re-rendered only while the layer is visible and the shown string has changed.
        // lastText holds the string last rendered.
        if (layer.text != null && opacity > 0) {

            // Both a changed display text and a reload are checked only for visible text layers,
            // so hidden text is never re-rendered.
            String newText = layer.getDisplayText(layer);
            if (!newText.equals(lastText)) {
                // A reload also recomputes size, position and the tap listener, not only the
                // texture.
                loadTexture();
                lastText = newText;
            }
        }

        FaceUtils.logBoolean(logTag, "texture != null", texture != null);
        // A layer is drawn only with a texture, a display string containing the current screen
        // state, and opacity above zero.
        if (texture != null && layer.display != null && layer.display.contains(screenState) && opacity > 0) {

            // set color
            setColor(layer.getColorValue(), opacity);

            // check if layer has effect
            if (layer.shader != null && !layer.shader.equals("")) {
                // applyEffect returns false for an unrecognised effect name, and the plain tint is
                // used instead.
                if (!applyEffect(batch)) batch.setColor(red, green, blue, alpha);
            }
            else {
                // apply color
                batch.setColor(red, green, blue, alpha);
            }
            FaceUtils.logBoolean(logTag, "draw isshader", isShader);
            FaceUtils.logInt(logTag, "draw layer.index", layer.index);
            // The branches are tried in order: shader layer, markers2 layer, rotated texture, then
            // plain texture.
            if (isShader) {
                // The renderer is created on first draw and reused for every later frame.
                if (fibonacciRenderer == null) {
                    fibonacciRenderer = new CustomShader(screenSize, scale, "Inverse Spherical Fibonacci");
                }
                fibonacciRenderer.render(batch);
            }
            else if (layer.type.equals("markers2")) {
                // Created on first draw with the batch that is current at that time.
                if (heartRenderer == null) {
                    heartRenderer = new HeartTexture(batch, layer, screenSize, scale);
                }
                heartRenderer.render(batch);
            }
            else if (layer.rotation != null && layer.evaluateFloat(layer.rotation) != 0) {
                batch.setColor(red, green, blue, alpha);
                // The texture turns about its centre, and the rotation value is negated, so a
                // positive value turns it clockwise in libGDX's counter-clockwise convention.
                batch.draw(texture, posX, posY, width/ 2, height/2, width, height, 1f, 1f, -layer.evaluateFloat(layer.rotation), 0, 0, textureWidth, textureHeight, false, false);
            }
            else {
                batch.draw(texture, posX, posY, width, height);
            }
            // Clearing the shader keeps a SegmentBetween shader from applying to actors drawn
            // after this one.
            batch.setShader(null);

        }

        // Touch is enabled for opacity 0 and above, while drawing needs opacity above 0, so a
        // layer at opacity 0 still takes taps.
        isVisible = (opacity > -1);
        if (isVisible) {
            this.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
        }
        else {
            this.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
        }
    }

    /**
     * tapAction must be non-null. With a "script:" prefix, the remainder runs as a script; replace
     * strips every occurrence of "script:", not only the prefix. Any other unknown action does
     * nothing.
     */
    public void handleTap() {
        String action = layer.tapAction;
        FaceUtils.logString(logTag, "touchDown action2", action);
        FaceUtils.logValues(logTag, "onTap", 2.3f, true);
        // Every tap sets MyApp.isMediaEnabled, whatever the action is.
        MyApp.isMediaEnabled = true;

        if (action.startsWith("script:")) {
            MyApp.settingsManager.runScript(layer.tapAction.replace("script:", ""));
        }
        else {
            switch (action) {
                case "sw_start_stop":
                    MyApp.toggleTimer();
                    break;
                case "sw_reset":
                    MyApp.initTimer();
                    break;
                default:
                    break;
            }

        }
    }

    private void updatePosition() {

        // Layer coordinates are scaled and truncated to whole pixels before alignment.
        int _x = (int)(layer.evaluateInt(layer.x) * scale);
        int _y = (int)(layer.evaluateInt(layer.y) * scale);

        // default to align center when center coordinates are x=0 and y=0
        if (((_x == 0) & (_y == 0))) {
            // textureWidth / 2 is integer division, so a 101-pixel texture is offset by 50 before
            // scaling.
            posX = alignX(baseSize, _x) - textureWidth / 2 * scaleX;
            posY = alignY(baseSize, _y) - textureHeight / 2 * scaleY;

        }
        else {

            // A missing alignment is stored back into the layer as "cc".
            if (layer.alignment == null) layer.alignment = "cc";
            switch (layer.alignment) {
                // "cl" puts the left edge at the anchor and centres the texture vertically.
                case "cl": {
                    posX = alignX(baseSize, _x);
                    posY = alignY(baseSize, _y) - textureHeight / 2 * scaleY;
                    break;
                }
                case "cc": {
                    posX = alignX(baseSize, _x) - textureWidth / 2 * scaleX;
                    posY = alignY(baseSize, _y) - textureHeight / 2 * scaleY;
                    break;
                }
                case "cr": {
                    // "cr" puts the right edge at the anchor and centres it vertically.
                    posX = alignX(baseSize, _x) - textureWidth * scaleX;
                    posY = alignY(baseSize, _y) - textureHeight / 2 * scaleY;
                    break;
                }
                case "tr": {
                    // "tr" puts the right edge at the anchor; the vertical offset is multiplied by
                    // 0f, so posY is the anchor itself.
                    posX = alignX(baseSize, _x) - textureWidth * scaleX;
                    posY = alignY(baseSize, _y) - textureHeight * scaleY * 0f;
                    break;
                }
                case "br": {
                    // "br" subtracts the halved size twice, which for even sizes equals the full
                    // width and height.
                    posX = alignX(baseSize, _x) - textureWidth / 2 * scaleX * 2f;
                    posY = alignY(baseSize, _y) - textureHeight / 2 * scaleY * 2f;
                    break;
                }
                // Any other alignment code is laid out like "cc".
                default: {
                    posX = alignX(baseSize, _x) - textureWidth / 2 * scaleX;
                    posY = alignY(baseSize, _y) - textureHeight / 2 * scaleY;
                    break;
                }
            }
        }
    }

    /**
     * Only "SegmentBetween" is recognised; for it the segment shader is installed on the batch and
     * true is returned.
     */
    private Boolean applyEffect(com.badlogic.gdx.graphics.g2d.Batch batch) {
        Boolean _applied = false;
        switch (layer.shader) {
            case "SegmentBetween":
                drawSegmentBetween(batch);
                _applied = true;
        }
        return _applied;
    }

    private void drawSegmentBetween(com.badlogic.gdx.graphics.g2d.Batch batch) {

        // The shader is built from the internal alpha.vert and segmentbetween.frag files on the
        // first call only.
        if (segmentShader == null) {

            String vertexShader = com.badlogic.gdx.Gdx.files.internal("alpha.vert").readString();
            String fragmentShader = com.badlogic.gdx.Gdx.files.internal("segmentbetween.frag").readString();

            segmentShader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(vertexShader, fragmentShader);
        }

        // With pedantic off, libGDX ignores uniforms that the shader does not declare instead of
        // throwing.
        com.badlogic.gdx.graphics.glutils.ShaderProgram.pedantic = false;


        // maxValue and minValue are percentages, so 80 becomes an inside alpha of 0.8.
        float _opacityMax = layer.evaluateFloat(layer.maxValue) / 100;
        float _opacityMin = layer.evaluateFloat(layer.minValue) / 100;

        com.badlogic.gdx.Gdx.graphics.getGL20().glActiveTexture(com.badlogic.gdx.graphics.GL20.GL_TEXTURE0);
        texture.bind(0);
        // Uniforms are set between begin and end; batch.setShader then makes the batch use this
        // shader for the draw that follows, and draw clears it afterwards.
        segmentShader.begin();
        segmentShader.setUniformi("u_texture", 0);
        segmentShader.setUniformf("u_resolution", screenSize, screenSize, 0f);
        // angle1 and angle2 (attributes u_1 and u_2) supply the two angle uniforms.
        float angle1 = layer.evaluateFloat(layer.angle1);
        float angle2 = layer.evaluateFloat(layer.angle2);

        segmentShader.setUniformf("angle1", angle1);
        segmentShader.setUniformf("angle2", angle2);
        segmentShader.setUniformf("alphain", _opacityMax);
        segmentShader.setUniformf("alphaout", _opacityMin);
        // The layer tint, including alpha from its opacity, is passed to the shader as myVar.
        segmentShader.setUniformf("myVar", red, green, blue, alpha);
        segmentShader.end();
        com.badlogic.gdx.Gdx.graphics.getGL20().glActiveTexture(com.badlogic.gdx.graphics.GL20.GL_TEXTURE0);
        batch.setShader(segmentShader);
    }


    /**
     * Moves a centre-based x into screen pixels by adding half the 512-unit space times scale;
     * _xpos 30 at scale 0.75 gives 30 + 192 = 222.
     */
    public int alignX(int _screenSize, int _xpos) {
        return (int)(_xpos + _screenSize / 2f * scale);
    }

    /**
     * y is negated before the same shift; _ypos 30 at scale 0.75 gives -30 + 192 = 162.
     */
    public int alignY(int _screenSize, int _ypos) {
        return (int)(-_ypos + _screenSize / 2f * scale);
    }


    /**
     * Shapes are filled in white so the batch colour set in draw alone decides their colour; an
     * unknown shape name returns null.
     */
    public com.badlogic.gdx.graphics.Texture createShapeTexture(FaceElement layer) {

        int _height = (int)(layer.evaluateInt(layer.height) * scale);
        int _width = (int)(layer.evaluateInt(layer.width) * scale);

        com.badlogic.gdx.graphics.Texture texture = null;
        com.badlogic.gdx.graphics.Pixmap pixmap;

        switch (layer.shape) {
            case "Triangle":
                pixmap = new com.badlogic.gdx.graphics.Pixmap(_width, _height, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
                pixmap.setColor(1f, 1f, 1f, 1f);
                // base at the bottom, apex at the top; x: left to right, y: top to bottom
                int triangleHeight = (int) (_height * (Math.cos(Math.toRadians(30))));
                int offsetY = (int)((_height - triangleHeight) / 2f);

                pixmap.fillTriangle(0, _height - offsetY, _width, _height - offsetY, _width / 2, offsetY);
                texture = new com.badlogic.gdx.graphics.Texture(pixmap);
                break;
            case "Square":
                pixmap = new com.badlogic.gdx.graphics.Pixmap(_width, _height, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
                pixmap.setColor(1f, 1f, 1f, 1f);
                pixmap.fillRectangle(0, 0, _width,_height);
                texture = new com.badlogic.gdx.graphics.Texture(pixmap);
                break;
            case "Circle":
                pixmap = new com.badlogic.gdx.graphics.Pixmap(_width, _height, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
                pixmap.setColor(1f, 1f, 1f, 1f);
                // The circle's centre and radius both come from the height, so it fills a square
                // pixmap.
                pixmap.fillCircle(_height / 2, _height / 2, _height / 2);
                texture = new com.badlogic.gdx.graphics.Texture(pixmap);

                break;
        }
        return texture;
    }

}
