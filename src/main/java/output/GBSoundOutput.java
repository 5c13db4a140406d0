/*
 * Converts the GBSoundController's four channel outputs, plus an optional Vin source, into 16-bit
 * stereo PCM. updateBuffer advances the controller by CPU cycles and averages each channel over
 * one output sample. It then ramps each channel through a per-channel DAC charge, scales it by
 * terminal volume, high-pass filters each side and writes the sum of unmuted channels. Cycles that
 * don't fill a whole sample carry over to the next call in subSampleCycles and sample[].
 * finishFrame plays the buffer and zeroes prevCycles, so updateBuffer's argument counts cycles
 * since the frame began, and setController must be called before updateBuffer or channelDisabled.
 */
package output;

import components.sound.GBSoundController;

import java.util.Arrays;

import platform.SoundOutput;

public class GBSoundOutput extends SoundOutput {
    private static final String[] CHANNEL_NAMES = {"Channel 1", "Channel 2", "Wave Channel", "Noise Channel"};
    /**
     * The four names plus a fifth entry for Vin, returned only while the controller has a Vin
     * provider.
     */
    private static final String[] CHANNEL_NAMES_WITH_VIN;

    static
    {
        CHANNEL_NAMES_WITH_VIN = new String[CHANNEL_NAMES.length + 1];
        System.arraycopy(CHANNEL_NAMES, 0, CHANNEL_NAMES_WITH_VIN, 0, CHANNEL_NAMES.length);
        CHANNEL_NAMES_WITH_VIN[CHANNEL_NAMES_WITH_VIN.length - 1] = "Vin";
    }

    /**
     * Bounds handed to listeners as the arrays themselves, not copies; setHighPassCoefficient
     * rescales indices 0-3 in place, while the Vin entry at index 4 stays fixed.
     */
    private final int[] CHANNEL_MIN_VALUES = new int[]{-120, -120, -120, -120, -480};
    private final int[] CHANNEL_MAX_VALUES = new int[]{120, 120, 120, 120, 480};

    private double HIGH_PASS_RATE = 1;
    private int boundsMultiplier = 1;
    /**
     * Left shift applied to each mixed sum before writing, recomputed by setHighPassCoefficient.
     */
    private int valueShift = 5;

    private GBSoundController controller;

    /**
     * Filter state per channel and side: index i*2 is the left side of channel i and i*2+1 the
     * right.
     */
    private final double[] capacitors = new double[8];
    /**
     * Cycle count passed to the previous updateBuffer call in this frame; zeroed by finishFrame.
     */
    private int prevCycles;
    /**
     * Cycles already accumulated toward the next output sample by earlier calls.
     */
    private int subSampleCycles;
    /**
     * Fraction of a cycle lost by truncating cyclesPerSample; once it reaches 1, one sample gets
     * an extra cycle.
     */
    private double sampleError;
    private double cyclesPerSample;
    private double highPassCoefficient;

    private final int sampleRate;

    private final boolean[] channelMuted = new boolean[5];
    private final int[] sample = new int[5];
    /**
     * Charge from 0 to 1 per channel that rises while its DAC is enabled and falls while disabled,
     * so levels fade rather than jump.
     */
    private final double[] dacCharge = new double[4];

    public GBSoundOutput(String name, int sampleRate, int bufferSize) {
        super(name, sampleRate, bufferSize, 2);
        this.sampleRate = sampleRate;
        // CPU cycles per output sample at full speed, e.g. 4194304 / 44100 ≈ 95.1.
        cyclesPerSample = 4194304.0 / sampleRate;
        buffer = new byte[getBufferSize()];
    }

