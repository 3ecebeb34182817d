/*
 * Builds vendor SysEx request frames for a Bluetooth MIDI device and sends each one through
 * BleMidi.onSend. Every frame is header(), then a command ID, a mode byte (GET, SET or SAVE),
 * CMD_TYPE_REQ, optional payload bytes and MIDI_EOX. The waiting methods clear
 * globals.midiRxLength, send, and then sleep in 10 ms steps. Each step checks whether the buffered
 * reply carries the same command ID and mode with CMD_TYPE_ACK, so the step count sets the
 * timeout. Decoded values go into fields of the Globals object, into small result holders, or come
 * back as an int status with -1 for a timeout. All methods read and reset the same midiRxLength
 * and midiRxData, so a wait only works while no other request clears that buffer.
 */
package jp.co.ralrovia.ProRecord;

import android.util.Log;

import static jp.co.ralrovia.ProRecord.Constants.*;

/**
 * Keeps no request state of its own; reply data passes through the Globals object fetched on each
 * call. Every method that waits blocks its calling thread for up to its full timeout, from about
 * 0.3 s up to about 10 s.
 */
public class MidiCommand {

    /**
     * Result of metronomeGet. ack is true only when a matching reply arrived; on timeout it is
     * false and the other fields keep their Java default of zero. As a non-static inner class it
     * can only be created through a MidiCommand instance.
     */
    public class MetroData
    {
        public boolean ack;
        public byte status;
        public int tempo;
        public byte beat;
        public byte vol;
    }

    /**
     * Result of demoGet: status and bank are copied from reply bytes 9 and 10, and ack false means
     * no matching reply came within about 0.3 s.
     */
    public class DemoData
    {
        public boolean ack;
        public byte status;
        public byte bank;
    }

    /**
     * Result of playGet, filled the same way as DemoData: status from reply byte 9, bank from byte
     * 10, ack false on timeout.
     */
    public class PlayData
    {
        public boolean ack;
        public byte status;
        public byte bank;
    }

    /**
     * Result of recGet, filled the same way: status from reply byte 9, bank from byte 10, ack
     * false on timeout.
     */
    public class RecData
    {
        public boolean ack;
        public byte status;
        public byte bank;
    }

    /**
     * Reassigned from Globals.getContext() at the start of every method that reads or clears the
     * receive buffer. Send-only methods such as toneSet and reverbSet neither read nor set it, so
     * before any waiting call it may still be null.
     */
    Globals globals;

    /**
     * Writes the fixed six-byte prefix every frame starts with and returns 6, the index where the
     * command code goes. Every frame ends with MIDI_EOX. Each frame then carries its command ID,
     * its mode (GET, SET, or SAVE for the operations that write) and CMD_TYPE_REQ; replies are
     * matched on the same layout with CMD_TYPE_ACK, and their payload starts at index 9.
     */
    private int header(byte [] txData)
    {
        int pos = 0;

        // These six bytes must stay in this order and count. Reply matching and every payload
        // index assume the command code lands at the index returned here, so adding a byte would
        // shift every command, mode and payload position.
        txData[pos++] = MIDI_SYSEX;
        txData[pos++] = MANU_ID0;
        txData[pos++] = MANU_ID1;
        txData[pos++] = MANU_ID2;
        txData[pos++] = PROD_ID;
        txData[pos++] = DEV_ID;

        return pos;
    }

