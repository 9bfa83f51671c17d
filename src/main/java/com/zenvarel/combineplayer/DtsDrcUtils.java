/*
 * Builds a one-slider dialog for either the audio offset or the DTS DRC scale. It reads the
 * current value from system properties through SystemControlManager and writes back every slider
 * change. audioOptionItemSelectDialog inflates the shared layout, sets the title, and hands the
 * view to audioOffsetImpl or dtsDrcImpl, which set up the same seekbar and tip ids. Each impl sets
 * the starting progress before it attaches its listener, so opening the dialog writes nothing.
 */
package com.zenvarel.combineplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvarel.app.SystemControlManager;
import com.zenvarel.exoplayer2.demo.R;
import com.google.android.exoplayer2.util.Log;

public class DtsDrcUtils {
    private static String TAG = "DtsDrcUtils";
    /**
     * Values of optionMode; any other value leaves the title and seekbar as inflated.
     */
    private static final int AUDIO_OFFSET = 0;
    private static final int AUDIO_DTSDRC = 1;
    /**
     * Sysfs node that receives the DTS DRC scale as a two-digit hex string.
     */
    private static final String AUDIO_DSP_DTS_DEC = "/sys/class/audiodsp/dts_dec_control";
    /**
     * Gates every SystemControlManager read and write; when false, both sliders start from 0 and
     * only their text changes.
     */
    private static boolean debugSystem = true;
    private int[] audioOptionModeMessage = {R.string.setting_audio_offset, R.string.setting_dtsdrc};
    /**
     * Returns a dialog that is already showing. The OK button only dismisses it, because each
     * slider change has already been applied.
     */
    public static AlertDialog audioOptionItemSelectDialog(Context context, int optionMode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.progressbar_dialog, null, false);
        builder.setView(view);
        final AlertDialog audioItemDialog = builder.create();
        TextView mtitle = (TextView) view.findViewById(androidx.media.R.id.title);

        switch (optionMode) {
            case AUDIO_OFFSET:
                mtitle.setText(R.string.setting_audio_offset);
                audioOffsetImpl(view);
                break;
            case AUDIO_DTSDRC:
                mtitle.setText(R.string.setting_dtsdrc);
                dtsDrcImpl(view);
            default:
                break;
        }

        final Button ok = (Button) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == ok && audioItemDialog != null) {
                    Log.d(TAG, "ok clicked");
                    audioItemDialog.dismiss();
                }
            }
        });

        audioItemDialog.show();
        return audioItemDialog;
    }

    /**
     * The slider runs from 0 to 100 in steps of 1 and starts from persist.vendor.sys.dtsdrcscale,
     * which defaults to "0".
     */
    private static void dtsDrcImpl(View view) {
        final SeekBar seekbarDts;
        final TextView dtsdrc = (TextView) view.findViewById(R.id.tip);
        seekbarDts = (SeekBar) view.findViewById(R.id.seekbar);
        seekbarDts.setMax(100);
        seekbarDts.setKeyProgressIncrement(1);
        int progress = 0;

        if (debugSystem) {
            SystemControlManager controlManager = SystemControlManager.getInstance();
            String dtsStr = controlManager.getPropertyString("persist.vendor.sys.dtsdrcscale", "0");
            // Integer.valueOf throws NumberFormatException if the stored property is not a decimal
            // integer.
            progress = Integer.valueOf(dtsStr);
        }

        seekbarDts.setProgress(progress);
        dtsdrc.setText(" " + progress + " / 100 ");
        seekbarDts.requestFocus();

        // Attached after setProgress so the initial load does not write the property or the sysfs
        // node.
        seekbarDts.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean user) {
                progress = seekbarDts.getProgress();
                String levelStr = String.valueOf(progress);
                Log.d(TAG, "setDtsDrcScale:" + levelStr);
                if (debugSystem) {
                    SystemControlManager controlManager = SystemControlManager.getInstance();
                    if (progress >= 0 && progress <= 100) {

                        controlManager.setProperty("persist.vendor.sys.dtsdrcscale", levelStr);
                        // The property keeps the decimal form and the node gets hex, e.g. progress
                        // 50 stores "50" and writes "0x32", and 100 writes "0x64".
                        controlManager.writeSysFs(AUDIO_DSP_DTS_DEC, String.format("0x%02x", progress));

                    } else {

                        controlManager.setProperty("persist.vendor.sys.dtsdrcscale", "0");
                        controlManager.writeSysFs(AUDIO_DSP_DTS_DEC, String.format("0x%02x", 0));
                    }
                }

                dtsdrc.setText(" " + progress + " / 100 ");
            }
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
        });
    }

    /**
     * 41 positions, 0 to 40, each worth 10 ms, cover -200 to +200 ms; the properties hold
     * microseconds.
     */
    private static void audioOffsetImpl(View view) {
        final TextView audioOffsetText;
        final SeekBar seekbarAudioOffset = (SeekBar) view.findViewById(R.id.seekbar);

        seekbarAudioOffset.setMax(40);
        seekbarAudioOffset.setKeyProgressIncrement(1);

        audioOffsetText = (TextView) view.findViewById(R.id.tip);
        int offsetValueMs = 0;
        if (debugSystem) {
            SystemControlManager controlManager = SystemControlManager.getInstance();
            int offsetValueUs = controlManager.getPropertyInt("persist.vendor.sys.media.amnuplayer.audio.delayus", 0);
            // Integer division truncates, e.g. 125000 us gives 125 ms. The slider then sits at
            // (125+200)/10 = 32, which maps back to 120 ms, while the tip shows 125ms until the
            // bar moves.
            offsetValueMs = offsetValueUs / 1000;
        }

        seekbarAudioOffset.setProgress(convertAudioLatencyToProgress(offsetValueMs));
        audioOffsetText.setText(" " + offsetValueMs + "ms");

        seekbarAudioOffset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean user) {
                int offsetValue = convertProgressToAudioLatency(seekbarAudioOffset.getProgress());
                audioOffsetText.setText(" " + offsetValue + "ms");

                if (debugSystem) {
                    SystemControlManager controlManager = SystemControlManager.getInstance();
                    // Both the persistent and the runtime property get microseconds, e.g. progress
                    // 25 gives 25*10-200 = 50 ms, stored as "50000".
                    controlManager.setProperty("persist.vendor.sys.media.amnuplayer.audio.delayus", "" + offsetValue * 1000);
                    controlManager.setProperty("vendor.media.amnuplayer.audio.delayus", "" + offsetValue * 1000);
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
        });
    }

    /**
     * Maps -200..200 ms to 0..40, e.g. -200 gives 0, 0 gives 20, and 35 gives 23 by truncation;
     * anything outside the range gives 20, the 0 ms position.
     */
    private static int convertAudioLatencyToProgress(int val) {
        if (val >= -200 && val <= 200) {
            return (val + 200)/10;
        } else {
            return 20;
        }
    }
    /**
     * Inverse mapping for 0..40, e.g. 0 gives -200 and 40 gives 200; other input returns 0 ms.
     */
    private static int convertProgressToAudioLatency(int val) {
        if (val >= 0 && val <= 40) {
            return val * 10 - 200;
        } else {
            return 0;
        }
    }
}
