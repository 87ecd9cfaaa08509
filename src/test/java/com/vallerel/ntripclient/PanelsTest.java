/*
 * Tests the paid panels of MainActivity: grade control, tape measure, grid navigation and the AB
 * line. Each test enables a panel through settings and reaches it as a paying user. It sets points
 * by long-clicking the panel and pressing dialog buttons in order, feeds fixes through Status, and
 * reads the panel's text and arrows. The EAST_ constants put points a whole number of metres east
 * of the A point, so each expected reading follows from simple sums. Resume with a settings string
 * switches the display mode without losing the points already set.
 */
package com.vallerel.ntripclient;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The paid panels, opened as a paid user does; the status comes as NTRIPService sends it. */
public class PanelsTest extends AppTest {

    // Points near the A point (45, -93): metres east, and 30 m north with 40 m east.
    static final double EAST_20 = -92.999746344, EAST_22 = -92.999720978, EAST_25 = -92.99968293, EAST_27 = -92.999657564;

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the view in the current activity.
     */
    int Visibility(int id) {
        return host.activity.findViewById(id).getVisibility();
    }

    // Long-clicks the panel, then presses a button of each dialog in turn.
    void Dialogs(int panel, int... buttons) {
        // The buttons must come in the order the panel opens its dialogs, or a press lands on the
        // wrong dialog.
        LongClick(panel);
        for (int button : buttons) Press(button);
    }

    /**
     * Fills the latest dialog's text field and confirms it, as a user typing a number does.
     */
    void Type(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        Press(BUTTON_POSITIVE);
    }

    @Test
    public void panelsStayLockedUnlessPaidWithAHighAccuracyFixAndCycleSkippingDisabledOnes() throws Exception {
        // Grid navigation stays disabled here, so the panel cycle below must skip it.
        AppHost.Settings("PremiumEnableGradeControl=true;PremiumEnableTapeMeasure=true;PremiumEnableABLine=true");
        host = AppHost.Launch();
        // This is an RTK fix but the user has not paid, so tapping the log still doesn't leave it.
        Status("RTK", 45, -93, 100f, 0, 0);
        host.Tap(R.id.textLog);
        assertEquals(R.id.RelativeLayoutLog, Shown());

        host.activity.mSubscribedToPremiumFeatures = true;
        // The user has paid but the fix is plain GPS, so the log stays and a toast explains why.
        Status("GPS", 45, -93, 100f, 0, 0);
        host.Tap(R.id.textLog);
        assertEquals(R.id.RelativeLayoutLog, Shown());
        assertEquals("Premium Features require high-accuracy position data. (DGPS or RTK)", ShadowToast.getTextOfLatestToast());

        Status("RTK", 45, -93, 100f, 0, 0);
        // From the log, each tap moves to the next enabled panel, and the AB line wraps back to
        // the log.
        for (int next : new int[]{R.id.RelativeLayoutGradeControl, R.id.LinearLayoutTapeMeasure, R.id.RelativeLayoutABLine, R.id.RelativeLayoutLog}) {
            host.Tap(Shown());
            assertEquals(next, Shown());
        }
    }

