/*
 * Keeps a recorded GPS track in memory and in a small binary file, together with running
 * statistics: total and moving distance and time, top speed, altitude bounds and climb and descent
 * sums. addLocation filters each incoming fix, updates those statistics, and can append the fix
 * directly to the file; writeTrackLocation rewrites the header before it appends. The file holds a
 * 4-byte ID, a header size, a header of statistics and an item size, followed by fixed-size point
 * records. createEmptyTrack writes that layout and loadTrackBasics parses it; getTrackInfo adds
 * only the first point, while getTrack loads every point on a worker thread behind a shared
 * progress dialog. exportTrack writes the in-memory points as a GPX 1.1 track, and toString
 * renders the statistics as HTML tables.
 */
package weltatra.android.smartmaps.geoData;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import weltatra.android.smartmaps.R;
import weltatra.android.smartmaps.settings.Loc;
import weltatra.android.smartmaps.settings.SettingValues;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.FileSystem;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;
import weltatra.android.smartmaps.utils.UtilsGeo;
import weltatra.android.smartmaps.utils.UtilsIO;

public class Track extends GeoData {

    private static String TAG = "Track";

    /**
     * Added to a millisecond time before it is stored as whole seconds in a record.
     * readTrackLocation takes it off again.
     */
    public static final long TIME_CONST = 62135603999025l;
    /**
     * A header of this size fills only the two distances and the recording time; the moving time
     * reads as zero, and speedMax and the altitude bounds keep their defaults.
     */
    private static final int TRACK_PCMANAGER_HEADER_SIZE = 24;
    /**
     * Seven 8-byte values: two distance doubles, two time longs, then speedMax, altitudeMax and
     * altitudeMin, so 7 × 8 = 56.
     */
    private static final int TRACK_HEADER_SIZE = 56;
    /**
     * Per-point record: 8 lat + 8 lon + 2 altitude + 2 speed + 2 bearing + 1 accuracy + 8 time =
     * 31 bytes.
     */
    private static final int TRACK_LOCATION_SIZE = 31;
    /**
     * Each static reader takes its own buffer of this size for the header and for one record at a
     * time, so header and item sizes must not exceed 1024 bytes.
     */
    private static byte[] buffer = new byte[1024];
    /**
     * Holds the 4-byte header size that writeTrackHeader reads back from the file before it
     * overwrites the header.
     */
    private static byte[] headBuffer = new byte[4];

    public static final int TRACK_STATE_NO_ACTION = 0;
    public static final int TRACK_STATE_RUNNING = 1;

    public static final int TYPE_LINE = 0;
    public static final int TYPE_POLY_LINE = 1;

    public int trackType;
    /**
     * Sum of every accepted step, in the unit UtilsGeo.distanceBetween returns. The moving-only
     * counterpart below counts only steps judged as moving.
     */
    private double trackDist;
    private double trackDistWithMove;
    /**
     * Recorded time in ms excluding any session still running. getTrackTime adds the live span
     * since startTime.
     */
    private long trackTime;
    private long trackTimeWithMove;
    /**
     * Non-zero only while a timing session runs, between setStartTime and resetTrackStartTime.
     */
    private long startTime;
    private Vector<Location> trackLocations;
    private Vector<Waypoint> trackWaypoints;
    /**
     * Set to true by the constructor and by each location that addLocation accepts.
     */
    public boolean newData;
    public int state;
    /**
     * Filled only by getTrackInfo, with a copy of the file's first point.
     */
    private Location trackLocation;

    /**
     * File that direct writes in addLocation append to. loadTrackBasics sets it to the absolute
     * path, and deleteTrack removes it.
     */
    public String filePath;

    // elevation info
    public double altitudeMax;
    /**
     * Start at the sentinels -MAX_VALUE and MAX_VALUE, meaning no altitude seen yet; toString
     * shows the bounds only once both are replaced.
     */
    public double altitudeMin;
    private float speedMax;

    /**
     * Horizontal distance and height change are summed separately for climbing and descending
     * steps; the negative height sum stays negative.
     */
    private float elePositiveDistance;
    private float elePositiveHeight;
    private float eleNegativeDistance;
    private float eleNegativeHeight;
    private float eleTotalAbsHeight;

