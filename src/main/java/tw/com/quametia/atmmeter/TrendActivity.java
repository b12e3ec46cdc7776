/*
 * Plots the logged readings of the meter saved in UserConfig as a line chart. loadTrend reads the
 * log rows for that address and turns each stored value into text in the saved unit and model
 * through Unit. It skips error texts and hands the times, the values and the unit's range to
 * TrendView, which redraws. The receiver is registered in onResume and removed in onPause, so the
 * chart reloads on each broadcast only while the screen is visible. onResume also reloads once, to
 * catch rows logged in the meantime.
 */
package tw.com.quametia.atmmeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tw.com.quametia.atmmeter.database.LogList;
import tw.com.quametia.atmmeter.database.UserConfig;
import tw.com.quametia.atmmeter.model.DbLogData;

/**
 * The trend of the saved meter's logged readings, in the saved unit, redrawn whenever
 * MainActivity logs a row.
 */
public class TrendActivity extends CommonActivity {

    private TrendView trendView;
    private int model;

    private final BroadcastReceiver userActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTrend();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trend);

        initTitleView();
        enableBackBotton(true);
        enableExportBotton(false);
        setTitleProgressBarVisible(false);
        setTitle(R.string.app_name);

        // The model comes from the caller's MODEL extra, or 0 when the extra is absent; it is
        // passed to every Unit call below.
        model = getIntent().getIntExtra("MODEL", 0);
        trendView = findViewById(R.id.trendView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(userActionReceiver, new IntentFilter("tw.com.quametia.atmmeter.USER_ACTION"));
        loadTrend();
    }

    @Override
    protected void onPause() {
        // Unregistering here keeps the pair with onResume balanced, because Android throws when
        // asked to unregister a receiver that is not registered.
        unregisterReceiver(userActionReceiver);
        super.onPause();
    }

    private void loadTrend() {
        String unit = UserConfig.getUnit(context);
        List<Long> times = new ArrayList<Long>();
        List<Float> values = new ArrayList<Float>();

        for (DbLogData log : LogList.getLog(context, UserConfig.getBleMacAddress(context))) {
            String text = Unit.getValue(unit, model, log.getValue());
            // ERROR, ERROR1 and ERROR2 have no place on the axis.
            if (text.startsWith("ERROR")) {
                continue;
            }
            times.add(log.getTime());
            // Only texts that passed the error check reach parseFloat. times and values grow
            // together, so index i refers to the same log row in both.
            values.add(Float.parseFloat(text));
        }

        trendView.setTrend(times, values, Unit.getMin(unit, model), Unit.getMax(unit, model));
    }

    /**
     * Draws the readings as a line, time across and min to max upwards.
     */
    public static class TrendView extends View {

        private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        List<Long> times = new ArrayList<Long>();
        List<Float> values = new ArrayList<Float>();
        float min;
        float max;

        public TrendView(Context context, AttributeSet attrs) {
            super(context, attrs);
            axisPaint.setColor(Color.DKGRAY);
            axisPaint.setTextSize(32f);
            linePaint.setColor(Color.BLUE);
            linePaint.setStrokeWidth(4f);
        }

        void setTrend(List<Long> times, List<Float> values, float min, float max) {
            this.times = times;
            this.values = values;
            this.min = min;
            this.max = max;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float left = 100f;
            // The first 100 pixels hold the min and max labels, and the plot spans the rest of the
            // width.
            float width = getWidth() - left;
            float height = getHeight();

            canvas.drawLine(left, 0, left, height, axisPaint);
            canvas.drawLine(left, height / 2, getWidth(), height / 2, axisPaint);
            canvas.drawText(String.valueOf(max), 0, 32f, axisPaint);
            canvas.drawText(String.valueOf(min), 0, height, axisPaint);

            // Fewer than two points draw no segment. A range with max <= min would divide by zero
            // or turn the axis upside down.
            if (values.size() < 2 || max <= min) {
                return;
            }

            long start = times.get(0);
            // The span is at least 1, so readings that all share one time do not divide by zero.
            float span = Math.max(1, times.get(times.size() - 1) - start);
            for (int i = 1; i < values.size(); i++) {
                // Example with min 0, max 100 and height 500: a value of 25 lands 500 * 75 / 100 =
                // 375 pixels from the top. x runs from left at the first time to the right edge at
                // the last time.
                canvas.drawLine(left + width * (times.get(i - 1) - start) / span,
                        height * (max - values.get(i - 1)) / (max - min),
                        left + width * (times.get(i) - start) / span,
                        height * (max - values.get(i)) / (max - min),
                        linePaint);
            }
        }
    }
}
