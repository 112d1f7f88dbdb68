/*
 * An activity that shows a camera preview and reads colors from the static bitmap field. Tapping
 * the preview or the Clear button turns that frame's reduced color into a hue and shows the
 * TaskItem matched to it. The Go button measures whole-frame brightness, splits the frame into
 * bands and scans inward from each edge to find a bright area. The down button, which works only
 * after Go, crops the top quarter of that area and paints four swatches with colors from different
 * methods. All this state lives in static fields, so the scans, the crop and the swatches depend
 * on Go running first.
 */
package com.velvenex.face.link.hue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvenex.face.link.graphics.palette.ColorPalette;
import com.velvenex.face.link.model.TaskItem;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;

public class Camera extends Activity implements View.OnClickListener  {
	private static CameraPreview cameraPreview;
	private Button goButton, clearButton, downButton, lumPlusButton, lumMinusButton, lumStopButton;
	private static ImageView   resultView, testView, outputView;
	static RelativeLayout    band1Layout,band2Layout,band3Layout,band4Layout  ;

	static Bitmap testbitmap;
	/**
	 * Frame that the hue lookups, the four edge scans and the crop all read.
	 */
	static Bitmap bitmap;
	static Bitmap bandBitmap;
	/**
	 * Bounds of the located area in bitmap pixels, set by the Go button and read by showBands.
	 */
	static int areaTop; 
	static int areaBottom; 
	static int areaLeft;
	static int areaRight;

	/**
	 * Band counter shared by the four scans; each scan resets it before its loop.
	 */
	static int index =0;
	static int changex =1;
	static int changey =1;

	static int xxi;
	static int yyi;

	static String TAG ="Camera";
	/**
	 * Each side of the frame is cut into this many bands; deltax and deltay are the frame size
	 * divided by it.
	 */
	static int  bandDivisions=60;
	static Boolean lumstop = true;
	static Boolean lumauto = false;

	/**
	 * Changed in steps of 10 by the luminance buttons and only logged here.
	 */
	static float lumfactor = 180;
	static float mainlum;
	static float mainlummax;
	static int frameHeight;
	static int frameWidth;
	static int deltax;
	static int deltay;
	static int maxband =20;
	static Boolean isEnabled = false;
	static Boolean turnbrow=true;

	/**
	 * A scan stops at the first band whose brightness reaches at least a quarter of mainlum, since
	 * it runs while mainlum/lum is above 4.
	 */
	int threshold = 4;

	/**
	 * Pixels the crop is moved down, read from preferences with a default of 0.
	 */
	static int offsety = 0;