    public void setHighPassCoefficient(double highPassCoefficient) {
        // The filter runs once per output sample, so the per-cycle coefficient is raised to the
        // power cyclesPerSample to get HIGH_PASS_RATE.
        this.highPassCoefficient = highPassCoefficient;
        //undo previous bound scaling
        for (int i = 0; i < 4; i++) {
            // Dividing by the old multiplier restores the base ±120 first, so repeated calls don't
            // compound the scaling.
            CHANNEL_MIN_VALUES[i] /= boundsMultiplier;
            CHANNEL_MAX_VALUES[i] /= boundsMultiplier;
        }

        //apply new high pass filter
        HIGH_PASS_RATE = Math.pow(highPassCoefficient, cyclesPerSample);

        //adjust bounds to new filter
        boundsMultiplier = highPassCoefficient >= 1 ? 1 : 2;

        //apply new bound scaling
        for (int i = 0; i < 4; i++) {
            // A coefficient below 1 gives multiplier 2: a filtered value can reach twice the input
            // range because the capacitor may hold the opposite extreme.
            CHANNEL_MIN_VALUES[i] *= boundsMultiplier;
            CHANNEL_MAX_VALUES[i] *= boundsMultiplier;
        }

        // Finds the largest shift keeping the sum of all maxima under 32767: with multiplier 1 the
        // sum is 4*120+480 = 960, doubled five times to 30720, so shift 5; with multiplier 2 it is
        // 1440, doubled four times to 23040, so shift 4. The Vin maximum counts even without a Vin
        // provider.
        int maxLength = 0;
        for (int value : CHANNEL_MAX_VALUES) {
            maxLength += value;
        }

        int shift = 0;
        while ((maxLength << 1) < 32767) {
            maxLength <<= 1;
            shift++;
        }
        valueShift = shift;

        // Clears charge built up under the old rate.
        Arrays.fill(capacitors, 0);

        fireBoundsChanged();
    }

    public void setController(GBSoundController controller) {
        this.controller = controller;
    }

    @Override
    public void setChannelMuted(int channel, boolean muted) {
        if (channel >= 0 && channel < channelMuted.length) {
            channelMuted[channel] = muted;
        }
    }

    @Override
    public String[] getChannelNames() {
        return controller != null && controller.getVinProvider() != null ? CHANNEL_NAMES_WITH_VIN : CHANNEL_NAMES;
    }

    @Override
    public int[] getChannelMinValues() {
        return CHANNEL_MIN_VALUES;
    }

    @Override
    public int[] getChannelMaxValues() {
        return CHANNEL_MAX_VALUES;
    }

    public void channelDisabled(int channel) {
        controller.channelDisabled(channel);
    }

    @Override
    protected void updateCyclesPerSample(int throttle) {
        // throttle is a percentage, since 41943.04 is 4194304 / 100, so 100 matches the
        // constructor's value. A result under one cycle per sample keeps the old rate, but the
        // filter rate is recomputed either way.
        double cycles = 41943.04 * throttle / sampleRate;
        if (cycles >= 1.0) {
            cyclesPerSample = cycles;
        } else {
            System.err.println("Updating cycles per sample with throttle " + throttle +
                               " would have lead to " + cycles);
        }

        //update high pass rate
        setHighPassCoefficient(highPassCoefficient);
    }

