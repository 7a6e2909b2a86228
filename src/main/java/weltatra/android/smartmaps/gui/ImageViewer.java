/*
 * Shows one bitmap with drag-to-pan and button zoom, taking its input from the static fields
 * image, bitmapSrc and text when onCreate runs. onCreate uses image if it is set, otherwise reads
 * a cache file named by a hash of bitmapSrc, otherwise downloads bitmapSrc behind a progress
 * dialog. receiveData decodes the reply on the UI thread, caches it and shows it. Touch moves and
 * zoom presses store a pending offset in lastDX/lastDY and a pending factor in zoomValue. onUpdate
 * lets testUpdate clamp that offset, applies it to the ImageView matrix, then resets it.
 */
package weltatra.android.smartmaps.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.gui.extensions.CustomActivity;
import weltatra.android.smartmaps.http.HttpConnection;
import weltatra.android.smartmaps.http.HttpReceiver;
import weltatra.android.smartmaps.http.HttpRequest;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsFile;

import org.apache.http.client.methods.HttpGet;

public class ImageViewer extends CustomActivity implements HttpReceiver {

	private static final String TAG = "ImageViewer";
	
	/**
	 * Because onUpdate resets zoomValue to 1 after each use, one press scales the current matrix
	 * by 1.1 or 0.9 around the view centre.
	 */
	private static float ZOOM_INC = 0.1f;
	
	/**
	 * Static, so a bitmap loaded once is reused when the activity is opened again.
	 */
	public static Bitmap image = null;
	public static String bitmapSrc = null;
	public static String text = null;
	
	private ImageView iv;
	private ZoomControls zc;
	private ProgressDialog progressDialog;
	private TextView tv;
	/**
	 * Pending scale factor for the next onUpdate; 1 means no change.
	 */
	private float zoomValue = 1f;
	
	/**
	 * View size, read once by testUpdate while either value is still zero.
	 */
	private int ivWidth, ivHeight;
	private int pointerX;
	private int pointerY;
	/**
	 * Pending pan in pixels, set by onTouchEvent, corrected by testUpdate and cleared by onUpdate.
	 */
	private int lastDX;
	private int lastDY;
	/**
	 * Scratch copy of the 3x3 image matrix that onUpdate fills before testUpdate reads it.
	 */
	private float[] values = new float[9];
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check singleton object
		if (image == null && bitmapSrc == null) finish();
		
		setContentView(R.layout.ps_image_viewer); 
		
