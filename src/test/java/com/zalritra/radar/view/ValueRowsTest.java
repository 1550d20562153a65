/*
 * Builds the three key-value row views from synthetic XML attributes and checks stepping,
 * wrap-around, named codes and typed input, plus a status light, a badge and the dot chart.
 * Stepping goes through a row's handler: message 2 steps up and message 1 steps down. Past the max
 * a step wraps to the min, past the min it wraps to the max, and each new value goes to the value
 * listener. Typed input goes through DialogHelper's input dialog, opened by tapping the value.
 * Rows are attached to an activity window first, since a detached row drops its steps.
 */
package com.zalritra.radar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.idle;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fe.library.widget.MessageCircle;
import com.zalritra.radar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dialog.DialogHelper;

/** Value rows built from XML attributes step, wrap and take typed values. */
@RunWith(RobolectricTestRunner.class)
public class ValueRowsTest {
    /**
     * A plain activity whose window hosts each row under test.
     */
    Activity activity;
    /**
     * Every value a row reports, in order; some tests clear it between steps.
     */
    final List<String> reported = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every row built from this is adjustable and takes typed input, with title Gain and unit m;
     * value, type, min, max and step vary per test.
     */
    AttributeSet attrs(String value, String type, String min, String max, String step) {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.kvAdjustable, "true").addAttribute(R.attr.kvInputEnabled, "true")
                .addAttribute(R.attr.kvTitle, "Gain").addAttribute(R.attr.kvUnit, "m")
                .addAttribute(R.attr.kvValue, value).addAttribute(R.attr.kvValueType, type)
                .addAttribute(R.attr.kvMin, min).addAttribute(R.attr.kvMax, max)
                .addAttribute(R.attr.kvStep, step).build();
    }

    <V extends View> V attach(V view) {
        // Setting the row as content attaches it to the activity's window, which stepping needs.
        activity.setContentView(view);
        return view;
    }

    /** Taps the value, types into the input dialog and confirms. */
    static void typeValue(View valueView, String text) {
        valueView.performClick();
        idle();
        // DialogHelper keeps the last dialog it showed, so the field and button are reached
        // through it.
        DialogHelper.dialog.<EditText>findViewById(R.id.input_text).setText(text);
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void keyValueTextViewStepsWrapsAndTakesInput() {
        // Value 2 in the range 1 to 3 with step 1.
        KeyValueTextView v = attach(new KeyValueTextView(activity, attrs("2", "number", "1", "3", "1")));
        v.setValueListener(reported::add);
        assertEquals("Gain", v.titleView.getText().toString());
        assertEquals("m", v.unitView.getText().toString());
        assertEquals(View.VISIBLE, v.rightButton.getVisibility());

        // The handler runs these messages only when the looper idles, so all three run in order at
        // the idle below.
        v.repeatHandler.sendEmptyMessage(2);  // 3
        v.repeatHandler.sendEmptyMessage(2);  // past max: min
        v.repeatHandler.sendEmptyMessage(1);  // past min: max
        idle();
        assertEquals(List.of("3", "1", "3"), reported);
        // Stepping changes the shown value but not the original one from the attributes.
        assertEquals("2", v.getOrgValue());

        // In string mode steps move through the comma list by position, so from high a step up
        // wraps to low and a step down returns to high.
        v.setValueType("string");
        v.setStringArray("low,mid,high");
        v.setValue("high");
        v.repeatHandler.sendEmptyMessage(2);
        idle();
        assertEquals("low", v.getValue());
        v.repeatHandler.sendEmptyMessage(1);
        idle();
        assertEquals("high", v.getValue());

        reported.clear();
        // A typed value from the list is shown as typed and reported once.
        typeValue(v.valueView, "mid");
        assertEquals("mid", v.getValue());
        assertEquals(List.of("mid"), reported);
    }

    @Test
    public void keyValueTextView2ShowsNamesForCodes() {
        KeyValueTextView2 v = attach(new KeyValueTextView2(activity, attrs("0", "number", "0", "2", "1")));
        // The row shows the name for a code while getValue still returns the code.
        v.valueNames.put(1, "on");
        v.valueNames.put(2, "auto");
        v.setValueListener(reported::add);

        // From 0 one step up gives 1, shown as on.
        v.handler.sendEmptyMessage(2);
        idle();
        assertEquals("on", v.valueView.getText().toString());
        assertEquals("1", v.getValue());
        v.handler.sendEmptyMessage(2);
        v.handler.sendEmptyMessage(2);  // past max 2: min 0, which has no name
        v.handler.sendEmptyMessage(1);  // past min: max 2
        idle();
        // Steps go 1, 2, a wrap to 0, then down from 0 wraps to 2, each reported as the code.
        assertEquals(List.of("1", "2", "0", "2"), reported);
        assertEquals("auto", v.valueView.getText().toString());
        v.valueView.setText("1.5");  // a decimal is a value, not a name
        assertEquals("1.5", v.getValue());
        // A name is shown again so the tap below opens on a name.
        v.valueView.setText("auto");

        reported.clear();
        v.valueView.performClick();
        idle();
        // a name is not prefilled
        assertEquals("", DialogHelper.dialog.<EditText>findViewById(R.id.input_text).getText().toString());
        // Typing the code 1 shows its name and reports the code.
        DialogHelper.dialog.<EditText>findViewById(R.id.input_text).setText("1");
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("on", v.valueView.getText().toString());
        assertEquals(List.of("1"), reported);
    }

    @Test
    public void keyValueTextView3StepsDecimalsAndLists() {
        // Value 1.5 in the range 0.5 to 2 with step 0.5, so one step up reaches the max exactly.
        KeyValueTextView3 v = attach(new KeyValueTextView3(activity, attrs("1.5", "number", "0.5", "2", "0.5")));
        v.setValueListener(reported::add);
        v.handler.sendEmptyMessage(2);  // 2
        v.handler.sendEmptyMessage(2);  // past max: 0.5
        v.handler.sendEmptyMessage(1);  // past min: 2
        idle();
        // Reported decimals have no trailing zero: 2, not 2.0.
        assertEquals(List.of("2", "0.5", "2"), reported);

        v.setValueType("string");
        v.setStringArray("Off,On");
        v.valueView.setText("on");  // the list matches without case
        // on matches On, the second entry, so a step up wraps to Off, the first.
        v.handler.sendEmptyMessage(2);
        idle();
        assertEquals("Off", v.getValue());
        v.setStringArray("Off, On");  // spaces after the commas
        v.valueView.setText("On");
        // On still matches the second entry, so a step down gives Off.
        v.handler.sendEmptyMessage(1);
        idle();
        assertEquals("Off", v.getValue());

        reported.clear();
        typeValue(v.valueView, "On");
        assertEquals("On", v.getValue());
        assertEquals(List.of("On"), reported);
    }

    @Test
    public void aSecondPressStopsTheFirstPressWorker() throws Exception {
        // A max of 1000 keeps repeated steps from wrapping during the one second below.
        KeyValueTextView2 v = attach(new KeyValueTextView2(activity, attrs("0", "number", "0", "1000", "1")));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        // A press starts a stepping worker and a release ends it; the second press comes before
        // the first worker wakes.
        v.onTouch(v.rightButton, down);
        v.onTouch(v.rightButton, up);
        v.onTouch(v.rightButton, down);  // within the first worker's 250 ms sleep
        // Real time passes here because the workers run on their own threads, not on the looper.
        Thread.sleep(1000);
        v.onTouch(v.rightButton, up);
        idle();
        // one worker steps about 12 times in that second, two about 22
        assertTrue(v.getValue(), Integer.parseInt(v.getValue()) <= 15);
    }

    @Test
    public void statusLightBadgeAndDotChartFollowTheirValues() {
        // A 3000 ms light duration; halfway through the countdown the light is still visible.
        RadarStatusImageView light = new RadarStatusImageView(activity, null);
        light.setDefaultLightDuration(3000);
        light.startCountdown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, light.getVisibility());

        MessageCircle badge = new MessageCircle(activity, null);
        // Measured and laid out first, so the layout request after setText is a new one.
        badge.measure(0, 0);
        badge.layout(0, 0, badge.getMeasuredWidth(), badge.getMeasuredHeight());
        badge.setText(123);
        assertTrue(badge.isLayoutRequested());  // measured again for the new count

        DotChartView chart = new DotChartView(activity, null);
        // Axis labels from 14 down to 0; the fields below are then set by hand to fix the mapping.
        chart.computeAxisLabels("14", "0");
        chart.segmentRange = new BigDecimal(2);
        chart.pixelScale = new BigDecimal(50);
        chart.metrics.axisY = 500;
        chart.metrics.yStep = 50;
        chart.metrics.plotHeight = 400;
        // Value 2 is one segmentRange of 2, and 450 is one yStep of 50 above axisY 500.
        assertEquals(450, chart.valueToY(2));  // the top of the first segment, not the axis
    }

    @Test
    public void rulesBlankDetachedAndNoButtons() {
        // An empty kvValue gives a blank row.
        KeyValueTextView3 v = attach(new KeyValueTextView3(activity, attrs("", "number", "0", "9", "1")));
        v.setValueListener(reported::add);
        v.handler.sendEmptyMessage(2);  // blank value: no step
        idle();
        assertTrue(reported.isEmpty());

        // not in a window: steps are dropped
        KeyValueTextView loose = new KeyValueTextView(activity, attrs("4", "number", "0", "9", "1"));
        loose.repeatHandler.sendEmptyMessage(2);
        idle();
        assertEquals("4", loose.getValue());

        // without kvAdjustable and kvInputEnabled: no buttons, a tap opens nothing
        KeyValueTextView2 plain = attach(new KeyValueTextView2(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.kvValue, "7").build()));
        // Only kvValue is given, so the buttons are hidden and maxValue keeps its default of 1000.
        assertEquals(View.GONE, plain.leftButton.getVisibility());
        assertEquals(1000f, plain.maxValue, 0f);
        // Cleared so a dialog left from an earlier step cannot pass for a new one.
        DialogHelper.dialog = null;
        plain.valueView.performClick();
        idle();
        assertNull(DialogHelper.dialog);
    }

    @Test
    public void inputDialogRefusesEmptyAndReportsCancelAndForgot() {
        final List<String> results = new ArrayList<>();
        // The callback gets a result code, the remember checkbox state and the typed text.
        DialogHelper.showInputDialog(activity, "pwd", true, true, true,
                (code, keep, input) -> results.add(code + ":" + keep + ":" + input));
        EditText field = DialogHelper.dialog.findViewById(R.id.input_text);
        // With the field empty the confirm is ignored: nothing is reported and the dialog stays
        // open.
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(DialogHelper.dialog.isShowing());  // empty: stays open
        field.setText("1234");
        DialogHelper.dialog.<CheckBox>findViewById(R.id.input_remember).setChecked(true);
        // Accepted with code 0, remember true and the text 1234.
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(DialogHelper.dialog.isShowing());

        DialogHelper.showInputDialog(activity, "pwd", false, true, true,
                (code, keep, input) -> results.add(code + ":" + keep + ":" + input));
        // Neutral reports -2 with remember false and empty text.
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The only change from the previous call is the fourth argument set to false, and the
        // dialog then has no neutral button.
        DialogHelper.showInputDialog(activity, "pwd", false, false, true,
                (code, keep, input) -> results.add(code + ":" + keep + ":" + input));
        assertEquals(View.GONE, DialogHelper.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // Negative reports -1.
        DialogHelper.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("0:true:1234", "-2:false:", "-1:false:"), results);
    }
}
