package listener;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.FalseAlarmFragment;

import callback.ResponseCallback;
import callback.ValueCallback;

import protocol.ByteUtils;

import util.ToastUtil;

/**
 * Parameter group 3 (0006 {3, 0}): distance limit, bar range maximum, bar range minimum, each a
 * big-endian 4-byte value in hundredths of a metre, as SuperParaActivity reads them. The bar range is the area's x extent: its two edges go
 * to valueCallback as floats in metres, minimum first. A failed read gives onValue(false).
 */
public class AreaCallback implements ResponseCallback {
    public final FalseAlarmFragment fragment;
    public final ValueCallback valueCallback;

    public AreaCallback(FalseAlarmFragment fragment, ValueCallback valueCallback) {
        this.fragment = fragment;
        this.valueCallback = valueCallback;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (code != 0 || dataLength < 12) {
            if (fragment.getActivity() != null) {
                ToastUtil.show(fragment.getString(R.string.request_data_fail));
            }
            valueCallback.onValue(false);
            return;
        }
        float max = ByteUtils.toInt(data, 4, 4) / 100f;
        float min = ByteUtils.toInt(data, 8, 4) / 100f;
        valueCallback.onValue(true, min, max);
    }
}