    /**
     * Both sizes come from the file itself. The item size sets how many bytes each record read
     * consumes.
     */
    private int trackHeaderSize;
    private int trackItemSize;

    /** only for TrackBasics */
    public int onlyInfoTrackPointsCount;
    public Date onlyInfoTrackDate;

    public Track() {
        // The name starts empty; the route constructor and loadTrackBasics set it afterwards.
        super("");
        setBasicValues();
        startTime = 0L;
        trackLocations = new Vector<Location>();
        trackWaypoints = new Vector<Waypoint>();

        newData = true;
        state = TRACK_STATE_NO_ACTION;
        trackLocation = null;

        elePositiveDistance = 0f;
        elePositiveHeight = 0f;
        eleNegativeDistance = 0f;
        eleNegativeHeight = 0f;
        eleTotalAbsHeight = 0f;

        onlyInfoTrackPointsCount = 0;
        onlyInfoTrackDate = new Date();

        trackHeaderSize = 0;
        trackItemSize = 0;
    }

    /**
     * Constructor for transform route to track
     * @param route source route
     * @param skipPoi true to add route points as track locations, false to add them as waypoints
     */
    public Track(Route route, boolean skipPoi) {
        // Route points still pass through addLocation's filters, so points whose provider is not
        // GPS, or that lie near latitude or longitude zero, are dropped here.
        this();
        
        Logger.d(TAG, "Track(" + route.getName() + ", " + route.getWaypoints().size() + ", " + skipPoi + ")");

        setName(route.getName());

        for (int i = 0, size = route.getWaypoints().size(); i < size; i++) {
            if (skipPoi) {
                addLocation(route.getWaypoints().get(i).getLocation(), true,
                        false);
            } else {
                addWaypoint(route.getWaypoints().get(i));
            }
        }
    }

    private void setBasicValues() {
        // Altitude sentinels make the first real altitude replace both bounds through Math.max and
        // Math.min.
        trackType = TYPE_LINE;
        trackDist = 0d;
        trackDistWithMove = 0d;
        trackTime = 0L;
        trackTimeWithMove = 0L;
        speedMax = 0f;
        altitudeMax = -Double.MAX_VALUE;
        altitudeMin = Double.MAX_VALUE;
    }

    public Vector<Location> getLocations() {
        return trackLocations;
    }

    public Vector<Waypoint> getWaypoints() {
        return trackWaypoints;
    }

    public void setWaypoints(Vector<Waypoint> waypoints) {
        trackWaypoints = waypoints;
    }

    public Double getTrackDist() {
        return trackDist;
    }

