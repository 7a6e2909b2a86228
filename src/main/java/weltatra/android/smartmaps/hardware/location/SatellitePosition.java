package weltatra.android.smartmaps.hardware.location;

/**
 * One satellite of the sky view: azimuth and elevation in degrees, PRN number and signal to noise
 * ratio.
 */
public class SatellitePosition {

	public float azimuth;
	public float elevation;
	public int prn;
	public int snr;

	public float getAzimuth() {
		return azimuth;
	}

	public float getElevation() {
		return elevation;
	}

	public int getPrn() {
		return prn;
	}

	public int getSnr() {
		return snr;
	}
}
