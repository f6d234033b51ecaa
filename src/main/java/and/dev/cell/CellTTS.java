package and.dev.cell;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Spoken alerts. One engine is shared; text asked for before it is ready is spoken once it is.
 */
public class CellTTS {
    private static TextToSpeech mTts;
    private static boolean ready = false;
    private static boolean initFailed = false;
    private static final StringBuilder pending = new StringBuilder();

    static synchronized void speak(Context context, String text) {
        try {
            if (ready) {
                mTts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
                return;
            }

            pending.append(text).append(". ");

            // The first request creates the engine; onInit speaks everything queued until then.
            if (mTts == null) {
                initFailed = false;
                TextToSpeech tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        synchronized (CellTTS.class) {
                            try {
                                if (status == TextToSpeech.SUCCESS) {
                                    ready = true;
                                    mTts.speak(pending.toString(), TextToSpeech.QUEUE_ADD, null, null);
                                } else {
                                    GeneralInfo.log("text to speech init failed: " + status);
                                    if (mTts != null) mTts.shutdown();
                                    mTts = null;
                                    initFailed = true;
                                }
                                pending.setLength(0);
                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                        }
                    }
                });
                if (initFailed) tts.shutdown(); else mTts = tts;
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }
}