    public void updateBuffer(int prevCycles) {
        // Whole cycles per sample; the fraction is tracked in sampleError.
        int samplePeriod = (int) cyclesPerSample;

        int elapsed = prevCycles - this.prevCycles;

        GBSoundController.VinProvider vinProvider = controller.getVinProvider();
        // Replays the exact step sizes the main loop below will take, including the trailing
        // remainder, so preAdvance sees every chunk before advance is called for it.
        if (vinProvider != null) {
            //simulate the sample steps on local copies so the real state stays untouched
            int subSampleCycles = this.subSampleCycles;
            double sampleError = this.sampleError;
            int remaining = elapsed;
            while (remaining >= samplePeriod - subSampleCycles) {
                sampleError += cyclesPerSample - samplePeriod;
                if (sampleError >= 1.0) {
                    subSampleCycles--;
                    sampleError -= 1.0;
                }
                int step = Math.max(0, samplePeriod - subSampleCycles);
                remaining -= step;
                vinProvider.preAdvance(step);
                subSampleCycles = 0;
            }
            if (remaining > 0) {
                vinProvider.preAdvance(remaining);
            }
        }

        // Each pass completes one output sample, running while enough cycles remain to fill the
        // part not accumulated by the previous call.
        while (elapsed >= samplePeriod - subSampleCycles) {
            int leftSum = 0;
            int rightSum = 0;

            //handle extra cycle
            sampleError += cyclesPerSample - samplePeriod;
            // At 95.1 cycles per sample, samplePeriod is 95 and sampleError grows by 0.1 per
            // sample, so about every tenth step becomes 96 cycles.
            if (sampleError >= 1.0) {
                subSampleCycles--;
                sampleError -= 1.0;
            }

            //if the APU is throttled, we need to divide by the time that actually went between samples
            int step = Math.max(0, samplePeriod - subSampleCycles);
            // divisor is the sample's full length, samplePeriod or step when the extra cycle made
            // it longer; the division treats sample[i] plus the new samples as a sum over that
            // span.
            int divisor = Math.max(samplePeriod, step);

            controller.advanceChannels(step);

            elapsed -= step;

            for (int i = 0; i < 4; i++) {
                if (controller.isDACEnabled(i)) {
                    // Each sample moves the charge by divisor/200, e.g. three 95-cycle samples go
                    // 0.475, 0.95, 1.0.
                    dacCharge[i] = Math.min(1.0, dacCharge[i] + divisor / 200.0);
                } else {
                    dacCharge[i] = Math.max(0.0, dacCharge[i] - divisor / 200.0);
                }

                int average = (sample[i] + controller.getSamples(i)) / divisor;
                //value from 0 to 15 -> value from 15 to -15
                int value = 15 - average * 2;

                // A discharged DAC yields level 0 whatever the channel outputs.
                int level = (int) (dacCharge[i] * value);

                // The carried partial sum is used up here.
                sample[i] = 0;


                boolean leftEnabled = controller.isTerminalEnabled(false, i);
                boolean rightEnabled = controller.isTerminalEnabled(true, i);

                double value2 = leftEnabled ? level * controller.getTerminalVolume(false) : 0.0;
                // One-pole high-pass: output is input minus the capacitor, and the capacitor then
                // moves toward the input by (1 - HIGH_PASS_RATE) of the gap. At rate 1 it never
                // changes, so output equals input minus its value, 0 after a reset.
                double value3 = value2 - capacitors[i << 1];
                capacitors[i << 1] = value2 - value3 * HIGH_PASS_RATE;
                int leftValue = (int) value3;

                value2 = rightEnabled ? level * controller.getTerminalVolume(true) : 0.0;
                value3 = value2 - capacitors[(i << 1) | 0x1];
                capacitors[(i << 1) | 0x1] = value2 - value3 * HIGH_PASS_RATE;
                int rightValue = (int) value3;

                // Amplitudes are reported before muting, so muted channels still reach listeners.
                fireAmplitude(i, false, leftValue);
                fireAmplitude(i, true, rightValue);

                if (!channelMuted[i]) {
                    leftSum += leftValue;
                    rightSum += rightValue;
                }
            }

            // Vin skips the DAC ramp and filter; its reported amplitude ignores the enable flags,
            // which only gate the mix.
            if (vinProvider != null) {
                vinProvider.advance(step);

                int average = (sample[4] + vinProvider.getSamples()) / divisor;

                sample[4] = 0;

                boolean leftEnabled = controller.isVinEnabled(false);
                boolean rightEnabled = controller.isVinEnabled(true);

                fireAmplitude(4, false, (average - 0x3c) * controller.getTerminalVolume(false));
                fireAmplitude(4, true, (average - 0x3c) * controller.getTerminalVolume(true));

                if (!channelMuted[4]) {
                    if (leftEnabled) {
                        leftSum += (average - 0x3c) * controller.getTerminalVolume(false);
                    }
                    if (rightEnabled) {
                        rightSum += (average - 0x3c) * controller.getTerminalVolume(true);
                    }
                }
            }

            if (soundEnabled) {
                writeSample16bit(leftSum << valueShift);
                writeSample16bit(rightSum << valueShift);
            }

            // The carried partial sample was consumed by the first pass, so later passes start
            // from zero.
            subSampleCycles = 0;
        }

        // Cycles short of a full sample are advanced now, with their output kept in sample[] and
        // subSampleCycles for the next call to complete.
        if (elapsed > 0) {
            controller.advanceChannels(elapsed);
            for (int i = 0; i < 4; i++) {
                sample[i] += controller.getSamples(i);
            }
            if (vinProvider != null) {
                vinProvider.advance(elapsed);
                sample[4] += vinProvider.getSamples();
            }
            subSampleCycles += elapsed;
        }
        this.prevCycles = prevCycles;
    }

    public void finishFrame() {
        play();
        // The next frame's updateBuffer arguments count from zero.
        prevCycles = 0;
    }
}
