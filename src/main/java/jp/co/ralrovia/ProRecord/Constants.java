/*
 * Holds fixed values shared across the app. They cover command ids, offsets named for command
 * frames, the MIDI SysEx framing bytes and the header bytes BleMidi checks on received SysEx, a
 * table of default sound presets, and label lists for speed, volume, tuning pitch, key number and
 * instrument. Every field is public, static and final, and the private constructor leaves only
 * static access as Constants.NAME. The label lists are read by position, so reordering one changes
 * what each index shows.
 */
package jp.co.ralrovia.ProRecord;

public final class Constants {
    /**
     * Command ids are bytes from 1 to 107. All stay below 0x80, so each fits a SysEx data byte,
     * whose high bit must be clear. The run has gaps: 14, 15 and 28 to 31 are skipped, and between
     * 32 and 64 only 48 to 51 (the CMD_ID_VERUP_ ids) and 56 are used.
     */
    public static final byte    CMD_ID_TUNING           = 1;
    public static final byte    CMD_ID_REVERB           = 2;
    public static final byte    CMD_ID_METRO            = 3;
    public static final byte    CMD_ID_BK_KEY_VOL       = 4;
    public static final byte    CMD_ID_KEY_DEPTH        = 5;
    public static final byte    CMD_ID_EACH_KEY_VOL     = 6;
    public static final byte    CMD_ID_TUNE_CURVE       = 7;
    public static final byte    CMD_ID_TUNE_MODE        = 8;
    public static final byte    CMD_ID_TOUCH            = 9;
    public static final byte    CMD_ID_EFFECT           = 10;
    public static final byte    CMD_ID_DELAY            = 11;
    public static final byte    CMD_ID_TRANSP           = 12;
    public static final byte    CMD_ID_CONTHITS         = 13;
    public static final byte    CMD_ID_VELOCITY         = 16;
    public static final byte    CMD_ID_VELOCITY_MODE    = 17;
    public static final byte    CMD_ID_MEM              = 18;
    public static final byte    CMD_ID_EEPROM           = 19;
    public static final byte    CMD_ID_TONE             = 20;
    public static final byte    CMD_ID_PEDAL            = 21;
    public static final byte    CMD_ID_PEDAL_RAW        = 22;
    public static final byte    CMD_ID_REALTIME_ADJ_MON = 23;
    public static final byte    CMD_ID_T1               = 24;
    public static final byte    CMD_ID_T2               = 25;
    public static final byte    CMD_ID_REALTIME_ADJ     = 26;
    public static final byte    CMD_ID_PIANO_TYPE       = 27;
    public static final byte    CMD_ID_ALL              = 32;
    public static final byte    CMD_ID_REC              = 64;
    public static final byte    CMD_ID_PLAY             = 65;
    public static final byte    CMD_ID_PLAY_SPEED       = 66;
    public static final byte    CMD_ID_ERASE            = 67;
    public static final byte    CMD_ID_DEMO             = 68;
    public static final byte    CMD_ID_SENSOR           = 69;
    public static final byte    CMD_ID_FACT_RST         = 70;
    public static final byte    CMD_ID_DUMPER           = 71;
    public static final byte    CMD_ID_VERSION          = 72;
    public static final byte    CMD_ID_NOTE_PAIR        = 73;
    public static final byte    CMD_ID_HOKAN            = 74;
    public static final byte    CMD_ID_HOKAN_MON        = 75;
    public static final byte    CMD_ID_VELO_OFFSET      = 76;
    public static final byte    CMD_ID_PLAYER           = 77;
    public static final byte    CMD_ID_KEY_DEPTH_UPPER  = 78;
    public static final byte    CMD_ID_PLAYER_VOL       = 79;
    public static final byte    CMD_ID_REC_UP_START     = 80;
    public static final byte    CMD_ID_REC_UP_DATA      = 81;
    public static final byte    CMD_ID_REC_UP_END       = 82;
    public static final byte    CMD_ID_REC_DL_START     = 83;
    public static final byte    CMD_ID_REC_DL_DATA      = 84;
    public static final byte    CMD_ID_REC_DL_END       = 85;
    public static final byte    CMD_ID_HARD_INFO        = 86;
    public static final byte    CMD_ID_EQ               = 87;
    public static final byte    CMD_ID_PLAY_VOL         = 88;
    public static final byte    CMD_ID_DEMO_VOL         = 89;
    public static final byte    CMD_ID_MIDI_IN_PORT     = 90;
    public static final byte    CMD_ID_KEY_REL_RESO     = 91;
    public static final byte    CMD_ID_PANEL_LED        = 92;
    public static final byte    CMD_ID_EQ_FREQ          = 93;
    public static final byte    CMD_ID_REC_UP_DATA2     = 94;
    public static final byte    CMD_ID_REC_DL_DATA2     = 95;
    public static final byte    CMD_ID_FLAT             = 96;
    public static final byte    CMD_ID_UPDATE_START     = 97;
    public static final byte    CMD_ID_UPDATE_DATA      = 98;
    public static final byte    CMD_ID_UPDATE_WR        = 99;
    public static final byte    CMD_ID_UPDATE_ERASE     = 100;
    public static final byte    CMD_ID_PLAYER_MIN_VOL   = 101;
    public static final byte    CMD_ID_TONE_PRESET      = 102;
    public static final byte    CMD_ID_PLAYER_OUTPUT    = 103;
    public static final byte    CMD_ID_PLAYER_CONV      = 104;
    public static final byte    CMD_ID_PLAYER_TIMING    = 105;
    public static final byte    CMD_ID_SOUND_PRESET     = 106;
    public static final byte    CMD_ID_TRANSP_PLAY      = 107;
    /**
     * Listed after 107 but valued 56, between CMD_ID_VERUP_WR (51) and CMD_ID_REC (64); no other
     * CMD_ID_ constant has this value.
     */
    public static final byte    CMD_ID_PLAYER_TIMING2   = 56;

