// Stand-in for the Wearable Support Library: DelayedConfirmationView. A view that, once started, reports
// the timer finished after the total time unless the user taps it first (reported as selected).
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView {
    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private long totalTimeMs;
    private DelayedConfirmationListener listener;
    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimerSelected(DelayedConfirmationView.this);
                }
            }
        });
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the library view, which animates its countdown, this stub draws nothing and only
     * posts the finish callback after totalTimeMs.
     */
    public void start() {
        removeCallbacks(finished);
        postDelayed(finished, totalTimeMs);
    }

    public void reset() {
        removeCallbacks(finished);
    }
}
