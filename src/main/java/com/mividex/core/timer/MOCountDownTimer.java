package com.mividex.core.timer;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.Locale;

/**
 * Writes the remaining time as HH:mm:ss into a TextView on every tick.
 */
public class MOCountDownTimer extends CountDownTimer {

    private Context mContext;
    private TextView mTextView;
    private CountDownChangeListener countDownChangeListener;

    public MOCountDownTimer(long millisInFuture, long countDownInterval, Context context, TextView textView, CountDownChangeListener countDownChangeListener) {
        super(millisInFuture, countDownInterval);
        mContext = context;
        mTextView = textView;
        this.countDownChangeListener = countDownChangeListener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (mContext != null && mTextView != null) {
            long seconds = millisUntilFinished / 1000;
            mTextView.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
        }
    }

    /**
     * Also called directly to end the timer early: stops the ticks, shows 00:00:00 and calls back
     * when a listener is still set.
     */
    @Override
    public void onFinish() {
        cancel();
        if (mTextView != null) {
            mTextView.setText("00:00:00");
        }
        if (countDownChangeListener != null) {
            countDownChangeListener.onTimerFinish();
        }
    }

    public void removeListener() {
        this.countDownChangeListener = null;
    }
}