    /**
     * BleMidi lays out a received frame with 0xF0 at index 0, manufacturer bytes at 1 to 3, the
     * product id at 4 and the device id at 5; these offsets continue from 6 to 9. BleMidi drops
     * frames under 10 bytes, so the shortest frame it accepts ends with 0xF7 at CMD_DATA_OFFSET
     * and has no data bytes.
     */
    public  static  final  int  CMD_MODE_OFFSET         = 7;
    public  static  final  int  CMD_ID_OFFSET           = 6;
    public  static  final int   CMD_TYPE_OFFSET         = 8;
    public  static  final  int  CMD_DATA_OFFSET         = 9;
    /**
     * Type codes run 1 to 3 and mode codes 1 to 5, all well inside the 7-bit data range.
     */
    public  static  final  byte CMD_TYPE_REQ            = 0x01;
    public  static  final  byte CMD_TYPE_ACK            = 0x02;
    public  static  final  byte CMD_TYPE_OTHER          = 0x03;
    public  static  final  byte CMD_MODE_GET            = 0x01;
    public  static  final  byte CMD_MODE_SET            = 0x02;
    public  static  final  byte CMD_MODE_SAVE           = 0x03;
    public  static  final  byte CMD_MODE_RESET          = 0x04;
    public  static  final  byte CMD_MODE_NOTICE         = 0x05;

    /**
     * 0x30 to 0x33 are 48 to 51 in decimal and fall in the gap of the command ids above, so none
     * equals another CMD_ID_ value.
     */
    public  static  final  byte CMD_ID_VERUP_START      = 0x30;
    public  static  final  byte CMD_ID_VERUP_DATA       = 0x31;
    public  static  final  byte CMD_ID_VERUP_END        = 0x32;
    public  static  final  byte CMD_ID_VERUP_WR         = 0x33;

    /**
     * Effect codes 1 to 3.
     */
    public  static  final  byte FX_CHORUS              = 0x01;
    public  static  final  byte FX_ROTALY              = 0x02;
    public  static  final  byte FX_DELAY               = 0x03;

    /**
     * MIDI status bytes that open and close a System Exclusive message. BleMidi's receiver
     * compares incoming bytes against these, while its sender writes the same values as literals.
     */
    public  static  final  byte MIDI_SYSEX              = (byte) 0xf0;
    public  static  final  byte MIDI_EOX                = (byte) 0xf7;
    /**
     * Manufacturer id in the three-byte MIDI form, which a leading 0x00 signals. BleMidi checks
     * these three at buffer indexes 1 to 3, then PROD_ID at 4 and DEV_ID at 5, the reverse of the
     * declaration order here.
     */
    public  static  final  byte MANU_ID0                = 0x00;
    public  static  final  byte MANU_ID1                = 0x00;
    public  static  final  byte MANU_ID2                = 0x2a;
    public  static  final  byte DEV_ID                  = (byte) 0x01;
    public  static  final  byte PROD_ID                 = (byte) 0x08;
    public  static  final  byte MODEL_PROSCAN           = (byte) 0x12;
    public  static  final  byte MODEL_PROREC            = (byte) 0x13;

