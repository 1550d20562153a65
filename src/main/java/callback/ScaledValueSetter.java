package callback;

import com.zalritra.radar.view.KeyValueTextView;

/** Shows a radar value stored scaled: 1234 with scale 100 shows "12.34". */
public class ScaledValueSetter {
    public static void setScaled(int raw, float scale, KeyValueTextView view) {
        view.setValue(String.valueOf(raw / scale));
    }
}
