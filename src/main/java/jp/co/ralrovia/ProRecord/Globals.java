/*
 * Application subclass that holds app-wide state as public fields, which other classes read and
 * write directly, and keeps the running instance in a static field for lookup through getContext.
 * The fields hold Java defaults until init runs. init sets the permission flags, version bytes,
 * model and piano settings, then calls reset for the sound, metronome, playback, key, pedal and
 * player values. It also holds the recording-list choice that the file dialog and its adapter
 * share.
 */
package jp.co.ralrovia.ProRecord;

import android.app.Application;

public class Globals extends Application {

    /**
     * Set in onCreate, so getContext returns null before the application has been created.
     */
    private static Globals mContext;
    /**
     * Five bytes; init fills four display characters and a zero terminator.
     */
    public byte[] boxVersion = new byte[5];
    public byte boxType;
    public byte boxSoundData;

    public byte soundPreset, tone, reverb, reverbMode, reverbLevel, effect, effectMode, effectLevel,
            transpose, transposeLevel, lowEq, lmidEq, hmidEq, highEq, eqNum;

    public byte metroStatus, metroBeat;
    public int metroTempo;
    public byte metroVol;

    public byte demoStatus, demoBank;
    public byte demoVol;

    public byte playStatus, playBank;
    public byte playSpeed;
    public byte playVol;
    public byte playTranspose;
    public byte recStatus;
    /**
     * One byte for each of 88 entries, all cleared to 0 by reset.
     */
    public byte[] eachKey = new byte[88];

    public byte touchControl, blackKey;

    public byte[] pedalStatus = new byte[3];
    public byte[] pedal = new byte[3];

    public byte tuning, noteRepeat, autoSensor, dumper, keyDepthLower, keyDepthUpper, continuousNoteOn, midiInPort;

    /**
     * Four rows of four values; reset sets the four EQ bands to 10 each, which equals the first
     * row.
     */
    public byte[][] eqPreset = {{10, 10, 10, 10}, {14, 12, 9, 12}, {10, 12, 14, 12}, {10, 10, 12, 14}};

    public byte pianoType, tuningCurveMode;

    public int keyPosi;

    public boolean adjustLoadFlag, metroLoadFlag;
    public byte led;
    public byte[] tuningCurve = new byte[88];


    // パーミッション
    public boolean permissionLocation, permissionWrite;

    // ＜＜＜＜＜＜ MIDI  ＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞＞
    public int midiRxLength;  // 受信したMIDI data 数
    public byte[] midiRxData = new byte[256];

    // player
    public byte playerSystem, playerDelay, playerMinVol;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    public static Globals getContext() {
        return mContext;
    }

    public byte[] tempEachKey = new byte[88];
    /**
     * Index into the file dialog's list, where -1 means no choice; it stays at the Java default 0
     * until the dialog sets -1.
     */
    public int fileNumber; // リストで選んだファイル

    /**
     * pianoType is set to 0 before reset is called because reset reads it to choose noteRepeat, so
     * after init noteRepeat is always 14.
     */
    public void init(){
        //アクセス拒否モード
        permissionLocation = false;
        permissionWrite = false;

        boxVersion[0] = '-';
        boxVersion[1] = '.';
        boxVersion[2] = '-';
        boxVersion[3] = '-';
        boxVersion[4] = 0x0;
        boxType = Constants.MODEL_PROREC;
        boxSoundData = 0;

        pianoType = 0;
        tuningCurveMode = 0;

        reset();

    }

    /**
     * Leaves the version, model, pianoType, tuningCurveMode, permission flags, tempEachKey,
     * tuningCurve, MIDI buffer and fileNumber as they are; only init sets the first five of these.
     */
    public void reset(){

        soundPreset = 0x0;
        tone = 0;
        reverb = 0x0;
        reverbMode = 0x1;
        reverbLevel = 0x0;
        effect = 0x0;
        effectMode = Constants.FX_CHORUS;
        effectLevel = 0x0;
        transpose = 0x0;
        transposeLevel = 64;

        lowEq = 10;
        lmidEq = 10;
        hmidEq = 10;
        highEq = 10;
        eqNum = 0;

        metroStatus = 0x0;
        metroBeat = 3;
        metroTempo = 120;
        metroVol = 0x7;

        demoStatus = 0x0;
        demoBank = 0x0;
        demoVol = 0xb;


        playStatus = 0;
        playBank = 0;
        playSpeed = 5;
        playVol = 0xb;
        playTranspose = 64;
        recStatus = 0;

        touchControl =4;
        if(pianoType == 0)	noteRepeat = 14;
        else				noteRepeat = 10;
        blackKey = 0;

        for(int i = 0; i < 88; i++){
            eachKey[i] = 0;
        }

        tuning = 26;
        autoSensor = 1;

        for(int i = 0 ;i < 3; i++){
            pedalStatus[i] = 1;
            pedal[i] = 50;
        }

        dumper =1;
        keyDepthLower = 0;
        keyDepthUpper = 0;
        continuousNoteOn = 0;
        midiInPort = 0;

        led = 8;
        keyPosi = 0;

        adjustLoadFlag = false;
        metroLoadFlag = false;

        playerSystem = 0;
        playerDelay = 0;
        playerMinVol = 0xf;

    }

}