    /**
     * Eight rows of fourteen bytes each. Every value is at most 0x40, so each is a valid SysEx
     * data byte. The outer array is final but the rows are not, so writing into a row changes the
     * default for every reader.
     */
    public  static  final   byte[][]    soundPresetDefault    = {
            {   0x00,   0x01,   0x01,   0x01,   0x00,   0x01,   0x00,   0x00,   0x40,   0x00,   0x0a,   0x0a,   0x0a,   0x0a,   },
            {   0x01,   0x01,   0x01,   0x02,   0x00,   0x01,   0x00,   0x00,   0x40,   0x00,   0x0a,   0x0a,   0x0a,   0x0a,   },
            {   0x02,   0x01,   0x01,   0x02,   0x00,   0x01,   0x00,   0x00,   0x40,   0x00,   0x0a,   0x0a,   0x0a,   0x0a,   },
            {   0x06,   0x01,   0x01,   0x03,   0x01,   0x01,   0x02,   0x00,   0x40,   0x00,   0x0a,   0x0a,   0x0a,   0x0a,   },
            {   0x07,   0x01,   0x01,   0x03,   0x01,   0x01,   0x05,   0x00,   0x40,   0x00,   0x0a,   0x0a,   0x0a,   0x0a,   },
            {   0x09,   0x01,   0x01,   0x07,   0x00,   0x01,   0x00,   0x00,   0x40,   0x00,   0x0a,   0x0a,   0x0a,   0x0a,   },
            {   0x0a,   0x01,   0x01,   0x04,   0x01,   0x02,   0x00,   0x00,   0x40,   0x00,   0x0a,   0x0a,   0x0a,   0x0a,   },
            {   0x0b,   0x01,   0x01,   0x04,   0x01,   0x02,   0x00,   0x00,   0x40,   0x00,   0x0a,   0x0a,   0x0a,   0x0a,   },
    };

    /**
     * Eleven labels. Index 5 is x1.0, with five slower steps of 0.1 below it and five faster steps
     * of 0.2 above it, so index 0 is x0.5 and index 10 is x2.0.
     */
    public  static  final String[] speed        = {"x0.5", "x0.6", "x0.7", "x0.8", "x0.9", "x1.0", "x1.2", "x1.4", "x1.6", "x1.8", "x2.0"};
    /**
     * Twelve labels running from 5 to 100, in steps of 5 up to 20 and steps of 10 after that, so
     * index 3 is 20 and index 11 is 100.
     */
    public  static  final String[] playVol      = {"5", "10", "15", "20", "30", "40", "50", "60", "70", "80", "90", "100"};

    /**
     * 53 labels in 0.5 Hz steps, so index i reads 427.0 plus 0.5 times i Hz: index 0 is 427.0Hz,
     * index 26 is 440.0Hz and index 52 is 453.0Hz.
     */
    public static final String[] tuningHz = {
            "427.0Hz",
            "427.5Hz",
            "428.0Hz",
            "428.5Hz",
            "429.0Hz",
            "429.5Hz",
            "430.0Hz",
            "430.5Hz",
            "431.0Hz",
            "431.5Hz",
            "432.0Hz",
            "432.5Hz",
            "433.0Hz",
            "433.5Hz",
            "434.0Hz",
            "434.5Hz",
            "435.0Hz",
            "435.5Hz",
            "436.0Hz",
            "436.5Hz",
            "437.0Hz",
            "437.5Hz",
            "438.0Hz",
            "438.5Hz",
            "439.0Hz",
            "439.5Hz",
            "440.0Hz",
            "440.5Hz",
            "441.0Hz",
            "441.5Hz",
            "442.0Hz",
            "442.5Hz",
            "443.0Hz",
            "443.5Hz",
            "444.0Hz",
            "444.5Hz",
            "445.0Hz",
            "445.5Hz",
            "446.0Hz",
            "446.5Hz",
            "447.0Hz",
            "447.5Hz",
            "448.0Hz",
            "448.5Hz",
            "449.0Hz",
            "449.5Hz",
            "450.0Hz",
            "450.5Hz",
            "451.0Hz",
            "451.5Hz",
            "452.0Hz",
            "452.5Hz",
            "453.0Hz",
    };
    /**
     * 88 labels, where index i reads i plus 1. Every twelfth label from index 3 adds a C octave
     * mark, so index 3 is "4 (C1)", index 39 is "40 (C4)" and index 87 is "88 (C8)". BleMidi's
     * KEY_SELECT value, the note number minus 21, also spans 0 to 87 for notes 21 to 108.
     */
    public static final String []keyNumber = {
            "1",
            "2",
            "3",
            "4 (C1)",
            "5",
            "6",
            "7",
            "8",
            "9",
            "10",
            "11",
            "12",
            "13",
            "14",
            "15",
            "16 (C2)",
            "17",
            "18",
            "19",
            "20",
            "21",
            "22",
            "23",
            "24",
            "25",
            "26",
            "27",
            "28 (C3)",
            "29",
            "30",
            "31",
            "32",
            "33",
            "34",
            "35",
            "36",
            "37",
            "38",
            "39",
            "40 (C4)",
            "41",
            "42",
            "43",
            "44",
            "45",
            "46",
            "47",
            "48",
            "49",
            "50",
            "51",
            "52 (C5)",
            "53",
            "54",
            "55",
            "56",
            "57",
            "58",
            "59",
            "60",
            "61",
            "62",
            "63",
            "64 (C6)",
            "65",
            "66",
            "67",
            "68",
            "69",
            "70",
            "71",
            "72",
            "73",
            "74",
            "75",
            "76 (C7)",
            "77",
            "78",
            "79",
            "80",
            "81",
            "82",
            "83",
            "84",
            "85",
            "86",
            "87",
            "88 (C8)",
    };

