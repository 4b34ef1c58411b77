package ctrip.android.voice.fragment;

/**
 * Receives the text that a voice screen recognized.
 */
public interface VoiceAnalyzeListener {
    void onVoiceAnalyzed(String result);
}