    /**
     * Sends one tone byte with CMD_MODE_SET and returns at once. It neither clears midiRxLength
     * nor waits for an acknowledgement, so the caller cannot learn whether the device accepted it.
     */
    public void toneSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TONE;  // Tone Config
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        // pos is 11 here (6 header bytes, 3 command bytes, 1 value, EOX). Passing it as the length
        // keeps the unused tail of the 32-byte buffer out of the send.
        midi.onSend(txData, pos);
    }

    /**
     * Asks for the tone setting and waits up to 50 polls of 10 ms, about 0.5 s. On a matching
     * reply it stores reply byte 9 in globals.tone and returns true; otherwise globals.tone is
     * left as it was and the result is false.
     */
    public boolean toneGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        // Clearing the length before sending keeps a reply left over from an earlier request from
        // ending this wait. The poll only proceeds once the receive side stores a new, non-zero
        // length.
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TONE;  // Tone Config
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get tone data
        for(i = 0; i < 50; i++) {
            try {
                // Each pass sleeps before it checks, so even an immediate reply is seen no sooner
                // than about 10 ms after the send.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is only logged. Thread.sleep clears the interrupt flag when it
                // throws, so the loop goes on polling for its remaining passes.
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                // A buffered reply with another ID, mode or type does not fail the call. It is
                // passed over and polling continues until a match arrives or the pass limit is
                // reached.
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_TONE && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.tone = globals.midiRxData[9];
                    break;
                }
            }
        }

        // i stays below 50 only when the loop left through break, so this is the success test;
        // after 50 empty passes i equals 50.
        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Sends reverb mode and then level as two payload bytes. Like toneSet it returns without
     * waiting and without touching the receive buffer.
     */
    public void reverbSet(BleMidi midi, byte mode, byte level)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REVERB;   // Reverb Config
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = mode;
        txData[pos++] = level;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Reads the reverb setting into three Globals fields, an on/off flag, the mode and the level,
     * with the usual 0.5 s timeout.
     */
    public boolean reverbGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REVERB;   // Reverb Config
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get reverb data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REVERB && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Reply byte 9 serves as both on/off and mode. 0 means off, and then
                    // reverbMode is set to 1 rather than copied; any other value turns reverb on
                    // and becomes the mode.
                    if(globals.midiRxData[9]==0) {
                        globals.reverb = 0;
                        globals.reverbMode = 1;
                    } else {
                        globals.reverb = 1;
                        globals.reverbMode = globals.midiRxData[9];
                    }
                    // The level is stored one lower than received. For example, reply bytes 9 = 3
                    // and 10 = 5 give reverb 1, reverbMode 3 and reverbLevel 4. The level is read
                    // even when reverb is off.
                    globals.reverbLevel = globals.midiRxData[10];
                    globals.reverbLevel -=1;
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Sends effect mode and then level. It clears globals.midiRxLength before sending, but it
     * returns without waiting for or checking any acknowledgement.
     */
    public void effectSet(BleMidi midi, byte mode, byte level)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_EFFECT;   // Effect Config
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = mode;
        txData[pos++] = level;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Reads the effect on/off flag, mode and level with a 0.5 s timeout.
     */
    public boolean effectGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_EFFECT;   // Effect Config
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get effect data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_EFFECT && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // If reply byte 9 is 0, the effect is stored as off with FX_CHORUS as its mode
                    // and level 0, and byte 10 is not read. Otherwise byte 9 is the mode and byte
                    // 10 minus one is the level; for example, 2 and 4 give effectMode 2 and
                    // effectLevel 3.
                    if(globals.midiRxData[9]==0) {
                        globals.effect = 0;
                        globals.effectMode = FX_CHORUS;
                        globals.effectLevel = 0;
                    } else {
                        globals.effect = 1;
                        globals.effectMode = globals.midiRxData[9];
                        globals.effectLevel = globals.midiRxData[10];
                        globals.effectLevel -=1;
                    }
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Sends one raw transpose byte, with no offset or range check, and returns without waiting.
     */
    public void transposeSet(BleMidi midi, byte level)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TRANSP;   // Transpose level
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = level;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Reads the transpose byte with a 0.5 s timeout and splits it into a flag and a level.
     */
    public boolean transposeGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TRANSP;   // Transpose level
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX; // tail

        midi.onSend(txData, pos);

        // get transpose data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_TRANSP && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Only 64 sets the transpose flag to 0; every other value sets it to 1.
                    // transposeLevel always gets the raw byte, so 66 gives transpose 1 with level
                    // 66, and 64 gives transpose 0 with level 64.
                    if(globals.midiRxData[9] == 64) {
                        globals.transpose = 0;
                    } else {
                        globals.transpose = 1;
                    }
                    globals.transposeLevel = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Sends an EQ number and then four band values in the order low, lmid, hmid, high. eqGet reads
     * five reply bytes from index 9 in that same order. No acknowledgement is awaited.
     */
    public void eqSet(BleMidi midi, byte num, byte low, byte lmid, byte hmid, byte high)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_EQ;   // EQ
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = num;
        txData[pos++] = low;
        txData[pos++] = lmid;
        txData[pos++] = hmid;
        txData[pos++] = high;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Reads the EQ number and four band values in one request, with a 0.5 s timeout.
     */
    public boolean eqGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_EQ;   // EQ
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        // Unlike the plain GET requests, this one carries a 0 payload byte before MIDI_EOX, making
        // the frame 11 bytes instead of 10.
        txData[pos++] = 0;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get EQ data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_EQ && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                            // Reply bytes 9 to 13 are copied in the order eqSet sends them. The
                            // fields are written only once a whole matching reply is found.
                            globals.eqNum = globals.midiRxData[9];
                            globals.lowEq = globals.midiRxData[10];
                            globals.lmidEq = globals.midiRxData[11];
                            globals.hmidEq = globals.midiRxData[12];
                            globals.highEq = globals.midiRxData[13];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads one byte into globals.soundPreset, waiting up to about 0.5 s.
     */
    public boolean soundPresetGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_SOUND_PRESET;   // Sound Preset
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get sound preset
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_SOUND_PRESET && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.soundPreset = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Selects a preset and, unlike most setters, waits up to 100 polls (about 1 s) for an
     * acknowledgement. Returns true on that reply without reading its payload.
     */
    public boolean soundPresetSet(BleMidi midi, byte num)
    {
        final byte [] txData = new byte [32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_SOUND_PRESET;   // Sound Preset
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = num;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // wait for reply
        for(i = 0; i < 100; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                // The reply must echo CMD_MODE_SET rather than GET, so a GET acknowledgement for
                // the same command ID does not end this wait.
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_SOUND_PRESET && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    break;
                }
            }
        }

        // This bound has to match the loop's 100 passes; a smaller number would report failure for
        // late replies that did arrive.
        if(i < 100) {
            return true;
        }
        return false;
    }

    /**
     * Same as soundPresetSet but with CMD_MODE_SAVE, which the reply must echo.
     */
    public boolean soundPresetSave(BleMidi midi, byte num)
    {
        final byte [] txData = new byte [32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_SOUND_PRESET;   // Sound Preset
        txData[pos++] = CMD_MODE_SAVE;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = num;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // wait for reply
        for(i = 0; i < 100; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                // Only a reply echoing CMD_MODE_SAVE counts here; a SET acknowledgement from an
                // earlier soundPresetSet call does not.
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_SOUND_PRESET && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SAVE && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    break;
                }
            }
        }

        if(i < 100) {
            return true;
        }
        return false;
    }


  /**
   * Sends on/off, tempo, beat and volume in that order and returns without waiting for an
   * acknowledgement.
   */
  public void metronomeSet(BleMidi bleMidi, byte onOff, int tempo, byte beat, byte vol)
  {
      final byte[] txData = new byte[32];
      int pos = 0;

      globals = Globals.getContext();
      globals.midiRxLength = 0;

      pos = header(txData);

      txData[pos++] = CMD_ID_METRO;   // Metronome
      txData[pos++] = CMD_MODE_SET;
      txData[pos++] = CMD_TYPE_REQ;
      txData[pos++] = onOff;
      // Tempo goes out as everything above its low four bits, then the low four bits. For example,
      // 120 (0x78) becomes 7 and 8, and 300 (0x12C) becomes 18 and 12. The first byte is cast
      // without a mask, so it holds bits 4 to 11 of tempo.
      txData[pos++] = (byte)(tempo >> 4);
      txData[pos++] = (byte)(tempo & 0xF);
      txData[pos++] = beat;
      txData[pos++] = vol;
      txData[pos++] = MIDI_EOX; // tail

      bleMidi.onSend(txData, pos);
  }

  /**
   * Returns a MetroData instead of writing Globals, and waits only 30 polls, about 0.3 s.
   */
  public MetroData metronomeGet(BleMidi bleMidi)
  {
      int i;
      final byte[] txData = new byte[32];
      int pos = 0;
      MetroData data = new MetroData();

      globals = Globals.getContext();
      globals.midiRxLength = 0;

      pos = header(txData);

      txData[pos++] = CMD_ID_METRO;   // Metronome
      txData[pos++] = CMD_MODE_GET;
      txData[pos++] = CMD_TYPE_REQ;
      txData[pos++] = MIDI_EOX; // tail

      bleMidi.onSend(txData, pos);

      // get metronome data
      for(i = 0; i < 30; i++) {
          try {
              Thread.sleep(10);
          } catch (InterruptedException e) {
              Log.e("MIDI Command", "InterruptedException");
          }
          if(globals.midiRxLength != 0) {
              if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_METRO && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                  data.ack = true;
                  data.status = globals.midiRxData[9];
                  // Undoes metronomeSet's split: reply bytes 7 and 8 give (7 << 4) | 8 = 120. The
                  // shift assumes byte 11 is below 16; a larger value would overlap the upper
                  // part.
                  data.tempo = (globals.midiRxData[10] << 4) | globals.midiRxData[11];
                  // metronomeSet sends its beat argument in this position.
                  data.beat = globals.midiRxData[12];
                  data.vol = globals.midiRxData[13];
                  break;
              }
          }
      }

      if(i < 30) {
          return data;
      }

      // This repeats the default of false, so callers only need to check ack before using status,
      // tempo, beat or vol.
      data.ack = false;

      return data;
  }

    /**
     * Same pattern as metronomeGet, with a 0.3 s wait, returning the demo status and bank in a
     * DemoData.
     */
    public DemoData demoGet(BleMidi bleMidi)
    {
        int i;
        final byte[] txData = new byte[32];
        int pos = 0;
        DemoData data = new DemoData();

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_DEMO;   // Demo song
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get demo song data
        for(i = 0; i < 30; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_DEMO && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    data.ack = true;
                    data.status = globals.midiRxData[9];
                    data.bank = globals.midiRxData[10];
                    break;
                }
            }
        }

        if(i < 30) {
            return data;
        }

        data.ack = false;

        return data;
    }

    /**
     * onOff comes before bank in the frame.
     */
    public void demoSet(BleMidi bleMidi, byte onOff, byte bank)
    {
        final byte[] txData = new byte[32];
        int pos = 0;

        globals = Globals.getContext();
        // The buffer is cleared, but this setter returns without waiting for any acknowledgement.
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_DEMO;   // Demo song
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = onOff;
        txData[pos++] = bank;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);
    }

    /**
     * Sends one volume byte under its own command ID, separate from the demo on/off command, and
     * returns without waiting.
     */
    public void demoVolSet(BleMidi bleMidi, byte volume)
    {
        final byte[] txData = new byte[32];
        int pos = 0;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_DEMO_VOL;   // Demo song Volume
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = volume;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);
    }

    /**
     * Same pattern as demoGet for the play command: about 0.3 s wait, with status and bank
     * returned in a PlayData.
     */
    public PlayData playGet(BleMidi bleMidi)
    {
        int i;
        final byte[] txData = new byte[32];
        int pos = 0;
        PlayData data = new PlayData();

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAY;   // Play song
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get play data
        for(i = 0; i < 30; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PLAY && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    data.ack = true;
                    data.status = globals.midiRxData[9];
                    data.bank = globals.midiRxData[10];
                    break;
                }
            }
        }

        if(i < 30) {
            return data;
        }

        data.ack = false;

        return data;
    }

    /**
     * Starts (onOff 1) or stops (0) playback of bank and waits up to about 5 s (500 polls).
     * Returns the reply's status byte, or -1 on timeout.
     */
    public int playSet(BleMidi bleMidi, byte onOff, byte bank)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAY;   // Play song
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = onOff;
        txData[pos++] = bank;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get song data
        for(i = 0; i < 500; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                // The acknowledgement must echo CMD_MODE_SET; a GET reply from an earlier playGet
                // call does not end this 500-pass wait.
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PLAY && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    break;
                }
            }
        }

        if(i < 500) {
            // Byte 9 is read from the shared buffer after the loop has ended on the matching
            // reply, and its value is widened to int.
            return globals.midiRxData[9];
        }
        return -1;
    }


    /**
     * Sends one playback volume byte and returns without waiting for or checking an
     * acknowledgement.
     */
    public void playVolSet(BleMidi bleMidi, byte volume)
    {
        final byte[] txData = new byte[32];
        int pos = 0;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAY_VOL;   // PLay Song Volume
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = volume;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);
    }

    /**
     * Sends one raw playback transpose byte, separate from the keyboard transpose command used by
     * transposeSet, and does not wait.
     */
    public void playTransposeSet(BleMidi bleMidi, byte value)
    {
        final byte[] txData = new byte[32];
        int pos = 0;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TRANSP_PLAY;   // PLay Song Transpose
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = value;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);
    }

    /**
     * Sends one raw playback speed byte and returns without waiting for or checking an
     * acknowledgement.
     */
    public void playSpeedSet(BleMidi bleMidi, byte value)
    {
        final byte[] txData = new byte[32];
        int pos = 0;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAY_SPEED;   // PLay Song Speed
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = value;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);
    }

    /**
     * Same pattern as playGet for the recording command: about 0.3 s wait, with status and bank
     * returned in a RecData.
     */
    public RecData recGet(BleMidi bleMidi)
    {
        int i;
        final byte[] txData = new byte[32];
        int pos = 0;
        RecData data = new RecData();

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REC;   // Recording song
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get recording data
        for(i = 0; i < 30; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    data.ack = true;
                    data.status = globals.midiRxData[9];
                    data.bank = globals.midiRxData[10];
                    break;
                }
            }
        }

        if(i < 30) {
            return data;
        }

        data.ack = false;

        return data;
    }

    /**
     * Starts (onOff 1) or stops (0) recording into bank. Returns the reply's status byte, or -1 on
     * timeout.
     */
    public int recSet(BleMidi bleMidi, byte onOff, byte bank)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REC;   // Recording song
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = onOff;
        txData[pos++] = bank;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get song data
        if(onOff == 0) {
            // Stopping (onOff 0) waits up to 400 polls, about 4 s. Every other onOff value,
            // including values other than 1, takes the 50-poll branch of about 0.5 s.
            for(i = 0; i < 400; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("MIDI Command", "InterruptedException");
                }
                if(globals.midiRxLength != 0) {
                    if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                        break;
                    }
                }
            }
        } else {
            for(i = 0; i < 50; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("MIDI Command", "InterruptedException");
                }
                if(globals.midiRxLength != 0) {
                    if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                        break;
                    }
                }
            }

        }
        // The same onOff test selects the bound that i is checked against. i stays below it only
        // if its loop broke on a matching acknowledgement.
        if(onOff == 0) {
            if(i < 400) {
                return globals.midiRxData[9];
            }
        } else {
            if(i < 50) {
                return globals.midiRxData[9];
            }
        }
        return -1;
    }

    /**
     * Erases bank and waits up to about 3 s. Returns the reply's status (0 for success), or -1 on
     * timeout.
     */
    public int eraseSet(BleMidi bleMidi, byte bank)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_ERASE;   // Erase song
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = bank;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get song data
        for(i = 0; i < 300; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                // Only a SET acknowledgement for the erase command ends the wait of up to 300
                // polls; byte 9 is read after the loop.
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_ERASE && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    break;
                }
            }
        }

        if(i < 300) {
            return globals.midiRxData[9];
        }
        return -1;
    }

    /**
     * Starts an upload of the recording in bank and waits up to 500 polls, about 5 s. Returns a
     * 20-bit value built from five reply nibbles when status byte 9 is 0, returns 0 when the
     * status is non-zero, and returns -1 on timeout.
     */
    public int recUpStartSet(BleMidi bleMidi, byte bank)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;
        int ret = -1;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REC_UP_START;   // Recording update
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = bank;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get data
        for(i = 0; i < 500; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC_UP_START && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    if(globals.midiRxData[9] == 0) {
                        // Reply bytes 10 to 14 each carry four bits, most significant first; bytes
                        // 1, 2, 3, 4, 5 give 0x12345 = 74565. The shifts assume every byte is
                        // below 16, since a larger byte would overlap its neighbour.
                        ret = globals.midiRxData[10] << 16;
                        ret |= globals.midiRxData[11] << 12;
                        ret |= globals.midiRxData[12] << 8;
                        ret |= globals.midiRxData[13] << 4;
                        ret |= globals.midiRxData[14];
                    } else {
                        // A non-zero status maps to 0, the same result as a successful reply whose
                        // five nibbles are all zero, so the return value alone cannot tell those
                        // two apart.
                        ret = 0;
                    }
                    break;
                }
            }
        }

        if(i < 500) {
            return ret;
        }
        return -1;
    }

    /**
     * Requests block number index of the upload and unpacks its 7-bit payload into 35 bytes of
     * data, starting at data[0]. data must therefore hold at least 35 bytes. Returns 0 when a
     * matching reply came within about 0.5 s; otherwise it returns -1 and leaves data untouched.
     */
    public int recUpData2(BleMidi bleMidi, byte index, byte[] data)
    {
        final byte[] txData = new byte[64];
        int pos = 0;
        int i;
        int j, k;
        int outP = 0;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REC_UP_DATA2;   // Recording update data 2
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = index;

        txData[pos++] = MIDI_EOX; // tail

        // send request
        bleMidi.onSend(txData, pos);

        // get data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC_UP_DATA2 && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // convert to 8 bit data
                    for(j = 0; j < 5; j++) {
                        for(k = 0; k < 7; k++) {
                            // Reply bytes 10 to 44 hold 35 low 7-bit values in five groups of
                            // seven, and bytes 45 to 49 hold one high-bit byte per group. Since <<
                            // binds tighter than &, the mask is 1 << k, and shifting the kept bit
                            // left by 7-k moves it from bit k to bit 7. For example, a group-0
                            // high byte of 0x04 with reply byte 12 = 0x1C gives data[2] = 0x9C,
                            // which reverses the packing in recDlData2.
                            data[outP++] = (byte)((globals.midiRxData[j + 38 + 7] & 0x01 << k) << (7-k) | globals.midiRxData[j*7 + k + 10]);
                        }
                    }
                    break;
                }
            }
        }

        // i below 50 means the loop broke after unpacking all 35 bytes; no status byte from the
        // reply is returned.
        if(i < 50) {
            return 0;
        }
        return -1;
    }


    /**
     * Ends the upload and returns status byte 9 from inside the loop on the first matching
     * acknowledgement, or -1 after about 0.5 s.
     */
    public int recUpEnd(BleMidi bleMidi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REC_UP_END;   // Recording update end
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC_UP_END && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    return globals.midiRxData[9];
                }
            }
        }

        return -1;
    }


    /**
     * Starts a download into bank at address and returns reply byte 9, or -1 if no SET
     * acknowledgement arrives within about 0.5 s.
     */
    public int recDlStartSet(BleMidi bleMidi, byte bank, int address)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REC_DL_START;   // Recording download
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = bank;
        // The address goes out as its bits from 16 upward, then four 4-bit nibbles, most
        // significant first. For example, 0x12345 becomes 1, 2, 3, 4, 5, the layout recUpStartSet
        // decodes. Only this first byte is unmasked, and it stays within 7 bits only for addresses
        // below 0x800000.
        txData[pos++] = (byte)(address >> 16);
        txData[pos++] = (byte)((address >> 12) & 0x0F);
        txData[pos++] = (byte)((address >> 8) & 0x0F);
        txData[pos++] = (byte)((address >> 4) & 0x0F);
        txData[pos++] = (byte)(address & 0x0F);
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC_DL_START && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    break;
                }
            }
        }

        if(i < 50) {
            return globals.midiRxData[9];
        }

        return -1;
    }

    /**
     * Sends one 35-byte block, numbered index, taken from data[0] to data[34], so data must hold
     * at least 35 bytes. Returns reply byte 9, or -1 after about 0.5 s.
     */
    public int recDlData2(BleMidi bleMidi, byte index, byte[] data)
    {
        // The frame is 6 header bytes, 3 command bytes, 1 index byte, 35 data bytes, 5 high-bit
        // bytes and EOX, 51 in all, which needs more than the usual 32-byte buffer.
        final byte[] txData = new byte[64];
        int pos = 0;
        int i;
        int j, k;
        // One byte per group of seven collects the top bit of each data byte, since every payload
        // byte is sent with bit 7 clear.
        byte [] highBits = new byte[5];

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REC_DL_DATA2;   // Recording download data 2
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = index;

        // convert to 7 bit data
        for(j = 0; j < 5; j++) {
            // Each group's byte is reset before bits are OR-ed into it, so nothing carries over
            // from the previous group.
            highBits[j] = 0;
            for(k = 0; k < 7; k++) {
                // Each data byte goes out with its top bit cleared; that bit is carried in the
                // group's highBits byte instead.
                txData[pos++] = (byte)(data[j * 7 + k] & 0x7F);
                // The & 0x80 works on the int-promoted value, so it yields 0x80 or 0. Shifting
                // right by 7-k moves byte k's high bit to bit k. Example: data[2] = (byte)0x9C
                // goes out as 0x1C and sets bit 2 of highBits[0].
                highBits[j] |= (byte)((data[j * 7 + k] & 0x80) >> (7-k));
            }
        }

        // 5 byte - MSB
        for(j = 0; j < 5; j++) {
            // The five high-bit bytes follow all 35 low parts, the same order recUpData2 reads
            // back: low parts from index 10 and high bits from index 45.
            txData[pos++] = highBits[j];
        }

        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC_DL_DATA2 && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    return globals.midiRxData[9];
                }
            }
        }

        return -1;
    }

    /**
     * Ends the download and returns status byte 9 from inside the loop on the first matching
     * acknowledgement, or -1 after about 0.5 s.
     */
    public int recDlEnd(BleMidi bleMidi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REC_DL_END;   // Recording download end
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX; // tail

        bleMidi.onSend(txData, pos);

        // get data
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REC_DL_END && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    return globals.midiRxData[9];
                }
            }
        }

        return -1;
    }


    /**
     * Reads the touch setting into globals.touchControl, waiting up to about 0.5 s.
     */
    public boolean touchGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TOUCH;   // Touch Control
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get touch control
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_TOUCH && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Stores the reply byte plus one, so 0 becomes 1. The byte cast means a reply
                    // of 127 would wrap to -128.
                    globals.touchControl = (byte)(globals.midiRxData[9] + 1);
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads the note-repeat setting into globals.noteRepeat, waiting up to about 0.5 s.
     */
    public boolean noteRepeatGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_CONTHITS;   // Note Repeat
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get note repeat
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_CONTHITS && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Stores the reply byte plus five, so a reply of 3 becomes 8.
                    globals.noteRepeat = (byte)(globals.midiRxData[9] + 5);
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads the black-key value into globals.blackKey, waiting up to about 0.5 s.
     */
    public boolean blackKeyGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_BK_KEY_VOL;   // Black key
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get black key
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_BK_KEY_VOL && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Stores the reply byte minus five, so 5 becomes 0 and 2 becomes -3.
                    globals.blackKey = (byte)(globals.midiRxData[9] - 5);
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads 88 per-key values, one request and reply per key, each with its own 0.5 s wait. The
     * first key that times out ends the call with false. If every reply arrives near its limit, a
     * full run can take about 44 s.
     */
    public boolean eachKeyGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;
        byte key;

        globals = Globals.getContext();

        // Get each key

        pos = header(txData);

        txData[pos++] = CMD_ID_EACH_KEY_VOL;   // Each key
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        // This key slot sits just before MIDI_EOX, at pos - 2 once the frame is built, which is
        // where the loop writes each key number into the same buffer.
        txData[pos++] = 0;  // key no
        txData[pos++] = MIDI_EOX;

        // key is a byte; the highest value used, 87, fits well within its range of up to 127.
        for(key = 0; key < 88; key++) {
            txData[pos - 2] = key;
            // Cleared before every send so the reply for the previous key cannot be taken as this
            // key's reply.
            globals.midiRxLength = 0;

            // send request
            midi.onSend(txData, pos);

            // get data
            for(i = 0; i < 50; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("MIDI Command", "InterruptedException");
                }
                if(globals.midiRxLength != 0) {
                    if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_EACH_KEY_VOL && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                        // Reads reply byte 10 rather than 9 and subtracts five, so a reply value
                        // of 5 is stored as 0.
                        globals.eachKey[key] = (byte)(globals.midiRxData[10] - 5);
                        break;
                    }
                }
            }

            // A timeout returns at once. eachKey entries for earlier keys already hold new values,
            // while the timed-out key and later keys keep their old ones.
            if(i >= 50) {
                return false;
            }
        }

        return true;
    }


    /**
     * Reads one raw byte into globals.tuning, waiting up to about 0.5 s.
     */
    public boolean tuningGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TUNING;   // Tuning
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get tuning
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_TUNING && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.tuning = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads one raw byte into globals.autoSensor, waiting up to about 0.5 s.
     */
    public boolean autoSensorGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REALTIME_ADJ;  // Auto Sensor On/Off
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get auto sensor
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_REALTIME_ADJ && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.autoSensor = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads three pedals, numbered 0 to 2, with the same per-item request and wait as eachKeyGet.
     */
    public boolean pedalGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;
        byte ped;

        globals = Globals.getContext();

        // Get pedals

        pos = header(txData);

        txData[pos++] = CMD_ID_PEDAL;   // Pedal
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = 0;  // pedal no
        txData[pos++] = MIDI_EOX;

        for(ped = 0; ped < 3; ped++) {
            // The pedal number goes into the payload slot just before MIDI_EOX; the rest of the
            // frame is reused unchanged.
            txData[pos - 2] = ped;
            globals.midiRxLength = 0;

            // send request
            midi.onSend(txData, pos);

            // get pedal
            for(i = 0; i < 50; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("MIDI Command", "InterruptedException");
                }
                if(globals.midiRxLength != 0) {
                    if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PEDAL && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                        // Each reply gives a status in byte 9 and a value in byte 10, stored at
                        // the pedal's index in pedalStatus and pedal.
                        globals.pedalStatus[ped] = globals.midiRxData[9];
                        globals.pedal[ped] = globals.midiRxData[10];
                        break;
                    }
                }
            }

            // A timeout returns false at once, leaving earlier pedals updated and later ones
            // unchanged.
            if(i >= 50) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads one raw byte into globals.dumper, waiting up to about 0.5 s.
     */
    public boolean dumperGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_DUMPER;   // Dumper pedal
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get dumper
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_DUMPER && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.dumper = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads the lower key depth into globals.keyDepthLower, waiting up to about 0.5 s.
     */
    public boolean keyDepthLowerGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_KEY_DEPTH;   // Key Depth lower
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get key depth lower
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_KEY_DEPTH && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Stores the reply byte minus two, so 3 becomes 1.
                    globals.keyDepthLower = (byte)(globals.midiRxData[9] - 2);
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads the upper key depth into globals.keyDepthUpper, waiting up to about 0.5 s.
     */
    public boolean keyDepthUpperGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_KEY_DEPTH_UPPER;   // Key Depth Upper
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get key depth upper
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_KEY_DEPTH_UPPER && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Stores the reply byte minus one, which is a different offset from the lower
                    // depth; a reply of 3 becomes 2.
                    globals.keyDepthUpper = (byte)(globals.midiRxData[9] - 1);
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads one raw byte into globals.continuousNoteOn, waiting up to about 0.5 s.
     */
    public boolean continuousNoteOnGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_NOTE_PAIR;   // Continuous Note ON
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get continuous note on
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_NOTE_PAIR && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.continuousNoteOn = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads one raw byte into globals.midiInPort, waiting up to about 0.5 s.
     */
    public boolean midiInPortGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_MIDI_IN_PORT;   // MIDI In Port
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get MIDI in port
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_MIDI_IN_PORT && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.midiInPort = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads the panel LED setting into globals.led, waiting up to about 0.5 s.
     */
    public boolean panelLedGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PANEL_LED;   // Panel led
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get panel LED
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PANEL_LED && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Stores the reply byte plus one, so 0 becomes 1.
                    globals.led = (byte)(globals.midiRxData[9] + 1);
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads one raw byte into globals.pianoType, waiting up to about 0.5 s.
     */
    public boolean pianoTypeGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PIANO_TYPE;   // Piano Type
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get reply
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PIANO_TYPE && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.pianoType = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads the mode of tuning curve 0 into globals.tuningCurveMode, waiting up to about 0.5 s.
     */
    public boolean tuningCurveModeGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TUNE_MODE;   // Tuning Curve Mode
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        // The 0 here is the curve selector, the same value tuningCurveGet, tuningCurveSet and
        // tuningCurveModeSet send.
        txData[pos++] = 0;  // current tuning curve
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get tuning curve mode
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_TUNE_MODE && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.tuningCurveMode = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads all 88 key values of curve 0 into a local array and copies them into
     * globals.tuningCurve only after every key has answered. Unlike eachKeyGet, a timeout
     * therefore returns false with globals.tuningCurve unchanged.
     */
    public boolean tuningCurveGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        byte[] curve = new byte[88];
        int pos = 0;
        int i, j;
        byte key;

        globals = Globals.getContext();

        // Get tuning curve
        pos = header(txData);

        txData[pos++] = CMD_ID_TUNE_CURVE;   // Tuning Curve
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = 0;  // current tuning curve
        txData[pos++] = 0;  // key no
        txData[pos++] = MIDI_EOX;

        for(key = 0; key < 88; key++) {
            // pos - 2 is the key slot here because the curve selector 0 sits before it and
            // MIDI_EOX after it.
            txData[pos - 2] = key;
            globals.midiRxLength = 0;

            // send request
            midi.onSend(txData, pos);

            // get data
            for(i = 0; i < 50; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e("MIDI Command", "InterruptedException");
                }
                if(globals.midiRxLength != 0) {
                    if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_TUNE_CURVE && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                        // Undoes tuningCurveSet's split: bytes 11 and 12 are the high and low
                        // nibbles. For example, 5 and 10 give 0x5A = 90, and 15 and 13 give 0xFD,
                        // which the cast turns into -3.
                        curve[key] = (byte)((globals.midiRxData[11] << 4) | globals.midiRxData[12]);
                        break;
                    }
                }
            }

            if(i >= 50) {
                return false;
            }
        }

        // This copy runs only after all 88 keys succeeded, which keeps globals.tuningCurve from
        // holding a mix of old and new values.
        for(j = 0; j < 88; j++) {
            globals.tuningCurve[j] = curve[j];
        }

        return true;
    }



    /**
     * Requests a write of all settings with CMD_MODE_SAVE and returns without waiting for a reply.
     */
    public void allSave(BleMidi midi)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_ALL;   // All settings
        txData[pos++] = CMD_MODE_SAVE;
        // No receive-buffer clearing or acknowledgement check is done here, unlike soundPresetSave
        // and tuningCurveSave.
        txData[pos++] = CMD_TYPE_REQ;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends the touch value as given, with no conversion. touchGet stores the reply byte plus one,
     * so converting between the two forms is up to the caller.
     */
    public void touchSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TOUCH;   // Touch Control
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends the note-repeat byte unchanged; noteRepeatGet adds five to what it reads back.
     */
    public void noteRepeatSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_CONTHITS;   // Note Repeat
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends the black-key byte unchanged; blackKeyGet subtracts five from what it reads back.
     */
    public void blackKeySet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_BK_KEY_VOL;   // Black Key
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends the key number and then its value; eachKeyGet sends only the key number in a GET and
     * reads the value from reply byte 10.
     */
    public void eachKeySet(BleMidi midi, byte num, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_EACH_KEY_VOL;   // Each Key
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = num;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends one raw tuning byte and returns without waiting for or checking an acknowledgement.
     */
    public void tuningSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TUNING;   // Tuning
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends one raw byte under the command ID that autoSensorGet reads; no acknowledgement is
     * awaited.
     */
    public void autoSensorSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_REALTIME_ADJ;  // Auto sensor
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * In this frame the pedal number comes before the value.
     */
    public void pedalSet(BleMidi midi, byte no, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PEDAL;    // Pedal
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = no;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends one raw dumper byte and returns without waiting for or checking an acknowledgement.
     */
    public void dumperSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_DUMPER;   // Dumper
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends the upper key depth unchanged; keyDepthUpperGet subtracts one from what it reads back.
     */
    public void keyDepthUpSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_KEY_DEPTH_UPPER;   // Key Depth
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }
    /**
     * Sends the lower key depth unchanged; keyDepthLowerGet subtracts two from what it reads back.
     */
    public void keyDepthLoSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_KEY_DEPTH;   // Key Depth
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends one raw byte under the command ID that continuousNoteOnGet reads; no acknowledgement
     * is awaited.
     */
    public void notePairSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);
        txData[pos++] = CMD_ID_NOTE_PAIR;   // Note pair
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends one raw MIDI input port byte and returns without waiting for or checking an
     * acknowledgement.
     */
    public void midiInPortSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);
        txData[pos++] = CMD_ID_MIDI_IN_PORT;   // MIDI Port
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }


    /**
     * Sends the LED value unchanged; panelLedGet adds one to what it reads back.
     */
    public void panelLedSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PANEL_LED;    // LED
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;  // LED status
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends one raw piano type byte and returns without waiting for or checking an
     * acknowledgement.
     */
    public void pianoTypeSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PIANO_TYPE;    // Piano Type
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;  // Piano Type
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }


    /**
     * Sends curve selector 0, the key, the curve value split into two nibbles, and position,
     * without waiting. tuningCurveGet reassembles the same two nibbles.
     */
    public void tuningCurveSet(BleMidi midi, byte key, byte curve, byte position)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TUNE_CURVE;    // Tuning Curve
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = 0;     // current
        txData[pos++] = key;
        // The & 0xF after the shift drops sign-extended bits. So 0x5A goes out as 5 and 10, and -3
        // (0xFD) as 15 and 13 instead of a negative byte.
        txData[pos++] = (byte)((curve >> 4) & 0xF);
        txData[pos++] = (byte)(curve & 0xF);
        txData[pos++] = position;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sets the mode of curve 0 and returns true as soon as a SET acknowledgement for this command
     * arrives within about 1 s; otherwise it returns false.
     */
    public boolean tuningCurveModeSet(BleMidi midi, byte mode)
    {
        final byte [] txData = new byte [32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TUNE_MODE;   // Tuning Curve Mode
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = 0;  // current tuning curve
        txData[pos++] = mode;

        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        for(i = 0; i < 100; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_TUNE_MODE && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves the current tuning curve. Waits up to about 1 s for a reply echoing CMD_MODE_SAVE.
     */
    public boolean tuningCurveSave(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_TUNE_CURVE;   // Tuning Curve
        txData[pos++] = CMD_MODE_SAVE;
        txData[pos++] = CMD_TYPE_REQ;
        // The 0 selects the same curve that tuningCurveGet and tuningCurveSet address.
        txData[pos++] = 0;  // current tuning curve
        txData[pos++] = MIDI_EOX;

        // send request
        midi.onSend(txData, pos);

        // get data
        for(i = 0; i < 100; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_TUNE_CURVE && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SAVE && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requests a factory reset and returns true on a matching SET acknowledgement. Otherwise it
     * returns false after the longest wait in this class.
     */
    public boolean factoryResetSet(BleMidi midi)
    {
        final byte [] txData = new byte [32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_FACT_RST;   // Factory Reset
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // 1000 passes of 10 ms allow about 10 s for the acknowledgement.
        for(i = 0; i < 1000; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_FACT_RST && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_SET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads four version bytes with a shorter 30-poll wait of about 0.3 s.
     */
    public boolean verGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_VERSION; // Ver
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get version
        for(i = 0; i < 30; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_VERSION && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Reply bytes 9 to 12 fill boxVersion[0] to boxVersion[3] in order, and only
                    // on a matching reply.
                    globals.boxVersion[0] = globals.midiRxData[9];
                    globals.boxVersion[1] = globals.midiRxData[10];
                    globals.boxVersion[2] = globals.midiRxData[11];
                    globals.boxVersion[3] = globals.midiRxData[12];
                    break;
                }
            }
        }

        if(i < 30) {
            return true;
        }
        return false;
    }

    /**
     * Reads the box type and sound-data bytes, from reply bytes 9 and 10, waiting about 0.3 s.
     */
    public boolean hardInfoGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_HARD_INFO; // Hard Info
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get hardware info
        for(i = 0; i < 30; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_HARD_INFO && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.boxType = globals.midiRxData[9];
                    globals.boxSoundData = globals.midiRxData[10];
                    break;
                }
            }
        }

        if(i < 30) {
            return true;
        }
        return false;
    }

    /**
     * Reads one raw byte into globals.playerSystem, waiting up to about 0.5 s.
     */
    public boolean playerSystemGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAYER; // Player System
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get player system
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PLAYER && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.playerSystem = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Reads reply byte 9 into globals.playerDelay, waiting up to about 0.5 s.
     */
    public boolean playerTimingGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAYER_TIMING; // Player Timing
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get player timing
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PLAYER_TIMING && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.playerDelay = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }
    /**
     * Sends the same request as playerTimingGet, but returns reply byte 9 instead of storing it.
     * Returns -1 after about 0.5 s, and globals.playerDelay is left as it was.
     */
    public int playerTimingPollGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAYER_TIMING; // Player Timing
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get player timing
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PLAYER_TIMING && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    // Returning from inside the loop ends the wait on the first matching reply
                    // without a separate success test.
                    return globals.midiRxData[9];
                }
            }
        }

        return -1;
    }


    /**
     * Reads one raw byte into globals.playerMinVol, waiting up to about 0.5 s.
     */
    public boolean playerMinVolGet(BleMidi midi)
    {
        final byte[] txData = new byte[32];
        int pos = 0;
        int i;

        globals = Globals.getContext();
        globals.midiRxLength = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAYER_MIN_VOL; // Player min volume
        txData[pos++] = CMD_MODE_GET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);

        // get player min volume
        for(i = 0; i < 50; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("MIDI Command", "InterruptedException");
            }
            if(globals.midiRxLength != 0) {
                if(globals.midiRxData[CMD_ID_OFFSET] == CMD_ID_PLAYER_MIN_VOL && globals.midiRxData[CMD_MODE_OFFSET] == CMD_MODE_GET && globals.midiRxData[CMD_TYPE_OFFSET] == CMD_TYPE_ACK) {
                    globals.playerMinVol = globals.midiRxData[9];
                    break;
                }
            }
        }

        if(i < 50) {
            return true;
        }
        return false;
    }

    /**
     * Sends one raw player system byte and returns without waiting for or checking an
     * acknowledgement.
     */
    public void playerSystemSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAYER;    // Player System
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;  // Player system value
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends one raw player timing byte, the value playerTimingGet stores as playerDelay; no
     * acknowledgement is awaited.
     */
    public void playerTimingSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAYER_TIMING;    // Player Timing
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;  // Player delay value
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }

    /**
     * Sends one raw minimum volume byte and returns without waiting for or checking an
     * acknowledgement.
     */
    public void playerMinVolSet(BleMidi midi, byte data)
    {
        final byte [] txData = new byte [32];
        int pos = 0;

        pos = header(txData);

        txData[pos++] = CMD_ID_PLAYER_MIN_VOL;    // Player min volume
        txData[pos++] = CMD_MODE_SET;
        txData[pos++] = CMD_TYPE_REQ;
        txData[pos++] = data;  // Player min volume value
        txData[pos++] = MIDI_EOX;

        midi.onSend(txData, pos);
    }


}
