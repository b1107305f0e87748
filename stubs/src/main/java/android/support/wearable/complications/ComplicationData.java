// Stand-in for the Wearable Support Library: ComplicationData, what a provider gives a watch face.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public final class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;
    public static final int TYPE_ICON = 6;
    public static final int TYPE_SMALL_IMAGE = 7;

    private final int type;
    private ComplicationText shortText;
    private ComplicationText shortTitle;
    private ComplicationText longText;
    private ComplicationText longTitle;
    private Icon icon;
    private Icon smallImage;
    private float value;
    private float minValue;
    private float maxValue;
    private PendingIntent tapAction;

    private ComplicationData(int type) {
        this.type = type;
    }

    public static final class Builder {
        private final ComplicationData data;

        public Builder(int type) {
            data = new ComplicationData(type);
        }

        public Builder setShortText(ComplicationText text) {
            data.shortText = text;
            return this;
        }

        public Builder setShortTitle(ComplicationText text) {
            data.shortTitle = text;
            return this;
        }

        public Builder setLongText(ComplicationText text) {
            data.longText = text;
            return this;
        }

        public Builder setLongTitle(ComplicationText text) {
            data.longTitle = text;
            return this;
        }

        public Builder setIcon(Icon icon) {
            data.icon = icon;
            return this;
        }

        public Builder setSmallImage(Icon image) {
            data.smallImage = image;
            return this;
        }

        public Builder setValue(float value) {
            data.value = value;
            return this;
        }

        public Builder setMinValue(float value) {
            data.minValue = value;
            return this;
        }

        public Builder setMaxValue(float value) {
            data.maxValue = value;
            return this;
        }

        public Builder setTapAction(PendingIntent action) {
            data.tapAction = action;
            return this;
        }

        public ComplicationData build() {
            return data;
        }
    }
}