    public long getTrackTime(boolean withMove) {
        if (withMove) {
            return trackTimeWithMove;
        } else {
            // Example: trackTime 60000 with a session started 30 s ago gives 90000 ms. With
            // startTime 0 only the stored time counts.
            return (trackTime + (startTime != 0 ? (System.currentTimeMillis() - startTime) : 0));
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime() {
        startTime = System.currentTimeMillis();
    }

    public void resetTrackStartTime() {
        // Expects setStartTime to have been called first; with startTime 0 the full current epoch
        // millis would be added.
        trackTime = trackTime + (System.currentTimeMillis() - startTime);
        startTime = 0;
    }

    public float getSpeedAverage(boolean withMove) {
        long time = getTrackTime(withMove);
        if (time > 0) {
            // Distance divided by seconds: 1200 over 600000 ms gives 2.0. Zero time returns 0
            // instead of dividing.
            return (float) ((withMove ? trackDistWithMove : trackDist) / ((double) time / 1000d));
        } else {
            return 0;
        }
    }

    public float getSpeedMax() {
        return speedMax;
    }

    public Location getTrackLocation() {
        return trackLocation;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String toString() {
        Date dt = new Date();
        // The creation date is the first point's time, or epoch zero when the track has no points.
        dt.setTime(trackLocations.size() > 0 ? trackLocations.get(0).getTime() : 0L);

        StringBuffer sb = new StringBuffer();
        sb.append("<font color=\"white\">");
        sb.append("<table width=\"300\">");
        addValuesToTableRow(sb, "", Loc.get(R.string.all), Loc.get(R.string.speed_non_zero), true);
        addValuesToTableRow(sb, Loc.get(R.string.average_speed), Utils.formatSpeed(getSpeedAverage(false), false),
                Utils.formatSpeed(getSpeedAverage(true), false), false);
        addValuesToTableRow(sb, Loc.get(R.string.track_time), Utils.formatTimeShort(getTrackTime(false)),
                Utils.formatTimeShort(getTrackTime(true)), false);
        sb.append("</table>");

        sb.append("<br /><table width=\"300\">");
        addValuesToTableRow(sb, Loc.get(R.string.distance), Utils.formatDistance(trackDist, false), "", false);
        addValuesToTableRow(sb, Loc.get(R.string.max_speed), Utils.formatSpeed(speedMax, false), "", false);
        if (trackLocations != null) {
            addValuesToTableRow(sb, Loc.get(R.string.count_points), String.valueOf(trackLocations.size()), "", false);
        }
        addValuesToTableRow(sb, Loc.get(R.string.created), dt.toLocaleString(), "", false);
        if (altitudeMax != -Double.MAX_VALUE && altitudeMin != Double.MAX_VALUE) {
            addValuesToTableRow(sb, "", "", "", false);
            addValuesToTableRow(sb, Loc.get(R.string.max_altitude), Utils.formatAltitude(altitudeMax), "", false);
            addValuesToTableRow(sb, Loc.get(R.string.min_altitude), Utils.formatAltitude(altitudeMin), "", false);
        }
        sb.append("</table>");

        sb.append("<br /><table width=\"300\">");
        addValuesToTableRow(sb, "", Loc.get(R.string.elevation), Loc.get(R.string.distance), true);
        addValuesToTableRow(sb, Loc.get(R.string.uphill), Utils.formatAltitude(elePositiveHeight),
                Utils.formatAltitude(elePositiveDistance), false);
        addValuesToTableRow(sb, Loc.get(R.string.downhill), Utils.formatAltitude(eleNegativeHeight),
                Utils.formatAltitude(eleNegativeDistance), false);
        sb.append("</table>");

        sb.append("</font>");
        return sb.toString();
    }

    /**
     * Add new location to track
     * @param location source location
     * @param force force to add
     * @param direct save this location directly to file
     */
    public void addLocation(Location location, boolean force, boolean direct) {
        // skip non GPS provider locations
        if (!location.getProvider().equals(LocationManager.GPS_PROVIDER))
            return;

        // skip 0,0 locations
        if (Math.abs(location.getLatitude()) < 0.01 || Math.abs(location.getLongitude()) < 0.01)
            return;
        // These stay zero for the first point, so it adds no distance and addElevation sees a zero
        // step.
        double timeBetween = 0d;
        double distBetween = 0d;
        double altitudeBetween = 0d;
        boolean reallyAdd = true;

        if (trackLocations.size() > 0) {
            distBetween = UtilsGeo.distanceBetween(location.getLatitude(), location.getLongitude(), trackLocations
                    .lastElement().getLatitude(), trackLocations.lastElement().getLongitude());
            altitudeBetween = location.getAltitude()
                    - trackLocations.lastElement().getAltitude();
            timeBetween = (double) (location.getTime() - trackLocations.lastElement()
                    .getTime()) / 1000d;

            // A point is kept when both the step distance and step time reach their minimums;
            // otherwise it is kept only when force is true and it moved some distance. Example:
            // force true with distance 0 is rejected.
            if (!(distBetween >= SettingValues.ROUTE_MIN_STEP_DISTANCE
                    && timeBetween >= SettingValues.ROUTE_MIN_STEP_TIME)) {
                if (!force || !(distBetween > 0)) {
                    reallyAdd = false;
                }
            }

            // filter
            if (reallyAdd) {
                trackDist += distBetween;
                // A step counts as moving when the reported speed or the derived speed exceeds 1
                // m/s. Example: 50 in 10 s gives speedRef 5, which is written back into the
                // caller's Location when its own speed was 1 or less.
                float speedRef = timeBetween > 0 ? (float) (distBetween / timeBetween) : 0f;
                if (location.getSpeed() > 1) {// in m/s
                    trackDistWithMove += distBetween;
                    trackTimeWithMove += (timeBetween * 1000d);
                } else if (speedRef > 1) {
                    location.setSpeed(speedRef);
                    trackDistWithMove += distBetween;
                    trackTimeWithMove += (timeBetween * 1000d);
                }
            }
        }

        if (reallyAdd) {
            if (Math.abs(location.getLatitude()) > 0.01 && Math.abs(location.getLongitude()) > 0.01) {
                if (location.getSpeed() > 0)
                    speedMax = speedMax > location.getSpeed() ? speedMax : location.getSpeed();
                // Altitudes within 0.1 of zero are treated as absent and do not move the bounds.
                if (Math.abs(location.getAltitude()) > 0.1) {
                    altitudeMax = Math.max(altitudeMax, location.getAltitude());
                    altitudeMin = Math.min(altitudeMin, location.getAltitude());
                }
                addElevation(distBetween, altitudeBetween);
                trackLocations.add(location);
            }

            // writeTrackLocation rewrites the header with the updated totals, then appends this
            // record.
            if (direct)
                writeTrackLocation(filePath, this, location);

            newData = true;
        }
    }

    public void addWaypoint(Waypoint glLoc) {
        trackWaypoints.add(glLoc);
    }

    public void clearElevationInfo() {
        // Resets only the elevation sums and altitude bounds; distances, times and speed are kept.
        eleTotalAbsHeight = 0;
        elePositiveDistance = 0;
        elePositiveHeight = 0;
        eleNegativeDistance = 0;
        eleNegativeHeight = 0;
        altitudeMax = -Double.MAX_VALUE;
        altitudeMin = Double.MAX_VALUE;
    }

    public void addElevation(double distBetween, double altitudeBetween) {
        // The sign of the ratio picks climb or descent. Example: distance 100 and altitude +5 adds
        // 100 to positive distance and 5 to positive height. A zero distance with zero altitude
        // gives NaN, which matches neither branch.
        double tmp = altitudeBetween / distBetween;
        if (tmp > 0) {
            elePositiveDistance += distBetween;
            elePositiveHeight += altitudeBetween;
        } else if (tmp < 0) {
            eleNegativeDistance += distBetween;
            eleNegativeHeight += altitudeBetween;
        }
        eleTotalAbsHeight += Math.abs(altitudeBetween);
    }

    /**
     * Export track to GPX file
     */
    public void exportTrack() {
        Formatter formatterF = null;

        try {
            // Written under FileSystem.ROOT in a tracksexport folder with a .gpx extension;
            // checkFolders runs before the Formatter opens the file.
            String filePath = DataImport.fileName(name, FileSystem.ROOT
                    + "tracksexport/", ".gpx");
            FileSystem.checkFolders(filePath);
            formatterF = new Formatter(new File(filePath));

            String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<gpx version=\"1.1\" creator=\""
                    + "SmartMaps "
                    + A.getApp().getPackageManager().getPackageInfo(
                            A.getApp().getPackageName(), 0).versionName
                    + "\"\n" + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                    + " xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"\n"
                    + " xmlns=\"http://www.topografix.com/GPX/1/1\"\n"
                    + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1\n"
                    + " http://www.topografix.com/GPX/1/1/gpx.xsd\">\n"
                    + "<trk>\n"
                    + "  <name><![CDATA[%1$s]]></name>\n"
                    + "  <desc><![CDATA[]]></desc>\n" + "  <trkseg>\n";
            // The header's %1$s puts the track name inside a CDATA section.
            formatterF.format(header, name);

            // A UTC calendar matches the trailing Z written in each time element.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            for (int i = 0; i < trackLocations.size(); i++) {
                Location loc = trackLocations.get(i);
                cal.setTimeInMillis(loc.getTime());

                // Locale.ENGLISH keeps a dot as the decimal separator for latitude, longitude (6
                // decimals) and elevation (1 decimal).
                formatterF.format(Locale.ENGLISH, "    <trkpt lat=\"%8.6f\" lon=\"%8.6f\">"
                        + "<ele>%5.1f</ele>", loc.getLatitude(), loc.getLongitude(), loc.getAltitude());

                formatterF.format("<time>%1$tY-%1$tm-%1$tdT%1$tH:%1$TM:%1$TSZ</time>"
                        + "<hdop>0.0</hdop></trkpt>\n", cal);
            }

            // Closes the segment, track and gpx elements; the empty argument is not referenced by
            // the text.
            formatterF.format("  </trkseg>\n</trk>\n</gpx>", "");
            formatterF.flush();
        } catch (Exception e) {
            Logger.e(TAG, "exportTrack()", e);

        } finally {
            if (formatterF != null) {
                try {
                    formatterF.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /***********************************************************************************************
     * static support part
     */

    /**
     * Get Track basics - not all values are filled
     * @param file file name
     * @return Track basic values object
     */
    public static Track getTrackInfo(File file) {
        // Returns null for a missing file, a wrong ID, a failed header parse or any exception.
        if (!file.exists())
            return null;

        Track track = null;
        BufferedInputStream in = null;
        byte[] buffer = new byte[Track.buffer.length];
        try {
            Logger.i(TAG, "getTrackInfo(" + file.getName() + ")");

            in = new BufferedInputStream(new FileInputStream(file), 8192);

            track = loadTrackBasics(file, in);
            if (track == null)
                return null;

            // Only the first record is read. An empty track falls back to the file's modification
            // time for its date.
            if (in.read(buffer, 0, track.trackItemSize) != -1) {
                Location loc = readTrackLocation(track, buffer);
                track.trackLocation = new Location(loc);
                track.onlyInfoTrackDate.setTime(loc.getTime());
            } else {
                track.onlyInfoTrackDate.setTime(file.lastModified());
            }
            return track;
        } catch (Exception e) {
            Logger.e(TAG, "getTrackInfo(" + file.getAbsolutePath() + ")", e);
        } finally {
            Utils.closeStream(in);
        }
        return null;
    }

    /**
     * One progress dialog is shared by all getTrack calls. It is created only when none is showing
     * and is cleared when a load ends.
     */
    private static ProgressDialog dialog;

    /**
     * Get Track object asynchronous. It is opened with progress dialog to UI, it
     * is called through activity
     * @param activity interface to activity to run on ui thread
     * @param file file to load
     * @param trackLoaded interface on callback
     */
    public static void getTrack(final Activity activity, final File file, final OnTrackLoaded trackLoaded) {
        // A missing file calls back with null at once, on the caller's thread, without showing the
        // dialog.
        if (!file.exists()) {
            trackLoaded.onTrackLoaded(null);
            return;
        }

        // Show dialog
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    dialog = ProgressDialog.show(activity, Loc.get(R.string.working),
                            Loc.get(R.string.loading));
                }
            }
        });

        new Thread(new Runnable() {
            public void run() {
                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(file), 8192);
                    byte[] buffer = new byte[Track.buffer.length];
                    Track track = loadTrackBasics(file, in);
                    if (track != null) {
                        // Header statistics are discarded so that replaying every point through
                        // addLocation recomputes distances, moving time, speedMax and altitude
                        // bounds.
                        track.setBasicValues();
                        // One record per pass goes into the local buffer. readTrackLocation marks
                        // each point as GPS, and force is true, so only points at zero distance
                        // from the previous one are dropped.
                        while (in.read(buffer, 0, track.trackItemSize) != -1) {
                            // not need to store track to PC manger history
                            track.addLocation(readTrackLocation(track, buffer), true, false);
                        }
                        if (track.getLocations().size() > 0) {
                            long startTime = track.getLocations().get(0).getTime();
                            long endTime = track.getLocations().get(track.getLocations().size() - 1).getTime();
                            // Total time becomes the span from the first to the last point,
                            // replacing any recorded session time.
                            track.trackTime = (endTime - startTime);
                        }
                    }
                    // The callback runs on this worker thread and receives null when the header
                    // did not parse.
                    trackLoaded.onTrackLoaded(track);
                } catch (Exception e) {
                    Logger.e(TAG, "getTrack(" + file.getAbsolutePath() + ")", e);
                } finally {
                    Utils.closeStream(in);

                    // The dismissal is posted to the UI thread from finally, so it happens after
                    // both success and exceptions.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                            dialog = null;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Create basic file with header
     * @param filePath path to track file (name)
     */
    public static void createEmptyTrack(String filePath) {
        // FileOutputStream truncates any existing file, so 4 + 4 + 56 + 4 = 68 bytes remain: ID,
        // header size, seven zero doubles and the item size.
        FileOutputStream fos = null;
        DataOutputStream dos = null;

        try {
            File f = new File(filePath);
            FileSystem.checkFolders(filePath);
            if (!f.exists())
                f.createNewFile();

            fos = new FileOutputStream(f);
            dos = new DataOutputStream(fos);

            // track file ID
            UtilsIO.writeInt4(dos, 1414679366);
            UtilsIO.writeInt4(dos, TRACK_HEADER_SIZE);
            for (int i = 0; i < 7; i++) { // empty header values
                UtilsIO.writeDouble8(dos, 0d);
            }
            UtilsIO.writeInt4(dos, TRACK_LOCATION_SIZE);
        } catch (Exception e) {
            Logger.e(TAG, "createNewTrack(" + filePath + ")", e);
        } finally {
            Utils.closeStream(fos);
            Utils.closeStream(dos);
        }
    }

    public static void deleteTrack(Track track) {
        // Removes the map item keyed by "TRACK_" plus the name, then deletes the file at filePath.
        A.getMapItemManager().removeItem("TRACK_" + track.getName());

        File file = new File(track.filePath);
        file.delete();
    }

    private static Location readTrackLocation(Track track, byte[] buffer) {
        // Reads one record at the offsets written by writeTrackLocation: 0, 8, 16, 18, 20, 22 and
        // 23.
        Location loc = new Location(TAG);
        loc.setProvider(LocationManager.GPS_PROVIDER);
        loc.setLatitude(UtilsIO.readDouble(buffer, 0, 8));
        loc.setLongitude(UtilsIO.readDouble(buffer, 8, 8));
        // Altitude is a signed 2-byte integer. Values outside ±30000 mean "not set": they take the
        // previous point's altitude, or stay unset on the first point.
        int tmp = (short) UtilsIO.readInt(buffer, 16, 2);
        // anomalies: not set altitude (in free vertical)
        if (tmp > -30000 && tmp < 30000) {
            loc.setAltitude(tmp);
        } else {
            if (track.trackLocations.size() > 0)
                loc.setAltitude(track.trackLocations.lastElement().getAltitude());
        }
        // Speed is stored in km/h; a stored 36 becomes 10 m/s.
        float speed = UtilsIO.readInt(buffer, 18, 2) / 3.6f;
        // anomalies: not plausible speed
        if (speed > 0 && speed < 10000)
            loc.setSpeed(speed);
        // Side effect: the owning track's speedMax rises to this point's speed.
        track.speedMax = Math.max(loc.getSpeed(), track.speedMax);

        // Bearing is stored in tenths of a degree: 1234 reads as 123.4.
        loc.setBearing((float) UtilsIO.readInt(buffer, 20, 2) / 10f);
        loc.setAccuracy((float) UtilsIO.readInt(buffer, 22, 1));
        // Stored time is whole seconds of (ms + TIME_CONST), so sub-second precision is lost.
        // Only the whole seconds of TIME_CONST are taken off, so a time on an exact second reads
        // back the same.
        loc.setTime((UtilsIO.readLong(buffer, 23, 8) * 1000l) - (TIME_CONST - TIME_CONST % 1000l));

        return loc;
    }

    private static void writeTrackLocation(String filePath, Track track, Location loc) {
        // The header is rewritten first so the stored totals include this point.
        writeTrackHeader(filePath, track);

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "rw");
            // Each record is appended at the current end of the file.
            raf.seek(raf.length());
            raf.write(UtilsIO.reverseBuffer(loc.getLatitude()), 0, 8); // lat
            raf.write(UtilsIO.reverseBuffer(loc.getLongitude()), 0, 8); // lon

            // short 2 bytes
            raf.writeShort(UtilsIO.reverse((short) loc.getAltitude())); // altitude
            // The speed is converted from m/s to km/h and truncated to a short: 10 m/s is stored
            // as 36.
            raf.writeShort(UtilsIO.reverse((short) (loc.getSpeed() * 3.6f))); // speed
            raf.writeShort(UtilsIO.reverse((short) (loc.getBearing() * 10f))); // bearing
            // RandomAccessFile.write(int) keeps only the low 8 bits, so an accuracy of 300 is
            // stored as 44.
            raf.write((int) loc.getAccuracy()); // accuracy
            // Integer division truncates to whole seconds after TIME_CONST is added.
            raf.writeLong(UtilsIO.reverse(((loc.getTime() + TIME_CONST) / 1000l))); // date (long)
        } catch (Exception e) {
            Logger.e(TAG, "writeTrackLocation(" + filePath + ", " + track + ", "
                    + loc + ")", e);
        } finally {
            Utils.closeStream(raf);
        }
    }

    /**
     * Use to read Track header with basic values
     * @param file file
     * @param is stream
     * @return empty Track object with all values filled except vector with locations
     */
    private static Track loadTrackBasics(File file, InputStream is) {
        try {
            Track track = new Track();
            byte[] buffer = new byte[Track.buffer.length];
            // A file name without a dot makes substring throw. The catch then returns null.
            track.name = file.getName().substring(0, file.getName().lastIndexOf("."));
            track.filePath = file.getAbsolutePath();

            // track file ID
            if (1414679366 != UtilsIO.readInt(is, 4))
                return null;

            track.trackHeaderSize = UtilsIO.readInt(is, 4);
            // Header bytes go into a local buffer, so unknown header sizes are still skipped while
            // the statistics keep the constructor defaults.
            is.read(buffer, 0, track.trackHeaderSize);

            if (track.trackHeaderSize == TRACK_HEADER_SIZE) {
                track.trackDist = UtilsIO.readDouble(buffer, 0, 8);
                track.trackDistWithMove = UtilsIO.readDouble(buffer, 8, 8);
                track.trackTime = UtilsIO.readLong(buffer, 16, 8);
                track.trackTimeWithMove = UtilsIO.readLong(buffer, 24, 8);
                // speedMax, altitudeMax, altitudeMin
                track.speedMax = (float) UtilsIO.readDouble(buffer, 32, 8);
                track.altitudeMax = UtilsIO.readDouble(buffer, 40, 8);
                track.altitudeMin = UtilsIO.readDouble(buffer, 48, 8);
            } else if (track.trackHeaderSize == TRACK_PCMANAGER_HEADER_SIZE) {
                track.trackDist = UtilsIO.readDouble(buffer, 0, 8);
                track.trackDistWithMove = UtilsIO.readDouble(buffer, 8, 8);
                track.trackTime = UtilsIO.readLong(buffer, 16, 8);
                track.trackTimeWithMove = UtilsIO.readLong(buffer, 24, 8);
            }

            // Point count is remaining bytes divided by item size: 310 bytes with 31-byte items
            // gives 10. An item size of 0 with bytes left throws, and null is returned.
            track.trackItemSize = UtilsIO.readInt(is, 4);
            if (is.available() != 0) {
                track.onlyInfoTrackPointsCount = is.available() / track.trackItemSize;
            }

            return track;
        } catch (Exception e) {
            Logger.e(TAG, "readTrackHeader(" + is + ")", e);
        }
        return null;
    }

    private static void writeTrackHeader(String filePath, Track track) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "rw");
            // After the 4-byte size is read the file pointer sits at 8, so the writes below
            // overwrite the header in place.
            raf.seek(4);// past ID
            raf.read(headBuffer, 0, 4);
            // Only a 56-byte header is rewritten; headers of any other size are left unchanged.
            if (UtilsIO.readInt(headBuffer, 0, 4) == TRACK_HEADER_SIZE) {
                raf.write(UtilsIO.reverseBuffer(track.trackDist), 0, 8); // trackDist (double)
                raf.write(UtilsIO.reverseBuffer(track.trackDistWithMove), 0, 8); // trackDistWithMove (double)
                raf.writeLong(UtilsIO.reverse(track.trackTime)); // trackTime (long)
                raf.writeLong(UtilsIO.reverse(track.trackTimeWithMove)); // trackTimeWithMove (long)
                raf.write(UtilsIO.reverseBuffer(track.speedMax), 0, 8); // speedMax
                raf.write(UtilsIO.reverseBuffer(track.altitudeMax), 0, 8); // altitudeMax (double)
                raf.write(UtilsIO.reverseBuffer(track.altitudeMin), 0, 8); // altitudeMin (double)
            }
        } catch (Exception e) {
            Logger.e(TAG, "writeTrackHeader(" + filePath + ", " + track + ")", e);
        } finally {
            Utils.closeStream(raf);
        }
    }
}
