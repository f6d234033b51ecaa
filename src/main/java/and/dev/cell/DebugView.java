/*
 * Shows labelled debug lines in a vertical layout, speaks messages with text-to-speech and plays
 * an alert sound, all through the static debug methods. The most recently constructed instance is
 * the shared target, and debug calls made before any instance exists do nothing. Each key other
 * than tts and sound owns one TextView, created on the caller's thread and cached in debugViews,
 * then added and updated on the UI thread through CellService.service.runOnUiThread.
 */
package and.dev.cell;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class DebugView extends LinearLayout {

    public static String vehicleText = "";
    private static Context context;
    // singleton. used to update data on the debugView
    private static DebugView debugView;
    /**
     * Created by the first tts message and reused afterwards.
     */
    private static TextToSpeech mTts;
    /**
     * One TextView per debug key; every constructor replaces it with an empty map.
     */
    private static Map<String, View> debugViews;
    boolean visible = false;
    private TextView vehicleTextView;
    private TextView trueDriverTextView;

    public DebugView(Context context) {
        super(context);

        try {
            DebugView.context = context;
            debugView = this;

            setOrientation(LinearLayout.VERTICAL);
            debugViews = new HashMap<>();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * QUEUE_ADD plays the message after any speech still playing instead of cutting it off; audio
     * goes to the music stream.
     */
    private static void doTextToSpeech(String message) {

        try {
            HashMap<String, String> audioParameters = new HashMap<>();
            audioParameters.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
            audioParameters.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            mTts.speak(message, TextToSpeech.QUEUE_ADD, audioParameters);
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * At log level 1 the message is also spoken as key and message joined with no separator, e.g.
     * key speed and message 42 speak speed42.
     */
    public static void debug(final String key, final String message, int logLevel) {

        try {
            debug(key, message);
            if (logLevel == 1) {
                debug("tts", key + message);
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    public static void debug(final String key, final String message) {

        try {

            // Nothing to draw on or speak through until a DebugView has been constructed.
            if (debugView == null) {
                return;
            }

            switch (key) {
                case "tts":

                    // The engine is not usable until onInit, so the first message is spoken from
                    // that callback; later messages are spoken directly.
                    if (mTts == null) {
                        TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                doTextToSpeech(message);
                            }
                        };
                        mTts = new TextToSpeech(context, listener);
                    } else {
                        doTextToSpeech(message);
                    }

                    break;

                case "sound":

                    debugView.playSound(message);
                    break;

                default:
                    View v = debugViews.get(key);
                    final TextView textView;
                    // The view is cached at once, so another call with the same key before the UI
                    // runnable runs reuses it instead of creating a second one.
                    if (v == null) { // not on screen yet
                        textView = new TextView(context);
                        debugViews.put(key, textView);
                    } else {
                        textView = (TextView) v;
                    }

                    CellService.service.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the call that created the view adds it to the layout,
                                // keeping one row per key.
                                if (v == null) {
                                    debugView.addView(textView);
                                }
                                String s = key + " : " + message;

                                textView.setText(s);

                                textView.invalidate();
                                debugView.invalidate();

                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                        }
                    });
                    break;
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
            e.printStackTrace();
        }

    }

    /**
     * Plays a fixed resource URI on the alarm stream; the player releases itself on completion, or
     * in the catch below if setup throws.
     */
    private void playSound(String filename) {

        MediaPlayer mediaPlayer = null;
        try {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://and.dev.cell/2131755008"));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.reset();
                    mp.release();
                }
            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
    }

    /**
     * Creates the row on first use and afterwards only updates its text, all on the UI thread.
     */
    public void setTrueDriverText(final String text) {
        CellService.service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (trueDriverTextView == null) {
                        trueDriverTextView = new TextView(getContext());
                        addView(trueDriverTextView);
                    }
                    trueDriverTextView.setText(text);
                    invalidate();
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        });
    }

    /**
     * Same lazy create-then-update pattern as setTrueDriverText, for its own row.
     */
    public void setVehicleText(final String vehicleText) {
        CellService.service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (vehicleTextView == null) {
                        vehicleTextView = new TextView(getContext());
                        addView(vehicleTextView);
                    }
                    vehicleTextView.setText(vehicleText);
                    invalidate();
                } catch (Exception e) {
                    ExceptionTracker.log(e);
                }
            }
        });
    }

}