    @Test
    public void gradeControlShowsTheDifferenceFromTheAPointWithItsArrows() throws Exception {
        OpenPanel("PremiumEnableGradeControl=true;PremiumUnits=0", R.id.RelativeLayoutGradeControl);
        Dialogs(R.id.RelativeLayoutGradeControl, BUTTON_POSITIVE, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, A Point Elevation, Use Current Location
        // Clearing the value before resuming shows that the A point elevation was stored and is
        // read back on resume.
        host.activity.GradeControl_APointElevation = 0;
        Resume("");
        assertEquals(100f, host.activity.GradeControl_APointElevation, 0);

        // Being 0.1 m under the A point reads -0.100m, with only the blue arrow shown.
        Status("RTK", 45, -93, 99.9f, 0, 0);
        assertEquals("-0.100m", Text(R.id.textGradeControl));
        assertEquals(View.VISIBLE, Visibility(R.id.img_arrow_blue));
        assertEquals(View.GONE, Visibility(R.id.img_arrow_red));
        Status("RTK", 45, -93, 100.2f, 0, 0);
        assertEquals("0.200m", Text(R.id.textGradeControl));
        assertEquals(View.GONE, Visibility(R.id.img_arrow_blue));
        assertEquals(View.VISIBLE, Visibility(R.id.img_arrow_red));
        // A difference of 0.005 m shows neither arrow.
        Status("RTK", 45, -93, 100.005f, 0, 0);
        assertEquals("0.005m", Text(R.id.textGradeControl));
        assertEquals(View.GONE, Visibility(R.id.img_arrow_blue));
        assertEquals(View.GONE, Visibility(R.id.img_arrow_red));

        // 2% rising to the east: 20 m east, 0.4 m up is on grade.
        Prefs().edit().putFloat("GradeControl_BPointHeading", 90).putFloat("GradeControl_BPointSlope", 2).commit();
        // Slope counts only when it is allowed; the stored heading 90 and slope 2 make the target
        // rise 0.02 m for each metre east.
        Resume("GradeControl_AllowSlope=1");
        Status("RTK", 45, EAST_20, 100.4f, 0, 0);
        assertEquals("0.000m", Text(R.id.textGradeControl));
    }

    @Test
    public void gradeControlReadsZeroAtADownhillBPointCapturedHere() throws Exception {
        OpenPanel("PremiumEnableGradeControl=true;PremiumUnits=0;GradeControl_AllowSlope=1", R.id.RelativeLayoutGradeControl);
        Dialogs(R.id.RelativeLayoutGradeControl, BUTTON_POSITIVE, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, A Point, Use Current Location
        // The fix is 25 m east of A and 0.5 m lower, and the B point is then captured at this
        // spot, so this spot must read zero.
        Status("RTK", 45, EAST_25, 99.5f, 0, 0);
        Dialogs(R.id.RelativeLayoutGradeControl, BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE); // Edit, B Point, Use Current Location
        Status("RTK", 45, EAST_25, 99.5f, 0, 0);
        // The pattern accepts -0.000m as well as 0.000m.
        assertTrue(Text(R.id.textGradeControl), Text(R.id.textGradeControl).matches("-?0\\.000m"));
    }

    @Test
    @Config(qualifiers = "de")
    public void aPointEditedUnchangedKeepsItsValueWhereTheDecimalSeparatorIsAComma() throws Exception {
        OpenPanel("PremiumEnableGradeControl=true;GradeControl_AllowSlope=1", R.id.RelativeLayoutGradeControl);
        Dialogs(R.id.RelativeLayoutGradeControl, BUTTON_POSITIVE, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, A Point, Use Current Location
        Dialogs(R.id.RelativeLayoutGradeControl, BUTTON_POSITIVE, BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE); // Edit, A Point, Manually Edit A Point, OK on the latitude shown
        Type("-92.5"); // the longitude, once the latitude was taken
        assertEquals(45, host.activity.GradeControl_APointLatitude, 0);
        assertEquals(-92.5, host.activity.GradeControl_APointLongitude, 0);
    }

    @Test
    public void feetAndInchesEndWithTheInchMark() throws Exception {
        OpenPanel("PremiumEnableGradeControl=true;PremiumUnits=2", R.id.RelativeLayoutGradeControl);
        Dialogs(R.id.RelativeLayoutGradeControl, BUTTON_POSITIVE, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, A Point Elevation, Use Current Location
        Status("RTK", 45, -93, 101.5f, 0, 0);
        // 1.5 m is 4.92 ft, which is 4 feet 11 inches to the nearest inch.
        assertEquals("4' 11\"", Text(R.id.textGradeControl));
    }

    @Test
    public void tapeMeasureFromTheAPoint() throws Exception {
        OpenPanel("PremiumEnableTapeMeasure=true;PremiumUnits=0", R.id.LinearLayoutTapeMeasure);
        Dialogs(R.id.LinearLayoutTapeMeasure, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, Use Current Location
        // The fix is 30 m north, 40 m east and 1.5 m above A, so the distance is 50 m by 3-4-5 and
        // the grade is 1.5 / 50 = 3.00%.
        Status("RTK", 45.00026995, -92.999492687, 101.5f, 0, 0);
        assertEquals("50.000m\n53.037°\n1.500m\n3.00%", Text(R.id.textTapeMeasureR));

        Resume("TapeMeasure_DisplayMode=1");
        Status("RTK", 45.00026995, -92.999492687, 101.5f, 0, 0);
        // Display mode 1 puts the easting, northing and height labels on the left and their values
        // on the right.
        assertEquals("Easting=\nNorthing=\nZ=", Text(R.id.textTapeMeasureL));
        assertEquals("39.951m\n30.065m\n1.500m", Text(R.id.textTapeMeasureR));
    }

    @Test
    public void gridNavigationFindsTheNearestPoint() throws Exception {
        OpenPanel("PremiumEnableGridNav=true;PremiumUnits=0", R.id.RelativeLayoutGridNav);
        Dialogs(R.id.RelativeLayoutGridNav, BUTTON_POSITIVE, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, A Point, Use Current Location
        // The nearest grid point is X1, Y3, and the northing and easting lines give the offsets
        // still to go to it.
        Status("RTK", 45.000233956, -92.999847806, 100f, 0, 0); // 12 m east, 26 m north
        assertEquals("X1, Y3", Text(R.id.textGridNavXY));
        assertEquals("N= -3.985m", Text(R.id.textGridNavNorthing));
        assertEquals("E= 1.967m", Text(R.id.textGridNavDist));

        Resume("GridNav_Pattern=1");
        Status("RTK", 45.000233956, -92.999847806, 100f, 0, 0);
        assertEquals("X1, Y2", Text(R.id.textGridNavXY));
        assertEquals("N= 1.015m", Text(R.id.textGridNavNorthing));

        Resume("GridNav_DisplayMode=1");
        Status("RTK", 45.000233956, -92.999847806, 100f, 0, 0);
        // 2.213 is sqrt(1.967² + 1.015²), the straight-line distance to the point found with
        // pattern 1.
        assertEquals("2.213m", Text(R.id.textGridNavDist));
        // In display mode 1 the compass image is a drawn ShapeDrawable.
        assertTrue(((ImageView) host.activity.findViewById(R.id.img_grid_compass)).getDrawable() instanceof ShapeDrawable);

        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        Resume("GridNav_DisplayMode=3");
        // Display mode 3 registers the activity for sensor events, and pausing must unregister it.
        assertTrue(shadowOf(sensors).hasListener(host.activity));
        host.controller.pause();
        assertFalse(shadowOf(sensors).hasListener(host.activity));
    }

    @Test
    public void abLineShowsThePassAndTheCorrectionOnItsSide() throws Exception {
        OpenPanel("PremiumEnableABLine=true;PremiumUnits=0", R.id.RelativeLayoutABLine);
        Dialogs(R.id.RelativeLayoutABLine, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, Set A Point; the line runs north
        // With passes 10 m apart on a line running north, 27 m east is 3 m short of pass 3 at 30
        // m, and 22 m east is 2 m past pass 2 at 20 m; each offset goes into the field for its
        // side.
        Status("RTK", 45, EAST_27, 100f, 0, 0);
        assertEquals("Pass # 3", Text(R.id.textABLineDist));
        assertEquals("", Text(R.id.textABLineXY));
        assertEquals("3.000m", Text(R.id.textABLineNorthing));
        Status("RTK", 45, EAST_22, 100f, 0, 0);
        assertEquals("Pass # 2", Text(R.id.textABLineDist));
        assertEquals("2.000m", Text(R.id.textABLineXY));
        assertEquals("", Text(R.id.textABLineNorthing));
        // Driving south swaps left and right, so the same offset moves to the other field.
        Status("RTK", 45, EAST_22, 100f, 180, 0); // driving south: the other side
        assertEquals("", Text(R.id.textABLineXY));
        assertEquals("2.000m", Text(R.id.textABLineNorthing));
    }

    @Test
    public void aZeroLineSpacingTypedOrStoredFallsBackToTenMetres() throws Exception {
        OpenPanel("PremiumEnableABLine=true", R.id.RelativeLayoutABLine);
        Dialogs(R.id.RelativeLayoutABLine, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, Set A Point
        Dialogs(R.id.RelativeLayoutABLine, BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_POSITIVE); // Edit, More Options, Set Line Spacing
        // Even with a typed spacing of zero, 27 m east still gives pass 3, as with 10 m.
        Type("0");
        Status("RTK", 45, EAST_27, 100f, 0, 0);
        assertEquals("Pass # 3", Text(R.id.textABLineDist));
        // A zero stored directly as the raw bits of a double must also give way to 10 m when read
        // back on resume.
        Prefs().edit().putLong("ABLine_Spacing", Double.doubleToRawLongBits(0)).commit();
        Resume("");
        Status("RTK", 45, EAST_27, 100f, 0, 0);
        assertEquals("Pass # 3", Text(R.id.textABLineDist));
    }

    @Test
    public void abLineRefusesABPointUnderTwoMetresFromA() throws Exception {
        OpenPanel("PremiumEnableABLine=true", R.id.RelativeLayoutABLine);
        Dialogs(R.id.RelativeLayoutABLine, BUTTON_POSITIVE, BUTTON_POSITIVE); // Edit, Set A Point
        Status("RTK", 45, EAST_22, 100f, 0, 0);
        Dialogs(R.id.RelativeLayoutABLine, BUTTON_POSITIVE, BUTTON_NEUTRAL); // Edit, Set B Point: heading east
        // B is 22 m due east of A, so the heading is 90 degrees.
        double heading = host.activity.ABLine_Heading;
        assertEquals(90, heading, 0.001);

        Dialogs(R.id.RelativeLayoutABLine, BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_NEUTRAL, BUTTON_POSITIVE); // Edit, More Options, Manually Edit Points, Edit B Point, Enter B Lat/Lon
        // 0.00001 degrees of latitude is about 1.1 m, under the 2 m minimum, so the B point is
        // refused and the heading stays at 90.
        Type("45.00001");
        Type("-93");
        assertEquals("Error: Distance between A and B points is too small. Try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(heading, host.activity.ABLine_Heading, 0);
    }
}
