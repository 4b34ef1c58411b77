/*
 * Base fragment for voice input that holds the recognition status codes, a listener slot for
 * recognized text, short sound cues and audio focus control. initSound must run before any play
 * method, since each one reads soundPool, and onDestroy releases the pool. pauseMusic and
 * playMusic take and give back transient audio focus on the music stream.
 */
package ctrip.android.voice.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;

import ctrip.base.component.CtripServiceFragment;
import ctrip.android.voice.R;

public class VoiceInquireFragment extends CtripServiceFragment {
	/**
	 * Status codes that a subclass stores in mStatus and callers read through getStatus.
	 */
	public static final int STATUS_INITIALIZE = 0;
	public static final int STATUS_START_SPEAK = 1;
	public static final int STATUS_RECOGINZING = 2;
	public static final int STATUS_NETWORK_UNAVIABLE = 3;
	public static final int STATUS_RECOGNIZE_FAILURE = 4;
	public static final int STATUS_NO_VOICE = 5;
	public static final int STATUS_NO_VALUE = 6;
	public static final int STATUS_VOICE_BTN_INITIALIZE = 7;
	public static final int STATUS_ON_LONGPRESS = 8;
	public static final int STATUS_RECOGNISE_SUCCESS = 9;
	
	public static final int STATUS_NONE_PERMISSION = 21;	// 无麦克风权限
	public static final int STATUS_START_LISTENING_FAILED = 22;	// 识别启动失败
	
	
	protected VoiceAnalyzeListener voiceAnalyzeListener;
	/**
	 * Static, so one value is shared by every instance of this fragment and its subclasses.
	 */
	protected static int businessType = 0;
	protected int mStatus = STATUS_INITIALIZE;

	public interface VoiceAnalyzeListener {
		public void onVoiceAnalyzed(final String result);
	}                                                                                             

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PageCode = "voice";

	}

	public int getStatus() {
		return mStatus;
	}

	private SoundPool soundPool;
	private int jumpSoundId;
	private int startSoundId;
	private int successSoundId;

	/**
	 * Releases any earlier pool first so that repeated calls keep only one; the pool plays up to
	 * three streams at once on the system stream. Loading is asynchronous, so a play call made
	 * right after may come before the sound is ready.
	 */
	public void initSound() {
		if (soundPool != null) {
			soundPool.release();
		}
		soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);
		startSoundId = soundPool.load(getActivity(), R.raw.voice_beeps, 1);
		successSoundId = soundPool.load(getActivity(), R.raw.bdspeech_recognition_success, 2);
	}

	public void playStartSound() {
		// Full volume on both channels, priority 0, no loop and normal rate; the two other play
		// methods use the same settings.
		soundPool.play(startSoundId, 1, 1, 0, 0, 1);
	}

	public void playSuccessSound() {
		soundPool.play(successSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playJumpSound() {
		soundPool.play(jumpSoundId, 1, 1, 0, 0, 1);
	}

	@Override
	public void onDestroy() {
		if (soundPool != null) {
			soundPool.release();
		}
		super.onDestroy();
	}

	public void setVoiceAnalyzeListener(VoiceAnalyzeListener voiceAnalyzeListener) {
		this.voiceAnalyzeListener = voiceAnalyzeListener;
	}

	public void pauseMusic() {
		// Transient focus on the music stream asks other players to pause for a short time;
		// playMusic abandons it so they can resume.
		setAudioFocus(getActivity(), true);
	}

	public void playMusic() {
		setAudioFocus(getActivity(), false);
	}
	
	/**
	 * Returns false for a null context and below Froyo; otherwise it returns true only when the
	 * request or the abandon is granted. Both calls pass a null listener, so this fragment is not
	 * told about later focus changes.
	 */
	private boolean setAudioFocus(Context context, boolean isFocus) {
		boolean result = false;
		if(context == null){
			return  false ;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (isFocus) {
				result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			} else {
				result = audioManager.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			}
		}
		return result;
	}
	
}
