package ctrip.android.voice.recognizer;

/**
 * Callbacks for one recognition session, driven by RecognitionEventAdapter. Final, partial and NLU
 * results all come from the "asr.partial" event, and each such event fires only one of them. Each
 * "asr.finish" event fires either onAsrFinishError or onAsrFinish, never both.
 */
public interface RecognitionCallback {
    /*
     * onAsrReady
     * 引擎已就绪，可以开始说话
     */
    void onAsrReady();

    /**
     * onAsrBegin
     * 检测到用户开始说话
     */
    void onAsrBegin();

    /**
     * onAsrEnd
     * 检测到用户说话结束
     */
    void onAsrEnd();

    /**
     * onAsrPartialResult
     * 临时识别结果
     *
     * @param result 识别结果
     */
    void onAsrPartialResult(String[] result, RecognitionResult recogResult);

    /**
     * onAsrFinalResult
     * 最终识别结果
     *
     * @param result 识别结果
     */
    void onAsrFinalResult(String[] result, RecognitionResult recogResult);

    /*
     * 引擎识别错误的最终状态回调事件
     */
    void onAsrFinishError(int errorCode, int subErrorCode, String errorMessge, String descMessage, RecognitionResult recogResult);

    /*
     * 识别成功结束回调事件
     */
    void onAsrFinish(RecognitionResult recogResult);

    /**
     * onLongSpeechFinish
     * 长语音服务识别结束事件
     */
    void onLongSpeechFinish();

    /**
     * onAsrExit
     * 引擎退出事件
     */
    void onAsrExit();

    /**
     * 识别过程中返回的输入信号的音量
     *
     * @param volumePercent  音量百分比，-1表示无效输入音量
     * @param volume   音量大小
     */
    public void onAsrVolume(int volumePercent, int volume); // 录音

    /**
     * onAsrAudio
     * 识别过程中返回的音频数据
     *
     * @param data      音频数据，为二进制byte数组
     * @param offset    音频数据的起始位置
     * @param length    有效的数据长度
     */
    public void onAsrAudio(byte[] data, int offset, int length); // 录音

    /**
     * onOfflineLoaded
     * 离线命令词(加载完成事件)
     */
    void onOfflineLoaded();

    /**
     * onOfflineUnloaded
     * 离线命令词(卸载完成事件)
     */
    void onOfflineUnloaded();

    /**
     * onAsrOnlineNluResult
     * 语义处理的结果
     *
     * @param nluResult 语义结果
     */
    public void onAsrOnlineNluResult(String nluResult); // 语义
}
