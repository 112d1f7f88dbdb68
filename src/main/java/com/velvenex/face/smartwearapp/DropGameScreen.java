package com.velvenex.face.smartwearapp;

import android.content.Context;
import android.graphics.Bitmap;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

/**
 * libGDX scene where drops fall and are removed when they touch the bucket rectangle.
 */
public class DropGameScreen extends ApplicationAdapter {

	// Actors
	private Texture bucketTexture;
	private Texture raindropTexture;
	private Rectangle bucket;
	private OrthographicCamera camera;
	private SpriteBatch batch;

	/**
	 * Read when the object is constructed, so MyApp.appContext must already be set by then.
	 */
	Context context = MyApp.appContext;

	@Override
	public void create() {


		// The bitmap is re-encoded as PNG so Pixmap can decode it from bytes; PNG ignores the
		// quality value.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap bitmap = CUtils.loadBitmap("img3449.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		Pixmap image = new Pixmap(byteArray, 0, byteArray.length);
		raindropTexture = new Texture(image);

		// These directory listings are only logged.
		FileHandle localFiles = Gdx.files.internal("mylocaldir/");

		for (FileHandle file:localFiles.list()){

			CUtils.logMessage(context,"Drop2","file.name()",file.name());

		}

		FileHandle dataFiles = Gdx.files.internal("data/");


		for (FileHandle file:dataFiles.list()){

			CUtils.logMessage(context,"Drop2","data file.name()",file.name());

		}

		bucketTexture = new Texture(Gdx.files.internal("img3449.png"));

		CUtils.logDebug("ff", "text", "ff");


		// create the camera and the SpriteBatch
		camera = new OrthographicCamera();
		// World is 400 by 400 units with y pointing up.
		camera.setToOrtho(false, 400, 400);

		batch = new SpriteBatch();

		// Start x 168 centres the 64-wide bucket in the 400-wide view: (400 - 64) / 2 = 168.
		bucket = new Rectangle();
		bucket.x = 168;
		bucket.y = 20;
		bucket.width = 64;
		bucket.height = 64;

		// create the raindrops array and spawn the first raindrop
		raindrops = new Array<Rectangle>();
		spawnRaindrop();

	}


	// array of rectangles to represent raindrops on the screen
	private Array<Rectangle> raindrops;

	/**
	 * Nanoseconds from TimeUtils.nanoTime, compared against one second in render.
	 */
	private long lastDropTime;





	@Override
	public void render() {

		// Clear the screen with a dark blue colour
		Gdx.gl.glClearColor(0f, 0f, 0.2f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// Update the camera coordinates
		camera.update();

		// Tell the batch to render in the coordinate system specified by the camera.
		batch.setProjectionMatrix(camera.combined);

		// start the batch
		batch.begin();

		// draw the bucket
		batch.draw(bucketTexture, bucket.x, bucket.y);

		// draw the raindrops
		for(Rectangle raindrop: raindrops) {
			batch.draw(raindropTexture, raindrop.x, raindrop.y);
		}

		// Stop the batch
		batch.end();

		// process user input
		if (Gdx.input.isTouched()) {
			Vector3 touchPos = new Vector3();
			touchPos.set(Gdx.input.getX(), Gdx.input.getY(), 0);
			camera.unproject(touchPos);
			// Centres the bucket under the touch: a touch at x 200 gives 200 - 32 = 168.
			bucket.x = touchPos.x - 64 / 2;
		}
		if (Gdx.input.isKeyPressed(Input.Keys.DPAD_LEFT)) bucket.x -= 200 * Gdx.graphics.getDeltaTime();
		if (Gdx.input.isKeyPressed(Input.Keys.DPAD_RIGHT)) bucket.x += 200 * Gdx.graphics.getDeltaTime();

		// make sure the bucket stays within the screen bounds
		if (bucket.x < 0) bucket.x = 0;
		if (bucket.x > 800 - 64) bucket.x = 800 - 64;

		// check if we need to create a new raindrop
		if (TimeUtils.nanoTime() - lastDropTime > 1000000000) spawnRaindrop();

		// move the raindrops, remove any that are beneath the bottom edge of the screen or that hit the bucket
		for (Iterator<Rectangle> iter = raindrops.iterator(); iter.hasNext(); ) {
			Rectangle raindrop = iter.next();
			raindrop.y -= 200 * Gdx.graphics.getDeltaTime();
			// A drop is removed once its top edge, y + 64, passes below 0. With the bucket at y 20
			// a drop cannot meet both conditions in one frame.
			if (raindrop.y + 64 < 0) iter.remove();
			if (raindrop.overlaps(bucket)) {
				iter.remove();
			}
		}

	}


	@Override
	public void dispose() {

		// Releases the GPU resources created in create.
		raindropTexture.dispose();
		bucketTexture.dispose();

		batch.dispose();

	}

	// spawn a new raindrop by creating a new rectangle at a random x coordinate
	// above the top of the screen
	private void spawnRaindrop() {

		Rectangle raindrop = new Rectangle();
		// x runs from 0 to 336 so the 64-wide drop fits the 400-wide view. y 480 starts it above
		// the top edge.
		raindrop.x = MathUtils.random(0, 400 - 64);
		raindrop.y = 480;
		raindrop.width = 64;
		raindrop.height = 64;
		raindrops.add(raindrop);

		lastDropTime = TimeUtils.nanoTime();
	}

}
