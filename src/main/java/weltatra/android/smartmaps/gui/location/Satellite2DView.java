/*
 * Draws a GPS satellite status panel: a row of signal-strength bars across the top and a round sky
 * plot below, where each satellite is placed by its azimuth and elevation. setSatellites copies a
 * list into the view, and onDraw paints it, first letting setConstants work out the layout from
 * the canvas width. getSatImage picks one of three icons by signal band. A drawLock flag makes
 * onDraw return at once if it is entered while a draw is still running.
 */
package weltatra.android.smartmaps.gui.location;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.hardware.location.SatellitePosition;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class Satellite2DView extends View {
	
	// debug
	private static final String TAG = "Satellite2DView";
	
	/**
	 * Used as both width and height of each satellite icon; the icon's top-left corner sits at the
	 * plotted position.
	 */
	private float iconSize = Utils.getDpPixels(20f);
	
	/**
	 * setSatellites replaces the contents while synchronized on this list, but onDraw iterates it
	 * without taking that lock.
	 */
	private ArrayList<SatellitePosition> satellites;
	private Drawable[] satImages;
	private boolean drawLock;
	private Paint paintBackground;
	private Paint paintPlateBackground;
	private Paint paintPlateBorder;
	private Paint paintPlateLines;
	private Paint paintText;
	private Paint paintSignalBorder;
	private Paint paintSignalInner;	
	
	// initial variables
	private float space;
	private float prnHeight;
	private float snrWidth;
	private float snrHeight;
	private float topPanelHeigh;
	private float lineWidth;
	/**
	 * spX and spY end up as the centre of the sky plot and radius00 as its outer radius; radius30
	 * and radius60 are the two inner grid rings.
	 */
	private float spX;
	private float spY;
	private float radius00;
	private float radius30;
	private float radius60;
	/**
	 * Canvas width the layout was last computed for; it starts at 0, so the first draw always
	 * computes the layout.
	 */
	private int lastWidth;
	
	
	public Satellite2DView(Context context) {
		super(context);
		setBasics();
	}
	
	public Satellite2DView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBasics();
	}

	/**
	 * Shared by both constructors. Layout values are left to setConstants because the canvas size
	 * is unknown until the first draw.
	 */
	private void setBasics() {
		satellites = new ArrayList<SatellitePosition>();
		drawLock = false;
		space = 10;
		satImages = new Drawable[3];
		satImages[0] = Images.getImageD(R.drawable.img_sat_01);
		satImages[1] = Images.getImageD(R.drawable.img_sat_02);
		satImages[2] = Images.getImageD(R.drawable.img_sat_03);
		
		paintBackground = new Paint();
		paintBackground.setColor(Color.BLACK);
		paintBackground.setStyle(Paint.Style.FILL);
		
		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintText.setTextAlign(Paint.Align.CENTER);
		
		paintSignalBorder = new Paint();
		paintSignalBorder.setColor(Color.WHITE);
		paintSignalBorder.setAntiAlias(true);
		paintSignalBorder.setStyle(Paint.Style.STROKE);
		
		paintSignalInner = new Paint(paintSignalBorder);
		paintSignalInner.setStyle(Paint.Style.FILL);
		
		paintPlateBackground = new Paint();
		paintPlateBackground.setAntiAlias(true);
		paintPlateBackground.setColor(Color.WHITE);
		paintPlateBackground.setStyle(Paint.Style.FILL);
		
		paintPlateBorder = new Paint();
		paintPlateBorder.setAntiAlias(true);
		paintPlateBorder.setColor(Color.DKGRAY);
		paintPlateBorder.setStyle(Paint.Style.STROKE);
		paintPlateBorder.setStrokeWidth(3);
		
		paintPlateLines = new Paint();
		paintPlateLines.setAntiAlias(true);
		paintPlateLines.setColor(Color.LTGRAY);
		paintPlateLines.setStyle(Paint.Style.STROKE);
		
		// initialize variables on the first draw
	}
	
	/**
	 * Set all satellites
	 * 
	 * @param satellites
	 * @return number of stored satellites
	 */
	public int setSatellites(ArrayList<SatellitePosition> satellites) {
		// Entries are copied one by one, so later changes to the caller's list do not reach the
		// view. A null argument leaves the view empty.
		synchronized (this.satellites) {
			this.satellites.clear();
			if (satellites != null && this.satellites != null) {
				for (int i = 0; i < satellites.size(); i++) {
					this.satellites.add(satellites.get(i));
				}
			}
		}
		return this.satellites.size();
	}
	
	
	/**
	 * Count all satellites with SNR higher than 25
	 * @param satellites
	 * @return number of satellites with SNR higher than 25
	 */
	public static int countSatellitesFixed(ArrayList<SatellitePosition> satellites) {
		// Only an SNR strictly above 25 counts. For example, SNRs of 20, 25 and 30 give 1. A null
		// list gives 0.
		int fixed = 0;
		if (satellites != null) {
			for (int i = 0; i < satellites.size(); i++) {
				if (satellites.get(i).getSnr() > 25){
					fixed++;
				}
			}
		}
		return fixed;
	}
	
	/**
	 * Initializition of all constants. Values are initialized only after view
	 * resizing or the first draw of view
	 * 
	 * @param canvas
	 *            Canvas which is drawing around
	 */
	private void setConstants(Canvas canvas) {
		// Only a width change triggers a recompute; a height change alone keeps the old layout.
		if (lastWidth == canvas.getWidth())
			return;
		
		
		lastWidth = canvas.getWidth();
		topPanelHeigh = Utils.getTextSize(2) * 3;
		// Splits the width inside the margins into 12 bar slots, and bar i starts at space +
		// lineWidth * i. For example, width 500 and space 10 give lineWidth 40 and snrWidth 34.
		lineWidth = (canvas.getClipBounds().width()  - 2 * space) / 12;
		prnHeight = 15;
		snrWidth = lineWidth - 6;
		snrHeight = topPanelHeigh - prnHeight - space;
		
		// spX and spY first hold half the free area below the top panel, so radius00 fits both
		// ways; then they are reset to the centre. For example, a 500x600 canvas with
		// topPanelHeigh 60 gives 240 and 265, so radius00 is 240, the centre is (250, 310) and the
		// final radius is 230.
		spX = (canvas.getClipBounds().width() - 2 * space) / 2;
		spY = (canvas.getClipBounds().height() - topPanelHeigh - space) / 2;
		radius00 = Math.min(spX, spY);
		spX = canvas.getClipBounds().width() / 2;
		spY = topPanelHeigh + space + radius00;
		radius00 = radius00 - 10; // subtract 10 px for visibility (refering to spX, spY)

		// Rings at cos 30° and cos 60° of the outer radius; with radius00 = 230 these are about
		// 199 and 115.
		radius30 = (float) (Math.cos((float) (Math.PI/6)) * radius00);
		radius60 = (float) (Math.cos((float) (Math.PI/3)) * radius00);

		RadialGradient radialGradient = new RadialGradient(spX, spY, radius00 * 2, 
				Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		
		paintBackground.setShader(radialGradient);
	}
	
	/**
	 * Override on draw method for drawing all required components
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (drawLock)
			return;
		
		try {
			drawLock = true;
			setConstants(canvas);
			
			// Fills the whole canvas with the radial gradient set in setConstants.
			canvas.drawPaint(paintBackground);
			
			// draw grid canvas
			canvas.drawCircle(spX, spY, radius00, paintPlateBackground);
			canvas.drawCircle(spX, spY, radius00, paintPlateBorder);
			// 57.29578 is degrees per radian. Using sin for x and -cos for y puts 0° (north) at the
			// top of the screen and 90° to the right.
			for (int i = 0; i < 360; i += 45) {
				int toX = (int) (spX + radius00 * Math.sin(i / 57.29578f));
				int toY = (int) (spY - radius00 * Math.cos(i / 57.29578f));
				canvas.drawLine(spX, spY, toX, toY, paintPlateLines);
			}
			canvas.drawCircle(spX, spY, radius30, paintPlateLines);
			canvas.drawCircle(spX, spY, radius60, paintPlateLines);
			
			// draw signal strength
			paintText.setColor(Color.BLACK);
			// drawLock must be cleared before this early return, because it is not reset in a
			// finally block.
			if (satellites == null || satellites.size() == 0) {
				paintText.setTextSize(Utils.getTextSize(2));
				canvas.drawText(Loc.get(R.string.no_satellites), spX, spY + 15, paintText);
				drawLock = false;
				return;
			} else {
				paintText.setTextSize(15);
			}
			int i = 0;
			for (SatellitePosition satellite : satellites) {
				// draw sat number
				paintText.setColor(Color.WHITE);
				// PRNs below 10 get a leading zero, so 7 is shown as "07".
				canvas.drawText((satellite.getPrn() < 10 ? "0" : "") + satellite.getPrn(), space + lineWidth * i + snrWidth / 2, 
						space * 2, paintText);
				// draw signal strength rect
				canvas.drawRoundRect(
						new RectF((space + lineWidth * i), (space + prnHeight),
								(space + lineWidth * i + snrWidth), (space + prnHeight + snrHeight)),
						5, 5,
						paintSignalBorder);
				// SNR is taken as a percentage of the bar height and filled from the bottom up.
				// For example, SNR 40 with snrHeight 50 fills 20 px.
				int height = (int) (snrHeight * ((double)satellite.getSnr() / 100)); 
				canvas.drawRoundRect(
						new RectF((space + lineWidth * i), (space + prnHeight + (snrHeight - height)),
								(space + lineWidth * i + snrWidth), (space + prnHeight + (snrHeight - height) + (height))),
						5, 5,
						paintSignalInner);
				
				// draw satellites plane
				int azimuth = (int) satellite.getAzimuth();
				// Elevation 90 maps to the centre and 0 to the outer circle. For example,
				// elevation 45 with radius00 = 230 gives 115.
				int distance = (int) (radius00 - satellite.getElevation() * radius00 / 90.0);
				int toX = (int) (spX + distance * Math.sin(azimuth / 57.29578f));
				int toY = (int) (spY - distance * Math.cos(azimuth / 57.29578f));
				paintText.setColor(Color.BLACK);
				// The label is centred horizontally over the icon, just above its top edge.
				canvas.drawText("" + satellite.getPrn(), (toX + iconSize / 2), (toY - 5), paintText);
				Drawable img = getSatImage(satellite.getSnr());
				img.setBounds(toX, toY, (int)(toX + iconSize), (int)(toY + iconSize));
				img.draw(canvas);
				i++;
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed so that the line after the block still releases
			// drawLock.
			Logger.e(TAG, "onDraw(), e:" + e.toString());
		}
		drawLock = false;
	}

	/**
	 * There are three bands: below 25, from 25 up to but not including 50, and 50 or more. For
	 * example, 49.9 gets the second icon.
	 */
	private Drawable getSatImage(float snr) {
		if (snr < 25)
			return satImages[0];
		else if (snr >= 25 && snr < 50)
			return satImages[1];
		else
			return satImages[2];
	}
}
