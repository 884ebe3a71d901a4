/*
 * Audio requests come in through static methods and are stored in static fields. A single
 * instance, built by initialize as a SoundPlayer, does the actual work through the four abstract
 * methods when flushPending runs. Volume is a level from 0, meaning off, up to levels - 1, and
 * stepping it marks the volume as changed and may queue a stop or a restart of the current sound.
 * The mode decides which requests get queued at all.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Static requests only record state. flushPending applies them on the instance in order: stop,
 * volume, effect, then sound.
 */
public abstract class SoundManager {

    /**
     * Stays -1 until a constructor sets it to 4 or 2; flushPending divides by levels - 1.
     */
    private static int levels = -1;
    /**
     * The two arrays line up by position: 0 is audio/midi with .mid and 3 is audio/x-wav with
     * .wav, the two values getFormatIndex returns.
     */
    protected static final String[] mimeTypes = { "audio/midi", "audio/basic", "audio/mpeg", "audio/x-wav", "audio/amr", "audio/tone", "audio/iMelody", "audio/mmf" };
    protected static final String[] fileExtensions = { ".mid", ".au", ".mp3", ".wav", ".amr", ".ott", ".imy", ".mmf" };
    protected int lastSound = -1;
    protected final int[] soundFlags;
    protected final MIDlet midlet;
    private static SoundManager instance = null;
    private static int pendingEffect = -1;
    private static int pendingSound = -1;
    private static boolean stopRequested = false;
    /**
     * Starts true so the first flushPending applies the volume of the starting level.
     */
    private static boolean volumeChanged = true;
    private static boolean pendingLoop = false;
    private static int level = 0;
    /**
     * Recorded even when the sound is muted or filtered out by mode, so a level change out of the
     * off state can queue it again.
     */
    private static int currentSound = -1;
    private static boolean vibrationEnabled = true;
    /**
     * Mode 2 allows music and effects, 0 only music, and 1 only effects.
     */
    private static int mode = 2;

    protected SoundManager(MIDlet midlet, int midiCount, int waveCount, boolean discreteSettings) {
        // With discrete settings the levels are 0..3 and start at 2; otherwise they are 0..1 and
        // start at 1.
        levels = discreteSettings ? 4 : 2;
        setLevel(levels / 2);
        this.midlet = midlet;
        // Indices below midiCount get flag 0, and the next waveCount indices get flag 1.
        this.soundFlags = new int[midiCount + waveCount];

        // Flag 0 for the first group of sounds (indices 0..midiCount-1)
        for (int i = 0; i < midiCount; i++) {
            this.soundFlags[i] = 0;
        }

        // Flag 1 for the second group (indices midiCount..midiCount+waveCount-1)
        for (int i = midiCount; i < (midiCount + waveCount); i++) {
            this.soundFlags[i] = 1;
        }
    }

    public static final void initialize(MIDlet midlet, int midiCount, int waveCount) {
        // loadSound and vibrate use the instance unchecked, so call this first.
        instance = new SoundPlayer(midlet, midiCount, waveCount);
    }

    public static final void setMode(int mode) {
        SoundManager.mode = mode;
    }

    public static final void loadSound(int index) {
        instance.prefetchSound(index);
    }

    public static final void queueEffect(int index) {
        if (level > 0) {
            if ((mode == 2) || (mode == 1)) {
                pendingEffect = index;
            }
        }
    }

    public static final void queueSound(int index, boolean repeat) {
        // Asking for the sound that is already current does nothing, so repeated calls do not
        // restart it.
        if (index != currentSound) {
            if (level > 0) {
                if ((mode == 2) || (mode == 0)) {
                    pendingSound = index;
                    pendingLoop = repeat;
                }
            }

            currentSound = index;
        }
    }

    public static final int getCurrentSound() {
        return currentSound;
    }

    public static final void requestStop() {
        stopRequested = true;
        // Clearing currentSound lets the next queueSound of the same index play again.
        currentSound = -1;
    }

    public static final int getLevels() {
        return levels;
    }

    public static final void setLevel(int lv) {
        level = lv;
        volumeChanged = true;
    }

    public static final int getLevel() {
        return level;
    }

    /**
     * With 4 levels the steps run 1, 2, 3, then back to 0 with a stop. Going from 0 to 1 queues
     * currentSound again and reuses the last pendingLoop value; a currentSound of -1 queues
     * nothing, because flushPending skips -1.
     */
    public static final void nextLevel() {
        level++;

        // Cycle from max back to 0 (sound off)
        if (level == levels) {
            level = 0;
            stopRequested = true;
        } // Resume sound when leaving off state
        else if (level == 1) {
            if ((mode == 2) || (mode == 0)) {
                pendingSound = currentSound;
            }
        }

        volumeChanged = true;
    }

    /**
     * From 0 the level wraps to levels - 1 and queues currentSound again; reaching 0 requests a
     * stop.
     */
    public static final void previousLevel() {
        level--;

        // Cycle from 0 (off) to max level
        if (level == -1) {
            level = levels - 1;

            if ((mode == 2) || (mode == 0)) {
                pendingSound = currentSound;
            }
        } // Stop sound when reaching off state
        else if (level == 0) {
            stopRequested = true;
        }

        volumeChanged = true;
    }

    public static final void vibrate(int ms) {
        if (vibrationEnabled) {
            instance.vibrateDevice(ms);
        }
    }

    public static final void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    public static final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Before initialize this does nothing, and the requests stay stored for a later call.
     */
    public static final void flushPending() {
        if (instance != null) {
            if (stopRequested) {
                instance.stopSound();
                stopRequested = false;
            }

            if (volumeChanged) {
                // The level as a percentage of the top level. With 4 levels, level 2 gives 2*100/3
                // = 66 and level 3 gives 100.
                int volume = level * 100 / (levels - 1);
                instance.setVolume(volume);
                volumeChanged = false;
            }

            if (pendingEffect != -1) {
                // Effects play once. Music passes -1 when looping was requested and 1 otherwise.
                instance.playRepeated(pendingEffect, 1);
                pendingEffect = -1;
            }

            if (pendingSound != -1) {
                instance.playRepeated(pendingSound, pendingLoop ? -1 : 1);
                pendingSound = -1;
            }
        }
    }

    public abstract void prefetchSound(int index);

    protected abstract void setVolume(int volume);

    protected abstract void playRepeated(int index, int repeats);

    protected abstract void stopSound();

    /**
     * Exceptions from the vibration call are dropped.
     */
    protected final void vibrateDevice(int ms) {
        try {
            Display.getDisplay(this.midlet).vibrate(ms);
        } catch (Exception error) {
        }
    }

    /**
     * Sounds with flag 0, the first midiCount indices, give 0 and the rest give 3.
     */
    protected final int getFormatIndex(int index) {
        // 0 for flag 0, 3 for any other flag
        return soundFlags[index] == 0 ? 0 : 3;
    }
}