		this.iv = (ImageView) findViewById(R.id.psImageViewerImageView01);
		this.iv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_CANCEL) finish();
				return false;
			}
		});
		
		((Button) findViewById(R.id.backButtonImageViewer)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// apply zoom control
		this.zc = (ZoomControls) findViewById(R.id.psImageViewerZoomControls01);
		this.zc.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomValue += ZOOM_INC;
				onUpdate();
			}
		});
		this.zc.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomValue -= ZOOM_INC;
				onUpdate();
			}
		});
		
		// initialize bitmap image		
		this.tv = (TextView) findViewById(R.id.psImageViewerTextView01);
		// The cache key is hashString of the URL, the same name receiveData writes, so a stored
		// download skips the network.
		if (bitmapSrc != null && image == null) {
			byte[] data = FileSystem.loadBytes(UtilsFile.getFile("/cache/images/" + Utils.hashString(bitmapSrc)));
			if (data != null) {
				image = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		if (image != null) {
			iv.setImageBitmap(image);
		} else {
			// The null check keeps a second request from starting; the reply arrives in
			// receiveData because this activity is the HttpReceiver.
			if (progressDialog == null && bitmapSrc != null) {
				progressDialog = ProgressDialog.show(ImageViewer.this, Loc.get(R.string.working), Loc.get(R.string.loading), true, false); 
				new HttpConnection().executeHttpRequest(new HttpRequest(0, new HttpGet(bitmapSrc), this));
			}
		}
		
		if (text != null) {
			this.tv.setText(text);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int currentPosX = (int)event.getX();
		int currentPosY = (int)event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pointerX = currentPosX;
			pointerY = currentPosY;
			break;
		case MotionEvent.ACTION_MOVE:
			// The offset is taken from the previous move, not from the touch-down, because the
			// pointer is updated after each onUpdate; moving from x=100 to x=112 gives lastDX 12.
			lastDX = currentPosX-pointerX;
			lastDY = currentPosY-pointerY;
			onUpdate();
			pointerX = currentPosX;
			pointerY = currentPosY;
			break;			
			
		case MotionEvent.ACTION_CANCEL:
			finish();
			break;
		}
		return true;
	}
	
	private void onUpdate() {
		try {
			Matrix m = iv.getImageMatrix();
			// The current scale and translation must be in values before testUpdate predicts the
			// new edges.
			iv.getImageMatrix().getValues(values); //re-load current transformation matrix
			testUpdate();
			
			// The translation is applied first, so the zoom that follows scales around the view
			// centre.
			m.postTranslate(lastDX, lastDY);
			m.postScale(zoomValue, zoomValue, (iv.getWidth()/2), (iv.getHeight()/2));
			iv.setImageMatrix(m);
			iv.setScaleType(ImageView.ScaleType.MATRIX);
			
			// The matrix keeps the accumulated result, so the pending values are cleared and the
			// next call adds only new input.
			lastDX = 0;
			lastDY = 0;
			zoomValue = 1;
			iv.postInvalidate();
		} catch (Exception e) {
			Logger.e(TAG, "onUpdate(), e:" + e.toString());
		}
	}

	/**
	 * Estimates where the image edges will be after the pending pan and zoom, then changes
	 * lastDX/lastDY so that no gap opens on one side while the image overhangs the other.
	 */
	private void testUpdate() {
		if (ivWidth == 0 || ivHeight == 0) {
			ivWidth = iv.getWidth();
			ivHeight = iv.getHeight();
		}
		
		float oldW1 = image.getWidth() * values[Matrix.MSCALE_X];
		float oldH1 = image.getHeight() * values[Matrix.MSCALE_Y];
		float newW1 = image.getWidth() * (values[Matrix.MSCALE_X] + zoomValue - 1);
		float newH1 = image.getHeight() * (values[Matrix.MSCALE_Y] + zoomValue - 1);
		float newX1 = values[Matrix.MTRANS_X] + lastDX - (newW1 - oldW1)/2;
		float newY1 = values[Matrix.MTRANS_Y] + lastDY - (newH1 - oldH1)/2;
		float newX2 = newX1 + newW1;
		float newY2 = newY1 + newH1;

		// Left edge off-screen with a gap on the right. Example: ivWidth 400, newX1 -50, width
		// 300, newX2 250. The image is narrower than the view, so lastDX grows by 50 and the left
		// edge lands at 0.
		if (newX1 < 0 && newX2 < ivWidth) {
			if (newX1 < newX2 - ivWidth)
				lastDX -= (newX2 - ivWidth);
			else
				lastDX -= newX1;
		}

		// Mirror case: a gap on the left while the right edge overhangs.
		if (newX1 > 0 && newX2 > ivWidth) {
			if (newX1 > newX2 - ivWidth)
				lastDX -= (newX2 - ivWidth);
			else
				lastDX -= newX1;
		}

		if (newY1 < 0 && newY2 < ivHeight) {
			if (newY1 < newY2 - ivHeight)
				lastDY -= (newY2 - ivHeight);
			else
				lastDY -= newY1;
		}

		if (newY1 > 0 && newY2 > ivHeight) {
			if (newY1 > newY2 - ivHeight)
				lastDY -= (newY2 - ivHeight);
			else
				lastDY -= newY1;
		}
	}
	
	@Override
	public void receiveData(final HttpRequest request) {
		try {	
			// The callback may arrive off the UI thread, so dialog and view work are posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (request.getResponseData() != null) {
						Bitmap bbb = BitmapFactory.decodeByteArray(request.getResponseData(), 0, request.getResponseData().length);
						if (bbb != null) {
							// Only bytes that decode to a bitmap are cached, so a bad reply is not
							// stored and the next open downloads again.
							FileSystem.saveBytes(FileSystem.ROOT + "cache/images/" + Utils.hashString(bitmapSrc), request.getResponseData());
							image = bbb;
							iv.setImageBitmap(image);
							return;
						}
					}
					// Reached when the response is null or cannot be decoded.
					new AlertDialog.Builder(ImageViewer.this)
						.setMessage(Loc.get(R.string.process_unsuccessful))
						.setPositiveButton(Loc.get(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { }
						}).show();
				}
			});
		} catch (Exception e) {
			ManagerNotify.toastInternetProblem();
			Logger.e(TAG, "receiveData(), e:" + e.toString());
			e.printStackTrace();		
		}
	}

}