    /**
     * 88 display names read by position: index 0 is "Piano 1 (normal)" and index 87 is "Steel
     * Drums".
     */
    public static final String []InstrumentName = {
            "Piano 1 (normal)",
            "Piano 2 (bright)",
            "Piano 3 (Mellow)",
            "Piano 1 + strings",
            "Piano 1 + choir",
            "Bright Piano + Reverb",
            "Electric Piano 1",
            "FM Electric Piano",
            "Harpsichord",
            "Church Organ",
            "Warm Organ",
            "Percussive Organ",
            "Electric Piano2",
            "Honk-tonk Piano",
            "Electric Piano 3",
            "Clavinet",
            "Celesta",
            "Glockenspiel",
            "Music Box",
            "Vibraphone",
            "Santur",
            "Drawbar Organ 1",
            "Drawbar Organ 2",
            "Rock Organ",
            "Small Church Organ",
            "Reed Organ",
            "French Accordian",
            "Harmonica",
            "Bandoneon",
            "Acoustic Guitar (nylon)",
            "Acoustic Guitar (Steel)",
            "Electric Guitar (jazz)",
            "Chorus Guitar",
            "Overdrive Guitar",
            "Distortion Guitar",
            "Acoustic Bass",
            "Finger Electric Bass",
            "Slap Bass",
            "Synth Bass",
            "Violin",
            "Cello",
            "Tremelo Strings",
            "Harp",
            "Strings",
            "Slow Strings",
            "Strings + Horn",
            "Synth Strings",
            "Choir",
            "Choir 2",
            "Synth Voice",
            "Trumpet",
            "Trombone",
            "Tuba",
            "French Horn",
            "Brass + Trumpet",
            "Synth Brass 1",
            "Synth Brass 2",
            "Synth Brass 3",
            "Synth Brass 4",
            "Soprano Sax",
            "Alto Sax",
            "Tenor Sax",
            "Baritone Sax",
            "English Horn",
            "Bassoon",
            "Clarinet",
            "Piccolo",
            "Flute",
            "Recorder",
            "Pan Flute",
            "Ocarina",
            "Synth Lead 2 (sawtooth)",
            "Synth Lead 5 (charang)",
            "Synth Lead 6 (voice)",
            "Synth Lead 8 (bass + lead)",
            "Synth Pad 2 (warm)",
            "Synth Pad 3 (polysynth)",
            "Synth Pad 4 (choir)",
            "Synth Pad 5 (bowed)",
            "Synth Pad 7 (halo)",
            "FX 3 (crystal)",
            "FX 4 (atmosphere)",
            "FX 5 (brightness)",
            "FX 7 (echo)",
            "Sitar",
            "Koto",
            "Bagpipe",
            "Steel Drums",
    };

    /**
     * Private, so no instance is ever created and the class serves only as a holder of static
     * values.
     */
    private Constants() { }

}
