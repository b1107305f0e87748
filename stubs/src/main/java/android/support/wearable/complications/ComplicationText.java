// Stand-in for the Wearable Support Library: ComplicationText (plain text only).
package android.support.wearable.complications;

public final class ComplicationText {
    private final CharSequence text;

    private ComplicationText(CharSequence text) {
        this.text = text;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text);
    }

    @Override
    public String toString() {
        return String.valueOf(text);
    }
}
