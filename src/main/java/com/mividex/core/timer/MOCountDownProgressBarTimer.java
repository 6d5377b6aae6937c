/*
 * Count-down timer that moves an ArcProgress toward 100 and tells a CountDownChangeListener when
 * it ends. The countdown length comes from millisInFuture, while the percentage is measured
 * against endTime minus startTime.
 */
package com.mividex.core.timer;

import android.content.Context;
import android.os.CountDownTimer;

import com.github.lzyzsd.circleprogress.ArcProgress;

public class MOCountDownProgressBarTimer extends CountDownTimer {

    private Context mContext;
    private ArcProgress mProgressView;
    private long mTimeSpan;
    private CountDownChangeListener countDownChangeListener;

    public MOCountDownProgressBarTimer(long startTime, long endTime, long millisInFuture, long countDownInterval, Context context, ArcProgress progress, CountDownChangeListener countDownChangeListener) {
        super(millisInFuture, countDownInterval);
        mContext = context;
        mProgressView = progress;
        this.countDownChangeListener = countDownChangeListener;
        this.mTimeSpan = endTime - startTime;

    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (mContext != null && mProgressView != null) {
            // Elapsed share of the span: a span of 60000 with 15000 ms left gives 100 - 25 = 75.
            // The product is taken in long before the int cast.
            int progress = 100 - (int) (100 * millisUntilFinished / mTimeSpan);
            mProgressView.setProgress(progress);
        }
    }

    @Override
    public void onFinish() {
        if (countDownChangeListener != null) {
            countDownChangeListener.onTimerFinish();
        }
    }

    /**
     * After this call, onFinish still runs but reaches no listener.
     */
    public void removeListener() {
        this.countDownChangeListener = null;
    }
}
