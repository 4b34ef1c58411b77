package ctrip.android.voice;

public final class R
{
    public R() {
    }
}
