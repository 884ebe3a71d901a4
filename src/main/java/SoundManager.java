import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Static requests only record state. flushPending applies them on the instance in order: stop,
 * volume, vibration, then sound.
 */
public abstract class SoundManager {

    private static int levels = -1;
    protected static final String[] mimeTypes = { "audio/midi", "audio/basic", "audio/mpeg", "audio/x-wav", "audio/amr", "audio/tone", "audio/iMelody", "audio/mmf" };
    protected static final String[] fileExtensions = { ".mid", ".au", ".mp3", ".wav", ".amr", ".ott", ".imy", ".mmf" };
    protected int lastSound = -1;
    protected final int[] soundFlags;
    protected final MIDlet midlet;
    private static SoundManager instance = null;
    private static int pendingVibration = -1;
    private static int pendingSound = -1;
    private static boolean stopRequested = false;
    private static boolean progressChanged = true;
    private static boolean pendingLoop = false;
    private static int level = 0;
    private static int currentSound = -1;
    private static boolean vibrationEnabled = true;
    /**
     * Mode 2 allows sound and vibration, 0 only sound, and 1 only vibration.
     */
    private static int mode = 2;

    protected SoundManager(MIDlet midlet, int forbidden, int streamed, boolean discreteSettings) {
        // Level 0 means off; starting at half gives level 2 of 4 or 1 of 2.
        levels = discreteSettings ? 4 : 2;
        setLevel(levels / 2);
        this.midlet = midlet;
        // Indices below forbidden get flag 0, and the next streamed indices get flag 1.
        this.soundFlags = new int[forbidden + streamed];

        // Flag 0 for the first group of sounds (indices 0..forbidden-1)
        for (int i = 0; i < forbidden; i++) {
            this.soundFlags[i] = 0;
        }

        // Flag 1 for the second group (indices forbidden..forbidden+streamed-1)
        for (int i = forbidden; i < (forbidden + streamed); i++) {
            this.soundFlags[i] = 1;
        }
    }

    public static final void initialize(MIDlet midlet, int blockedCount, int streamedCount) {
        // playSound and vibrate2 use the instance unchecked, so call this first.
        instance = new SoundPlayer(midlet, blockedCount, streamedCount);
    }

    public static final void setMode(int mode) {
        SoundManager.mode = mode;
    }

    public static final void playSound(int index) {
        instance.startSound(index);
    }

    public static final void requestVibration(int ms) {
        if (level > 0) {
            if ((mode == 2) || (mode == 1)) {
                pendingVibration = ms;
            }
        }
    }

    public static final void queueSound(int index, boolean repeat) {
        if (index != currentSound) {
            if (level > 0) {
                if ((mode == 2) || (mode == 0)) {
                    pendingSound = index;
                    pendingLoop = repeat;
                }
            }

            // Recorded even when muted or blocked by mode, so raising the level from off can
            // resume it.
            currentSound = index;
        }
    }

    public static final int getCurrentSound() {
        return currentSound;
    }

    /**
     * Clearing currentSound lets the same index be queued again afterwards.
     */
    public static final void stop2() {
        stopRequested = true;
        currentSound = -1;
    }

    public static final int getLevels() {
        return levels;
    }

    public static final void setLevel(int lv) {
        level = lv;
        progressChanged = true;
    }

    public static final int getLevel() {
        return level;
    }

    public static final void nextLevel() {
        level++;

        // Cycle from max back to 0 (sound off)
        if (level == levels) {
            level = 0;
            stopRequested = true;
        } // Resume sound when leaving off state
        else if (level == 1) {
            if ((mode == 2) || (mode == 0)) {
                // A currentSound of -1 leaves nothing pending. The loop setting from the last
                // queueSound is reused.
                pendingSound = currentSound;
            }
        }

        progressChanged = true;
    }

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

        progressChanged = true;
    }

    public static final void vibrate2(int ms) {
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

    public static final void flushPending() {
        if (instance != null) {
            if (stopRequested) {
                instance.stopSound();
                stopRequested = false;
            }

            if (progressChanged) {
                // The instance exists only after levels is 2 or 4, so the divisor is 1 or 3. Level
                // 1 of 4 gives 33.
                int volume = level * 100 / (levels - 1);
                instance.updateProgress(volume);
                progressChanged = false;
            }

            if (pendingVibration != -1) {
                instance.playRepeated(pendingVibration, 1);
                pendingVibration = -1;
            }

            if (pendingSound != -1) {
                // A repeat count of -1 means loop.
                instance.playRepeated(pendingSound, pendingLoop ? -1 : 1);
                pendingSound = -1;
            }
        }
    }

    public abstract void startSound(int index);

    protected abstract void updateProgress(int volume);

    protected abstract void playRepeated(int index, int repeats);

    protected abstract void stopSound();

    protected final void vibrateDevice(int ms) {
        // Vibration failures are ignored.
        try {
            Display.getDisplay(this.midlet).vibrate(ms);
        } catch (Exception error) {
        }
    }

    protected final int getSoundStatus(int index) {
        // 0 for flag 0, 3 for any other flag
        return soundFlags[index] == 0 ? 0 : 3;
    }
}
