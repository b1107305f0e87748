// Stand-in for the Wearable Support Library: ComplicationData, what a provider gives a watch face. The
// watch face system is not here (see ComplicationManager), so the builder keeps nothing.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

/**
 * Builder setters ignore their arguments and return the builder, so built data holds nothing.
 */
public final class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;
    public static final int TYPE_ICON = 6;
    public static final int TYPE_SMALL_IMAGE = 7;

    public static final class Builder {
        public Builder(int type) {
        }

        public Builder setShortText(ComplicationText text) {
            return this;
        }

        public Builder setShortTitle(ComplicationText text) {
            return this;
        }

        public Builder setLongText(ComplicationText text) {
            return this;
        }

        public Builder setLongTitle(ComplicationText text) {
            return this;
        }

        public Builder setIcon(Icon icon) {
            return this;
        }

        public Builder setSmallImage(Icon image) {
            return this;
        }

        public Builder setValue(float value) {
            return this;
        }

        public Builder setMinValue(float value) {
            return this;
        }

        public Builder setMaxValue(float value) {
            return this;
        }

        public Builder setTapAction(PendingIntent action) {
            return this;
        }

        /**
         * Never throws here, unlike the library, which rejects missing required fields.
         */
        public ComplicationData build() {
            return new ComplicationData();
        }
    }
}
