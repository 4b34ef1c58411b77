package ctrip.android.voice.util;

public class VolumeLevel {

	private volatile  int level;

	// levels 0..10 are scaled by 7; anything else resets to 0
	public void setLevel(int level) {
		if(level >=0 && level <= 10) {
			this.level = level*7;
		} else {
			this.level = 0;
		}
	}

	public int getLevel() {
		return this.level;
	}
}
