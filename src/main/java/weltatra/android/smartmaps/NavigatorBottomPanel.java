/*
 * Builds a navigation information panel from four RelativeLayout groups held in mainPanel and
 * keeps them filled from the current route guide. The constructor creates every widget, wires the
 * two shared click listeners, applies initialize(false) to all buttons, then applies the mode
 * stored under KEY_S_NAVIGATION_MODE_BOTTOM_PANEL (default "1"). setMode decides which groups are
 * visible and sums their fixed heights into bottomPanelHeight and the height of mainPanel, and
 * switchMode cycles through the three known modes. updatePanel reads the first and second crossing
 * and path from the navigator and copies their images, names, distances and times into the
 * widgets.
 */
package weltatra.android.smartmaps;

import android.graphics.Paint;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import weltatra.android.smartmaps.geoData.route.RouteCrossing;
import weltatra.android.smartmaps.geoData.route.RoutePath;
import weltatra.android.smartmaps.gui.extensions.ActionsMan;
import weltatra.android.smartmaps.gui.extensions.MenuButton;
import weltatra.android.smartmaps.navigation.PlannerContent;
import weltatra.android.smartmaps.navigation.RouteGuide;
import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Const;
import weltatra.android.smartmaps.utils.Images;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.Utils;

public class NavigatorBottomPanel {

    private static final String TAG = "NavigatorBottomPanel";

    // constants
    private static final int TOP_PANEL_HEIGHT = (int) Utils.getDpPixels(120);
    /**
     * The three group heights are what setMode adds up; the 120 dp top height equals the 80 dp
     * angle cell stacked on the 40 dp distance cell in the top-left group.
     */
    private static final int BOTTOM_PANEL_HEIGHT = (int) Utils.getDpPixels(40);
    private static final int MINI_PANEL_HEIGHT = (int) Utils.getDpPixels(50);

    // variables
    public int bottomPanelHeight;
    /**
     * Root container for the mini, bottom, top-left and top-right groups; setMode replaces its
     * layout params each time, so its height always matches the visible groups.
     */
    protected RelativeLayout mainPanel;

    /**
     * The top-left and top-right groups are shown and hidden together by setMode, so only the left
     * one's visibility is checked when the height is summed.
     */
    private RelativeLayout rlTopLeftPanel;
    private MenuButton mLabelDistanceCrossActual;
    private MenuButton mLabelImageCrossAngleActual;

    private RelativeLayout rlTopRightPanel;
    private MenuButton mLabelImageCrossTypeActual;
    private MenuButton mLabelImageCrossAngleNext;
    private MenuButton mLabelDistanceToEnd;
    private MenuButton mLabelTimeToEnd;
    private MenuButton mLabelTimeArival;
    private MenuButton mLabelSettings;

    private RelativeLayout rlBottomPanel;
    private MenuButton mLabelNamePathActual;
    private MenuButton mLabelNamePathNext;

    private RelativeLayout rlMiniPanel;
    private MenuButton mMiniCrossAngleDistActual;
    private MenuButton mMiniCrossTypeActual;
    private MenuButton mMiniActualPathImagePrimary;
    private MenuButton mMiniActualPathImageSecondary;
    private MenuButton mMiniNextPathImagePrimary;
    private MenuButton mMiniNextPathImageSecondary;

    /**
     * Last mode id passed to setMode; switchMode reads it to choose the next mode.
     */
    private String mode;