	/**
	 * Swatch chosen by tapping, 1 to 4.
	 */
	static int selectedband=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.activity_camera);


		cameraPreview = (CameraPreview) findViewById(R.id.cameraPreview1);

		cameraPreview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FaceUtils.logDebug(TAG, "buttonGo", "buttonGo");

				// Scales the frame to 160x120, reduces it to one color and converts that to a hue;
				// the hue is cast to int before the item lookup.
				float hue = FaceUtils.colorToHue(FaceUtils.extractColor(FaceUtils.scaleBitmap(MyApp.appContext, bitmap, 160, 120)));
				TaskItem piece = FaceUtils.itemForHue((int)hue);
				FaceUtils.logKeyValue("SelectFacesforSmartGroupActivity2", "sethue", "hue", String.valueOf((int)hue));
				resultView.setImageBitmap(piece.loadBitmap(MyApp.appContext, Color.BLACK));
			}
		});

		goButton = (Button) findViewById(R.id.buttonGo);
		goButton.setOnClickListener(this);

		clearButton = (Button) findViewById(R.id.buttonClear);
		clearButton.setOnClickListener(this);

		downButton = (Button) findViewById(R.id.down);
		downButton.setOnClickListener(this);


		lumMinusButton = (Button) findViewById(R.id.lummoins);
		lumMinusButton.setOnClickListener(this);

		lumPlusButton = (Button) findViewById(R.id.lumplus);
		lumPlusButton.setOnClickListener(this);

		lumStopButton = (Button) findViewById(R.id.lumstop);
		lumStopButton.setOnClickListener(this);


		resultView = (ImageView) findViewById(R.id.image);
		band1Layout = (RelativeLayout) findViewById(R.id.image2);
		band1Layout.setOnClickListener(this);
		band2Layout = (RelativeLayout) findViewById(R.id.image3);
		band2Layout.setOnClickListener(this);
		band3Layout = (RelativeLayout) findViewById(R.id.image4);
		band3Layout.setOnClickListener(this);
		band4Layout = (RelativeLayout) findViewById(R.id.image5);
		band4Layout.setOnClickListener(this);
		outputView = (ImageView) findViewById(R.id.imageo);
		testView = (ImageView) findViewById(R.id.imagetest);
		offsety =  FaceUtils.getPrefInt("offsety", 0);
		// Opens the camera; the preview size and frame callbacks are set later, when the surface
		// reports its size.
		cameraPreview.startPreview();
		cameraPreview.captureRequested = true;
	}




	@Override
	public void onResume() {
		super.onResume();
		// Reopens the camera that onPause released; startPreview does nothing if one is still
		// open, as right after onCreate.
		cameraPreview.startPreview();



	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the camera so onResume can open it again.
		cameraPreview.stopPreview();
		super.onStop();

	}

	@Override

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.buttonGo:
			// Fixes exposure and white balance, when supported, before brightness is measured.
			cameraPreview.enableExposureLock();
			// Band sizes and mainlum must be set before the four scans, which read them. With
			// bandDivisions 60, a 640x480 frame gives deltax 10 and deltay 8. A side under 60 pixels
			// gives a band of 0, which Bitmap.createBitmap rejects.
			frameWidth = bitmap.getWidth();
			frameHeight = bitmap.getHeight();
			deltay = frameHeight / bandDivisions;
			deltax = frameWidth / bandDivisions;
			FaceUtils.logInt(TAG, " testbitmap.getWidth()", bitmap.getWidth());
			FaceUtils.logInt(TAG, " testbitmap.getHeight()", bitmap.getHeight());
			// Brightness of the whole frame, the reference each band is compared against.
			mainlum = FaceUtils.brightness(FaceUtils.bitmapColor(bitmap, false));
			FaceUtils.logFloat(TAG, "calculateBrightness mainlum", mainlum);
			// Locate the bright area by scanning bands from each edge
			areaTop = findTop();
			areaBottom = findBottom();
			areaLeft = findLeft();
			areaRight = findRight();
			xxi = 0;
			yyi = 0;
			// From here on, the down button crops the located area.
			isEnabled = true;
			break;

		case R.id.down:
			// Ignored until Go has set the area bounds, since the crop needs them.
			if (isEnabled) showBands();
			break;

		case R.id.lummoins:
			 // No lower or upper limit is applied.
			 lumfactor = lumfactor + -10;
			 FaceUtils.logFloat(TAG, "lumfactor", lumfactor);  

			 break;
		case R.id.lumplus:
			 lumfactor = lumfactor + 10;
			 FaceUtils.logFloat(TAG, "lumfactor", lumfactor);  
			 break;
		case R.id.lumstop:
			 if (lumstop) {
        	lumstop = false;
        } else
            lumstop = true;
			break;
		case R.id.image2:
		{

			// The four swatch taps only record the selection.
			selectedband = 1;
		}
		break;

		case R.id.image3:

			selectedband = 2;


			break;

		case R.id.image4:

			selectedband = 3;


			break;

		case R.id.image5:

			selectedband = 4;


			break;

		case R.id.buttonClear:
		{
			// Repeats the preview-tap hue lookup.
			FaceUtils.logDebug(TAG, "buttonGo", "buttonGo");

			float hue = FaceUtils.colorToHue(FaceUtils.extractColor(FaceUtils.scaleBitmap(MyApp.appContext, bitmap, 160, 120)));
			TaskItem piece = FaceUtils.itemForHue((int)hue);
			FaceUtils.logKeyValue("SelectFacesforSmartGroupActivity2", "sethue", "hue", String.valueOf((int)hue));
			resultView.setImageBitmap(piece.loadBitmap(MyApp.appContext, Color.BLACK));
		}
		break;
		}
	}



	// Scans horizontal bands from the top while the image is much brighter than the band.
	public int findTop() { 
	FaceUtils.logDebug(TAG, "getY1", "getY1");
	index=0;
	float lum;
	do {
		FaceUtils.logDebug(TAG, "getY1", "getY");
		// Full-width strip deltay rows high, the index-th from the top. A band of brightness 0
		// gives mainlum/0 = Infinity, so the loop goes on. If no band passes, the strip runs past
		// the frame and createBitmap throws.
		bandBitmap = Bitmap.createBitmap(bitmap,0,index*deltay,frameWidth,deltay);			
		int bandColor = FaceUtils.bitmapColor(bandBitmap, false);
		// bandMean is only logged; the stop test uses bandColor.
		int bandMean = FaceUtils.meanColor(bandBitmap);
		FaceUtils.logInt(TAG, "calculateBrightness cc", bandColor);  				
		FaceUtils.logInt(TAG, "calculateBrightness cc2", bandMean);  				
		// Unlike the other three scans, this one tests bitmapColor rather than meanColor.
		lum = FaceUtils.brightness(bandColor);
		index=index+1;
		FaceUtils.logFloat(TAG, "setBandImage mainlum", mainlum);  
		FaceUtils.logFloat(TAG, "setBandImage lum", lum);  
		FaceUtils.logFloat(TAG, "setBandImage (mainlum / lum", mainlum / lum);  
	} while ((mainlum/lum)>threshold);

	FaceUtils.logInt(TAG, "getY1 index * deltah", index*deltay);
	// Row just below the first bright band: with deltay 8, if the band at index 2 stops the loop,
	// index is 3 and the result is 24.
	return index*deltay;
}

	// Scans horizontal bands from the bottom.
	public int findBottom() { 
	  	// Starts at 1 so the first strip begins one band height above the bottom edge.
	  	index = 1;
	  	FaceUtils.logInt(TAG, "setBandImagegetY2 haut - index * deltah", frameHeight-index*deltay);
	  	float lum;
	  	do {
	  	bandBitmap = Bitmap.createBitmap(bitmap,0,frameHeight-index*deltay,frameWidth,deltay);			


	  	// Mean color of the strip is what the brightness test uses here.
	  	int bandColor = FaceUtils.meanColor(bandBitmap);
		lum = FaceUtils.brightness(bandColor);
		index=index+1;
		FaceUtils.logFloat(TAG, "setBandImagegetY2 mainlum", mainlum);  
		FaceUtils.logFloat(TAG, "setBandImagegetY2 lum", lum);  
		FaceUtils.logFloat(TAG, "setBandImage (mainlum / lum", mainlum / lum);  
	} while ((mainlum/lum)>threshold);
	// Also one band past the stop. With frameHeight 480 and deltay 8, a bright first band (rows
	// 472-479) returns 464.
	return (frameHeight-index*deltay);
}

	// Scans vertical bands from the left.
	public int findLeft() { 																		
	  	FaceUtils.logDebug(TAG, "getx1", "getx1");
	  	index=0;
	  	FaceUtils.logInt(TAG, "setBandImage deltax", deltax);  	
	  	FaceUtils.logInt(TAG, "setBandImage haut", frameHeight);  	

	  	FaceUtils.logInt(TAG, " testbitmap.getWidth()", bitmap.getWidth());  	
	  	FaceUtils.logInt(TAG, " testbitmap.getHeight()", bitmap.getHeight());  	

	  	float lum;
	  	do {
	  	FaceUtils.logDebug(TAG, "getx1", "getx");
			// Full-height column deltax pixels wide, the index-th from the left.
			bandBitmap = Bitmap.createBitmap(bitmap,index*deltax,0,deltax,frameHeight);			

	  			
	  	int bandColor = FaceUtils.meanColor(bandBitmap);
		lum = FaceUtils.brightness(bandColor);
		index=index+1;
		FaceUtils.logFloat(TAG, "setBandImage mainlum", mainlum);  
		FaceUtils.logFloat(TAG, "setBandImage lum", lum);  
		FaceUtils.logFloat(TAG, "setBandImage (mainlum / lum", mainlum / lum);  
	} while ((mainlum/lum)>threshold);
	// Column just right of the first bright band, like findTop.
	return index*deltax;
	}

	// Scans vertical bands from the right.
	public int findRight() { 
	  	// Starts at 1 so the first column begins one band width left of the right edge, x 630 for
	  	// a 640-wide frame with deltax 10.
	  	index = 1;
	  	FaceUtils.logInt(TAG, "setBandImagegetY2 haut - index * deltah", frameHeight-index*deltay);
	  	float lum;
		do {
			bandBitmap = Bitmap.createBitmap(bitmap,frameWidth-index*deltax,0,deltax,frameHeight);			

			int bandColor = FaceUtils.meanColor(bandBitmap);
			lum = FaceUtils.brightness(bandColor);
			index=index+1;
			FaceUtils.logFloat(TAG, "setBandImagegetY2 mainlum", mainlum);  
			FaceUtils.logFloat(TAG, "setBandImagegetY2 lum", lum);  
			FaceUtils.logFloat(TAG, "setBandImage (mainlum / lum", mainlum / lum);  
		} while ((mainlum/lum)>threshold);
		// One band left of the first bright band, like findBottom.
		return frameWidth-index*deltax;
	}




	/**
	 * Needs the area bounds from the Go button: the crop is the top quarter of the located area,
	 * moved down by offsety.
	 */
	private static void showBands() {
		// Overwrites mainlum with the brightness of testbitmap; mainlummax keeps the largest value
		// seen.
		mainlum = FaceUtils.brightness(FaceUtils.bitmapColor(testbitmap, false));
		if (mainlum > mainlummax) mainlummax = mainlum;
		// With areaTop 24, areaBottom 464 and offsety 0, the crop starts at row 24 and is 110 rows
		// high; an offsety that pushes it past the frame makes createBitmap throw.
		bandBitmap = Bitmap.createBitmap(bitmap,areaLeft,areaTop+offsety,areaRight-areaLeft,(areaBottom-areaTop)/4);

		// Swatches must be painted after the crop, since they read bandBitmap.
		updateBandColors();
		testView.setImageBitmap(bandBitmap);
		FaceUtils.mainColor(bandBitmap);
	}

	/**
	 * RGB of the vibrant swatch that ColorPalette finds in the current crop.
	 */
	private static int dominantColor() {
		return new ColorPalette(bandBitmap).getVibrantSwatch().rgb;
	}

	/**
	 * Reads bandBitmap, so it must run after showBands has cropped it. Each swatch shows the same
	 * crop through a different color method.
	 */
	private static void updateBandColors() {										
		// Swatches 1 to 4 show, in order, the vibrant color, mainColor, and bitmapColor with true
		// and with false.
		int swatchColor = dominantColor();
		band1Layout.setBackgroundColor(swatchColor);										

		swatchColor = FaceUtils.mainColor(bandBitmap);
		band2Layout.setBackgroundColor(swatchColor);										
		swatchColor = FaceUtils.bitmapColor(bandBitmap,true);
		band3Layout.setBackgroundColor(swatchColor);										
		swatchColor = FaceUtils.bitmapColor(bandBitmap,false);
		band4Layout.setBackgroundColor(swatchColor);										
		switch (selectedband) {
		case 1:
		{
		}
		break;
		case 2:
		{
		}
		break;

		case 3:
		{
		}
		break;

		case 4:
		{

		}
		break;
		}
	}
}
