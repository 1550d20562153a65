package callback;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.SuperParaActivity;

import java.nio.charset.StandardCharsets;

import dialog.DialogHelper;
import protocol.ByteUtils;
import util.CommandSender;
import util.ToastUtil;

/**
 * Where SuperParaActivity's CLI settings come from: the radar's answers to "ReadCLI
 * setAntiSmashParas" and then "ReadCLI rodDirection", sent through CommandSender.
 * <ul>
 * <li>"setAntiSmashParas a s b c": the whole answer line becomes {@code writeCliArgs} (the save
 * writes it back with s replaced); s, the anti-crush switch, shows as no_open for 0, open
 * otherwise. An answer of fewer than five parts leaves writeCliArgs unset, so that save does
 * nothing.</li>
 * <li>"rodDirection id d": id becomes {@code rodDirectionId}; d is the rod direction's index in
 * zhiganfangxiang_para.</li>
 * </ul>
 * The second read follows the first whatever it got; after it the progress closes.
 */
public class CliParaReadCallback implements ResponseCallback {
    public static final String ANTI_SMASH = "setAntiSmashParas";
    public static final String ROD_DIRECTION = "rodDirection";

    public final SuperParaActivity activity;
    public final String name;

    public CliParaReadCallback(SuperParaActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    /** Reads both CLI settings, one after the other. */
    public static void readAll(SuperParaActivity activity) {
        CommandSender.send(activity, "ReadCLI " + ANTI_SMASH, true, new CliParaReadCallback(activity, ANTI_SMASH));
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        if (ByteUtils.isActivityDestroyed(activity)) {
            DialogHelper.dismissProgress();
            return;
        }
        String[] parts = code == 0 ? new String(data, StandardCharsets.UTF_8).trim().split("\\s+") : new String[0];
        boolean ok = parts.length >= 2 && parts[0].equals(name);
        if (ok && name.equals(ANTI_SMASH)) {
            ok = parts.length >= 5;
            if (ok) {
                activity.writeCliArgs = String.join(" ", parts);
                activity.fangZaSwitchView.setValue(activity.getString("0".equals(parts[2]) ? R.string.no_open : R.string.open));
            }
        } else if (ok) {
            activity.rodDirectionId = parts[1];
            String[] options = activity.getString(R.string.zhiganfangxiang_para).trim().split(",");
            if (parts.length >= 3 && parts[2].matches("\\d+") && Integer.parseInt(parts[2]) < options.length) {
                activity.zhiganDirectionView.setValue(options[Integer.parseInt(parts[2])]);
            }
        }
        if (!ok) {
            ToastUtil.show(code != 0 ? activity.getString(R.string.para_load_failed, code)
                    : activity.getString(R.string.read_para_fail));
        }
        if (name.equals(ANTI_SMASH)) {
            CommandSender.send(activity, "ReadCLI " + ROD_DIRECTION, true, new CliParaReadCallback(activity, ROD_DIRECTION));
        } else {
            DialogHelper.dismissProgress();
        }
    }
}