    /**
     * Groups are built mini, bottom, top-left, then top-right, because each group's position rule
     * reads the ID of a group built before it, and getId() is read when the rule is added, so
     * setId must already have run.
     */
    public NavigatorBottomPanel(Main m) {
        mainPanel = new RelativeLayout(m);

        // mini panel ********************************************
        rlMiniPanel = new RelativeLayout(m);
        // RelativeLayout rules such as RIGHT_OF and ABOVE point at sibling IDs, so each referenced
        // view gets an ID here, chosen from Math.random scaled to the positive int range.
        rlMiniPanel.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));

        mMiniCrossAngleDistActual = new MenuButton(m, 0);
        mMiniCrossAngleDistActual.setTextStyle(Utils.getTextSize(2), Paint.Align.RIGHT);
        mMiniCrossAngleDistActual.setPadding((int) Utils.getDpPixels(3));
        mMiniCrossAngleDistActual.setBorders(1, true, false, false, false);
        mMiniCrossAngleDistActual.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mMiniCrossAngleDistActual.setOnClickListener(clickRecompute);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(100), (int) Utils.getDpPixels(80));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlMiniPanel.addView(mMiniCrossAngleDistActual, rlp);

        // The five mini cells right of the 100 dp cell share the rest of the screen equally; for
        // example, if 100 dp is 300 px on a 1080 px screen, each cell is (1080 - 300) / 5 = 156 px
        // wide.
        int rlp_width = (int) ((Const.SCREEN_WIDTH - Utils.getDpPixels(100)) / 5);

        mMiniCrossTypeActual = new MenuButton(m, 0);
        mMiniCrossTypeActual.setTextStyle(Utils.getTextSize(2), Paint.Align.RIGHT);
        mMiniCrossTypeActual.setPadding((int) Utils.getDpPixels(3));
        mMiniCrossTypeActual.setBorders(1, true, false, false, true);
        mMiniCrossTypeActual.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        rlp = new RelativeLayout.LayoutParams(rlp_width, (int) Utils.getDpPixels(80));
        // Each mini cell is placed RIGHT_OF the previous one, forming one row: distance and angle,
        // crossing type, current path primary and secondary images, then next path primary and
        // secondary images.
        rlp.addRule(RelativeLayout.RIGHT_OF, mMiniCrossAngleDistActual.getId());
        rlMiniPanel.addView(mMiniCrossTypeActual, rlp);

        mMiniActualPathImagePrimary = new MenuButton(m, 0);
        mMiniActualPathImagePrimary.setTextStyle(Utils.getTextSize(2), Paint.Align.RIGHT);
        mMiniActualPathImagePrimary.setPadding((int) Utils.getDpPixels(3));
        mMiniActualPathImagePrimary.setBorders(1, true, false, false, false);
        mMiniActualPathImagePrimary.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mMiniActualPathImagePrimary.setOnClickListener(clickItirinary);
        rlp = new RelativeLayout.LayoutParams(rlp_width, (int) Utils.getDpPixels(80));
        rlp.addRule(RelativeLayout.RIGHT_OF, mMiniCrossTypeActual.getId());
        rlMiniPanel.addView(mMiniActualPathImagePrimary, rlp);

        mMiniActualPathImageSecondary = new MenuButton(m, 0);
        mMiniActualPathImageSecondary.setTextStyle(Utils.getTextSize(2), Paint.Align.RIGHT);
        mMiniActualPathImageSecondary.setPadding((int) Utils.getDpPixels(3));
        mMiniActualPathImageSecondary.setBorders(1, true, false, false, true);
        mMiniActualPathImageSecondary.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mMiniActualPathImageSecondary.setOnClickListener(clickItirinary);
        rlp = new RelativeLayout.LayoutParams(rlp_width, (int) Utils.getDpPixels(80));
        rlp.addRule(RelativeLayout.RIGHT_OF, mMiniActualPathImagePrimary.getId());
        rlMiniPanel.addView(mMiniActualPathImageSecondary, rlp);

        mMiniNextPathImagePrimary = new MenuButton(m, 0);
        mMiniNextPathImagePrimary.setTextStyle(Utils.getTextSize(2), Paint.Align.RIGHT);
        mMiniNextPathImagePrimary.setPadding((int) Utils.getDpPixels(3));
        mMiniNextPathImagePrimary.setBorders(1, true, false, false, false);
        mMiniNextPathImagePrimary.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mMiniNextPathImagePrimary.setOnClickListener(clickItirinary);
        rlp = new RelativeLayout.LayoutParams(rlp_width, (int) Utils.getDpPixels(80));
        rlp.addRule(RelativeLayout.RIGHT_OF, mMiniActualPathImageSecondary.getId());
        rlMiniPanel.addView(mMiniNextPathImagePrimary, rlp);

        mMiniNextPathImageSecondary = new MenuButton(m, 0);
        mMiniNextPathImageSecondary.setTextStyle(Utils.getTextSize(2), Paint.Align.RIGHT);
        mMiniNextPathImageSecondary.setPadding((int) Utils.getDpPixels(3));
        mMiniNextPathImageSecondary.setBorders(1, true, false, false, true);
        mMiniNextPathImageSecondary.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mMiniNextPathImageSecondary.setOnClickListener(clickItirinary);
        rlp = new RelativeLayout.LayoutParams(rlp_width, (int) Utils.getDpPixels(80));
        rlp.addRule(RelativeLayout.RIGHT_OF, mMiniNextPathImagePrimary.getId());
        rlMiniPanel.addView(mMiniNextPathImageSecondary, rlp);

        // add panel to main panel
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MINI_PANEL_HEIGHT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mainPanel.addView(rlMiniPanel, rlp);

        // bottom panel ************************************************
        rlBottomPanel = new RelativeLayout(m);
        rlBottomPanel.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));

        mLabelNamePathActual = new MenuButton(m, 0);
        mLabelNamePathActual.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mLabelNamePathActual.setTextStyle(Utils.getTextSize(2), Paint.Align.CENTER);
        mLabelNamePathActual.setBorders(1, true, false, false, false);
        mLabelNamePathActual.setOnClickListener(clickItirinary);
        // The current and next path names each take half the screen width, the next one placed to
        // the right of the current one by its ID.
        rlp = new RelativeLayout.LayoutParams(Const.SCREEN_WIDTH / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlBottomPanel.addView(mLabelNamePathActual, rlp);

        mLabelNamePathNext = new MenuButton(m, 1);
        mLabelNamePathNext.setTextStyle(Utils.getTextSize(2), Paint.Align.CENTER);
        mLabelNamePathNext.setBorders(1, true, false, false, false);
        mLabelNamePathNext.setOnClickListener(clickItirinary);
        rlp = new RelativeLayout.LayoutParams(Const.SCREEN_WIDTH / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.RIGHT_OF, mLabelNamePathActual.getId());
        rlBottomPanel.addView(mLabelNamePathNext, rlp);

        // add panel to main panel
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BOTTOM_PANEL_HEIGHT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.ABOVE, rlMiniPanel.getId());
        mainPanel.addView(rlBottomPanel, rlp);

        // top left panel ********************************************
        rlTopLeftPanel = new RelativeLayout(m);
        rlTopLeftPanel.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));

        mLabelDistanceCrossActual = new MenuButton(m, 0);
        mLabelDistanceCrossActual.setTextStyle(Utils.getTextSize(2), Paint.Align.CENTER);
        mLabelDistanceCrossActual.setBorders(2, false, false, false, true);
        mLabelDistanceCrossActual.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mLabelDistanceCrossActual.setOnClickListener(clickRecompute);
        // The top-left stack is 40 dp for the distance text at the bottom plus 80 dp for the angle
        // image above it, which fills the 120 dp TOP_PANEL_HEIGHT exactly.
        rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(100), (int) Utils.getDpPixels(40));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlTopLeftPanel.addView(mLabelDistanceCrossActual, rlp);

        mLabelImageCrossAngleActual = new MenuButton(m, 0);
        mLabelImageCrossAngleActual.setPadding((int) Utils.getDpPixels(10));
        mLabelImageCrossAngleActual.setBorders(2, true, false, false, true);
        mLabelImageCrossAngleActual.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mLabelImageCrossAngleActual.setOnClickListener(clickRecompute);
        rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(100), (int) Utils.getDpPixels(80));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ABOVE, mLabelDistanceCrossActual.getId());
        rlTopLeftPanel.addView(mLabelImageCrossAngleActual, rlp);

        // add panel to main panel
        rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(100), TOP_PANEL_HEIGHT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ABOVE, rlBottomPanel.getId());
        mainPanel.addView(rlTopLeftPanel, rlp);

        // top right panel ********************************************
        rlTopRightPanel = new RelativeLayout(m);

        // The 80 dp crossing-type image sits at the bottom left of the top-right group, leaving 40
        // dp above it for the next-crossing angle image.
        mLabelImageCrossTypeActual = new MenuButton(m, 0);
        mLabelImageCrossTypeActual.setBorders(2, true, false, false, false);
        mLabelImageCrossTypeActual.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(60), (int) Utils.getDpPixels(80));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlTopRightPanel.addView(mLabelImageCrossTypeActual, rlp);

        mLabelImageCrossAngleNext = new MenuButton(m, 0);
        mLabelImageCrossAngleNext.setBorders(2, true, false, false, true);
        rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(40), (int) Utils.getDpPixels(40));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ABOVE, mLabelImageCrossTypeActual.getId());
        rlTopRightPanel.addView(mLabelImageCrossAngleNext, rlp);

        mLabelSettings = new MenuButton(m, 1);
        mLabelSettings.setTextStyle(Utils.getTextSize(2), Paint.Align.CENTER);
        mLabelSettings.setImage(Images.getImageD(R.drawable.ic_settings));
        mLabelSettings.setBorders(2, true, true, false, false);
        mLabelSettings.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        mLabelSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                A.getMain().showDialog(6);
            }
        });
        // The settings button spans the full 120 dp height on the right edge, and the three text
        // rows below are placed between it and the crossing-type image through LEFT_OF and
        // RIGHT_OF.
        rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(52), (int) Utils.getDpPixels(120));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlTopRightPanel.addView(mLabelSettings, rlp);

        mLabelDistanceToEnd = new MenuButton(m, 0);
        mLabelDistanceToEnd.setTextStyle(Utils.getTextSize(2), Paint.Align.CENTER);
        mLabelDistanceToEnd.setBorders(2, true, true, false, false);
        mLabelDistanceToEnd.setImageLeft(Images.getImageD(R.drawable.cross_end));
        mLabelDistanceToEnd.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        // The text rows stack upward from the bottom: distance to end (27 dp), time to end above
        // it (27 dp), and arrival time filling what remains.
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) Utils.getDpPixels(27));
        rlp.addRule(RelativeLayout.RIGHT_OF, mLabelImageCrossTypeActual.getId());
        rlp.addRule(RelativeLayout.LEFT_OF, mLabelSettings.getId());
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlTopRightPanel.addView(mLabelDistanceToEnd, rlp);

        mLabelTimeToEnd = new MenuButton(m, 0);
        mLabelTimeToEnd.setTextStyle(Utils.getTextSize(2), Paint.Align.CENTER);
        mLabelTimeToEnd.setBorders(2, true, true, false, false);
        mLabelTimeToEnd.setImageLeft(Images.getImageD(R.drawable.ic_time));
        mLabelTimeToEnd.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(100), (int) Utils.getDpPixels(27));
        rlp.addRule(RelativeLayout.RIGHT_OF, mLabelImageCrossTypeActual.getId());
        rlp.addRule(RelativeLayout.LEFT_OF, mLabelSettings.getId());
        rlp.addRule(RelativeLayout.ABOVE, mLabelDistanceToEnd.getId());
        rlTopRightPanel.addView(mLabelTimeToEnd, rlp);

        mLabelTimeArival = new MenuButton(m, 0);
        mLabelTimeArival.setTextStyle(Utils.getTextSize(2), Paint.Align.CENTER);
        mLabelTimeArival.setBorders(2, true, true, false, false);
        mLabelTimeArival.setImageLeft(Images.getImageD(R.drawable.ic_time));
        mLabelTimeArival.setId(Integer.valueOf((int) (Math.random() * Integer.MAX_VALUE)));
        rlp = new RelativeLayout.LayoutParams((int) Utils.getDpPixels(100), RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.RIGHT_OF, mLabelImageCrossTypeActual.getId());
        rlp.addRule(RelativeLayout.LEFT_OF, mLabelSettings.getId());
        rlp.addRule(RelativeLayout.ABOVE, mLabelTimeToEnd.getId());
        // Combining ALIGN_TOP with the crossing-type image and ABOVE the time row stretches the
        // arrival row between them: the image top is at 120 - 80 = 40 dp, so the row gets 120 - 40
        // - 27 - 27 = 26 dp.
        rlp.addRule(RelativeLayout.ALIGN_TOP, mLabelImageCrossTypeActual.getId());
        rlTopRightPanel.addView(mLabelTimeArival, rlp);

        // add panel to main panel
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TOP_PANEL_HEIGHT);
        rlp.setMargins(0, 0, 0, 0);
        // Placed right of the top-left group with MATCH_PARENT width, this group takes all the
        // width left of the 100 dp column.
        rlp.addRule(RelativeLayout.RIGHT_OF, rlTopLeftPanel.getId());
        rlp.addRule(RelativeLayout.ABOVE, rlBottomPanel.getId());
        mainPanel.addView(rlTopRightPanel, rlp);
        // Both calls come last because they touch every button and group field, which are all
        // assigned only by this point.
        setNewBackgroundColor();
        setMode(Settings.getPrefString("KEY_S_NAVIGATION_MODE_BOTTOM_PANEL", "1"));
    }

    /**
     * Calls initialize(false) on every one of the sixteen buttons, so any button added to the
     * layout must also be added here or it will not be initialized again.
     */
    public void setNewBackgroundColor() {
        mLabelImageCrossAngleActual.initialize(false);
        mLabelDistanceCrossActual.initialize(false);
        mLabelImageCrossTypeActual.initialize(false);
        mLabelImageCrossAngleNext.initialize(false);
        mLabelDistanceToEnd.initialize(false);
        mLabelTimeToEnd.initialize(false);
        mLabelTimeArival.initialize(false);
        mLabelSettings.initialize(false);

        mLabelNamePathActual.initialize(false);
        mLabelNamePathNext.initialize(false);

        mMiniCrossAngleDistActual.initialize(false);
        mMiniCrossTypeActual.initialize(false);
        mMiniActualPathImagePrimary.initialize(false);
        mMiniActualPathImageSecondary.initialize(false);
        mMiniNextPathImagePrimary.initialize(false);
        mMiniNextPathImageSecondary.initialize(false);
    }

    /**
     * Each call repaints from the navigator's current state: the current and next paths, the
     * current and next crossings, and the distance and time figures. Any exception is logged, not
     * thrown, so one bad update does not stop later ones.
     */
    public void updatePanel(Location location) {
        try {
            // With no navigator, no widget text or image changes; only the root is asked to
            // redraw.
            if (A.getNavigationContent().getNavigator() != null) {
                RouteGuide rg = A.getNavigationContent().getNavigator();

                // navigator
                RouteCrossing rCross = rg.firstRouteCrossing;
                RouteCrossing rCrossNext = rg.secondRouteCrossing;
                RoutePath rPath = rg.firstRoutePath;
                RoutePath rPathNext = rg.secondRoutePath;

                // A null path or crossing skips its block, so those widgets keep whatever the
                // previous update put in them.
                if (rPath != null) {
                    mLabelNamePathActual.setImageLeft(rPath.getImagePrimary());
                    mLabelNamePathActual.setText(rPath.getDisplayName());
                    mMiniActualPathImagePrimary.setImage(rPath.getImagePrimary());
                    mMiniActualPathImageSecondary.setImage(rPath.getImageSecondary());
                    // postInvalidate queues a redraw from any thread, so this method does not need
                    // to run on the UI thread for the repaint requests.
                    mLabelNamePathActual.postInvalidate();
                    mMiniActualPathImagePrimary.postInvalidate();
                    mMiniActualPathImageSecondary.postInvalidate();
                }

                if (rPathNext != null) {
                    mLabelNamePathNext.setImageLeft(rPathNext.getImagePrimary());
                    mLabelNamePathNext.setText(rPathNext.getDisplayName());
                    mMiniNextPathImagePrimary.setImage(rPathNext.getImagePrimary());
                    mMiniNextPathImageSecondary.setImage(rPathNext.getImageSecondary());
                    mLabelNamePathNext.postInvalidate();
                    mMiniNextPathImagePrimary.postInvalidate();
                    mMiniNextPathImageSecondary.postInvalidate();
                }

                // The crossing's secondary image feeds both angle widgets and its primary image
                // feeds both type widgets, keeping the large and mini layouts in step.
                if (rCross != null) {
                    mLabelImageCrossAngleActual.setImage(rCross.getImageSecondary());
                    mMiniCrossAngleDistActual.setImageLeft(rCross.getImageSecondary());
                    mMiniCrossTypeActual.setImage(rCross.getImagePrimary());
                    mLabelImageCrossTypeActual.setImage(rCross.getImagePrimary());
                    mMiniCrossTypeActual.postInvalidate();
                    mLabelImageCrossAngleActual.postInvalidate();
                    mMiniCrossAngleDistActual.postInvalidate();
                    mLabelImageCrossTypeActual.postInvalidate();
                }
                // The next-crossing angle appears only when a next crossing and next path exist
                // and the next path is shorter than 100 by getLegthOfPath; for example, 80 shows
                // it and 150 hides it with GONE.
                if (rCrossNext != null && rPathNext != null && rPathNext.getLegthOfPath() < 100) {
                    mLabelImageCrossAngleNext.setVisibility(View.VISIBLE);
                    mLabelImageCrossAngleNext.setImage(rCrossNext.getImageSecondary());
                    mLabelImageCrossAngleNext.postInvalidate();
                } else {
                    mLabelImageCrossAngleNext.setVisibility(View.GONE);
                }

                mLabelDistanceCrossActual.setText(Utils.formatDistance(rg.distanceToFirstRouteCrossing, false));
                // The mini cell copies the already formatted text from the large label, so the
                // distance is formatted once for both.
                mMiniCrossAngleDistActual.setText(mLabelDistanceCrossActual.getText());
                mLabelDistanceToEnd.setText(Utils.formatDistance(rg.distanceToEnd, false));
                mLabelTimeToEnd.setText(formatTime(rg.timeToEnd));
                mLabelTimeArival.setText(Utils.formatDate(rg.timeArival));

                mLabelDistanceCrossActual.postInvalidate();
                mMiniCrossAngleDistActual.postInvalidate();
                mLabelDistanceToEnd.postInvalidate();
                mLabelTimeToEnd.postInvalidate();
                mLabelTimeArival.postInvalidate();
            }
            mainPanel.postInvalidate();
        } catch (Exception e) {
            // The message includes the location passed in, along with the exception.
            Logger.e(TAG, "onLocationChanged(" + location + ")", e);
        }
    }

    /**
     * Splits a millisecond count into hours, minutes and fractional seconds. Over 10 hours only
     * hours are shown, with zero hours only minutes or seconds are shown, and the combined form is
     * used otherwise. For example, 3,725,000 ms gives 1 hour, 125,000 ms left, 2 minutes, so
     * "1h:2m".
     */
    private static String formatTime(long i) {
        long hours = i / (60 * 60 * 1000);
        i -= hours * (60 * 60 * 1000);
        long minutes = i / (60 * 1000);
        double seconds = i - minutes * (60 * 1000);
        seconds /= 1000;
        // Exactly 10 hours does not match this branch and falls through to the "h:m" form, for
        // example "10h:5m".
        if (hours > 10) {
            return hours + "h";
        } else if (hours == 0) {
            if (minutes >= 1) {
                return minutes + "min";
            } else {
                // Under one minute, seconds are printed with no decimals; 45,000 ms gives 45.0
                // seconds and "45s".
                return Utils.formatDouble(seconds, 0) + "s";
            }
        }
        return hours + "h:" + minutes + "m";
    }

    /**
     * Sets which panels are visible and recomputes the panel height.
     *
     * @param mode mode id
     */
    public void setMode(String mode) {
        // The mode must not be null, since equals is called on it. Every group is hidden first,
        // then only the groups for "0", "1" or "2" are shown again; any other id leaves all of
        // them hidden.
        this.mode = mode;
        rlTopLeftPanel.setVisibility(View.GONE);
        rlTopRightPanel.setVisibility(View.GONE);
        rlBottomPanel.setVisibility(View.GONE);
        rlMiniPanel.setVisibility(View.GONE);
        if (mode.equals("0")) {
            rlMiniPanel.setVisibility(View.VISIBLE);
        } else if (mode.equals("1")) {
            rlTopLeftPanel.setVisibility(View.VISIBLE);
            rlTopRightPanel.setVisibility(View.VISIBLE);
        } else if (mode.equals("2")) {
            rlTopLeftPanel.setVisibility(View.VISIBLE);
            rlTopRightPanel.setVisibility(View.VISIBLE);
            rlBottomPanel.setVisibility(View.VISIBLE);
        }

        // Height comes from the visibility just set: "0" gives MINI_PANEL_HEIGHT (50 dp), "1"
        // gives TOP_PANEL_HEIGHT (120 dp), "2" gives 120 + 40 = 160 dp, and an unknown id gives 0.
        bottomPanelHeight = 0;
        if (rlTopLeftPanel.getVisibility() == View.VISIBLE) {
            bottomPanelHeight += TOP_PANEL_HEIGHT;
        }
        if (rlBottomPanel.getVisibility() == View.VISIBLE) {
            bottomPanelHeight += BOTTOM_PANEL_HEIGHT;
        }
        if (rlMiniPanel.getVisibility() == View.VISIBLE) {
            bottomPanelHeight += MINI_PANEL_HEIGHT;
        }
        // New LinearLayout params replace the old ones on every call. requestLayout applies the
        // new height, and invalidate redraws the panel.
        mainPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bottomPanelHeight));
        mainPanel.requestLayout();
        mainPanel.invalidate();
    }

    /**
     * Cycles "0" to "1" to "2" and back to "0"; a stored mode outside these three makes no change.
     */
    public void switchMode() {
        if (mode.equals("0")) {
            setMode("1");
        } else if (mode.equals("1")) {
            setMode("2");
        } else if (mode.equals("2")) {
            setMode("0");
        }

    }

    /**
     * Shared by the path name labels and the four mini path image cells.
     */
    private View.OnClickListener clickItirinary = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Runs the action registered under id 20110 in ActionsMan.
            ActionsMan.getAction(20110).doAction();
        }
    };

    /**
     * Shared by the large and mini distance and angle widgets.
     */
    private View.OnClickListener clickRecompute = new View.OnClickListener() {
        public void onClick(View arg0) {
            // When the KEY_B_NAVIGATION_UNPLANNING preference is on and PlannerContent allows
            // unplanning, the tap only shows the auto_recompute_off toast; otherwise it asks the
            // navigator to recompute the track with false.
            if (Settings.getPrefBoolean("KEY_B_NAVIGATION_UNPLANNING", false) && PlannerContent.isEnableUnplan()) {
                Toast.makeText(A.getMain(), R.string.auto_recompute_off, Toast.LENGTH_SHORT).show();
            } else {
                A.getNavigationContent().getNavigator().recomputeTrack(false);
            }
        }
    };

}
