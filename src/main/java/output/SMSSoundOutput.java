/*
 * Mixes the SN76489 and, when present, the YM2413 into 16-bit PCM, mono or stereo by channel
 * count. setAudioMixer must come first, since it sets both chips and sizes the per-channel arrays
 * and the FM buffer. updateBuffer pre-generates the FM samples the elapsed cycles need, then steps
 * both chips one output sample at a time. It averages each channel, gates it by the mixer and
 * per-side flags, writes the unmuted sum and carries leftover cycles to the next call.
 */
package output;

import components.sound.SMSAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;

import java.util.Arrays;

import platform.SoundOutput;

public class SMSSoundOutput extends SoundOutput {
  private static final String[] CHANNEL_NAMES = new String[]{
      "Square Wave Channel 1",
      "Square Wave Channel 2",
      "Square Wave Channel 3",
      "Noise Channel",
      "FM Chip"
  };

  private static final int[] CHANNEL_MIN_VALUES = new int[CHANNEL_NAMES.length];
  /**
   * PSG channels range 0 to 2048; the FM channel, whose minimum is set below, is signed.
   */
  private static final int[] CHANNEL_MAX_VALUES = new int[]{2048, 2048, 2048, 2048, 3072};

  static {
    CHANNEL_MIN_VALUES[4] = -3072;
  }

  private SN76489 psg;
  private YM2413 fm;
  private SMSAudioMixer audioMixer;

  private int prevCycles;
  private int subSampleCycles;
  private double sampleError;
  private double cyclesPerSample;

  private final int sampleRate;

  /**
   * FM samples generated ahead for one updateBuffer call, each covering 72 cycles.
   */
  private float[] fmSampleBuffer;
  /**
   * All 14 slots are filled with the same fmSampleBuffer before each generateChannels call, so
   * output for every slot goes into that one array.
   */
  private final float[][] fmSamples = new float[14][];
  /**
   * Cycles left before the current FM sample ends.
   */
  private int fmSubCycles;
  private float fmSample;
  /**
   * FM output summed over the cycles of the last advance, served as channel 4's samples.
   */
  private int fmAmplitude;
  private int fmPos;
  private int fmSamplesProduced;

  private final int channels;

  private boolean[] channelMuted;
  private int throttle = 100;

  private int[] sample;

  public SMSSoundOutput(String name, int sampleRate, int bufferSize, int channels) {
    super(name, sampleRate, bufferSize, channels);
    this.sampleRate = sampleRate;
    this.channels = channels;
  }

  private void setPSG(SN76489 psg) {
    this.psg = psg;
    // Sized by getNumberOfChannels, which depends on fm, so setFM sizes them again.
    channelMuted = new boolean[getNumberOfChannels()];
    sample = new int[getNumberOfChannels()];
    buffer = new byte[getBufferSize()];
    // Applies the stored throttle now that the PSG clock is known.
    updateCyclesPerSample(throttle);
  }

  private void setFM(YM2413 fm) {
    this.fm = fm;
    if (fm != null) {
      // One frame's cycles over 72 cycles per FM sample, rounded up, e.g. 59736 cycles gives 830;
      // needs psg, which setAudioMixer sets first.
      fmSampleBuffer = new float[(int) Math.ceil((double)psg.getCyclesPerSecond() / psg.getFramesPerSecond() / 72)];
    }
    channelMuted = new boolean[getNumberOfChannels()];
    sample = new int[getNumberOfChannels()];
  }

  public void setAudioMixer(final SMSAudioMixer audioMixer) {
    this.audioMixer = audioMixer;
    setPSG(audioMixer.getPSG());
     setFM(audioMixer.getFM());
  }

  @Override
  public void setChannelMuted(int channel, boolean muted) {
    if (channel >= 0 && channel < channelMuted.length) {
      channelMuted[channel] = muted;
    }
  }

  @Override
  public String[] getChannelNames() {
    return CHANNEL_NAMES;
  }

  @Override
  public int[] getChannelMinValues() {
    return CHANNEL_MIN_VALUES;
  }

  @Override
  public int[] getChannelMaxValues() {
    return CHANNEL_MAX_VALUES;
  }

  @Override
  protected void updateCyclesPerSample(int throttle) {
    if (psg != null) {
      // Before a PSG exists only the throttle is stored; a result under one cycle per sample
      // leaves both rate and throttle unchanged.
      double cycles = (double) (psg.getCyclesPerSecond() * throttle / 100) / sampleRate;
      if (cycles >= 1.0) {
        cyclesPerSample = cycles;
      } else {
        System.err.println("Updating cycles per sample with throttle " + throttle +
                           " would have lead to " + cycles);
        return;
      }
    }

    this.throttle = throttle;
  }

  public void updateBuffer(int cpuCycles) {
    int samplePeriod = (int) cyclesPerSample;

    int elapsed = cpuCycles - prevCycles;

    int numberOfChannels = getNumberOfChannels();

    if (fm != null) {
      fmPos = 0;
      // One FM sample per 72 cycles, plus one if the remainder reaches the end of the current
      // sample: elapsed 1000 with fmSubCycles 20 gives 13 + 1 = 14, starting at cycles 20, 92,
      // ..., 956. Capped by the buffer; advanceFm generates any extra one by one.
      int fmCount = Math.min(fmSampleBuffer.length, elapsed / 72 + (((elapsed % 72) >= fmSubCycles) ? 1 : 0));
      if (fmCount > 0) {
        Arrays.fill(fmSampleBuffer, 0, fmCount, 0);
        Arrays.fill(fmSamples, fmSampleBuffer);
        fm.generateChannels(fmSamples, fmCount);
      }
      fmSamplesProduced = fmCount;
    }

    while (elapsed >= samplePeriod - subSampleCycles) {
      int leftSum = 0;
      int rightSum = 0;

      //handle extra cycle
      sampleError += cyclesPerSample - samplePeriod;
      if (sampleError >= 1.0) {
        subSampleCycles--;
        sampleError -= 1.0;
      }

      //if the PSG is throttled, we need to divide by the time that actually went between samples
      int step = Math.max(0, samplePeriod - subSampleCycles);
      int divisor = Math.max(samplePeriod, step);

      advance(step);

      elapsed -= step;

      for (int i = 0; i < numberOfChannels; i++) {
        // sample[i] holds output from cycles advanced last call, so the division averages over the
        // whole sample span.
        int average = (sample[i] + getSamples(i)) / divisor;
        int leftValue = isLeftEnabled(i) ? average : 0;
        int rightValue = isRightEnabled(i) ? average : 0;

        sample[i] = 0;

        fireAmplitude(i, false, leftValue);
        // In mono only the left value is reported and written.
        if (channels > 1) {
          fireAmplitude(i, true, rightValue);
        }

        if (!channelMuted[i]) {
          leftSum += leftValue;
          rightSum += rightValue;
        }
      }

      if (soundEnabled) {
        writeSample16bit(leftSum);
        if (channels > 1) {
          writeSample16bit(rightSum);
        }
      }

      subSampleCycles = 0;
    }

    // Cycles short of a full sample are advanced now, their output kept in sample[] for the next
    // call.
    if (elapsed > 0) {
      advance(elapsed);
      for (int i = 0; i < numberOfChannels; i++) {
        sample[i] += getSamples(i);
      }
      subSampleCycles += elapsed;
    }
    prevCycles = cpuCycles;
  }

  protected void advance(int cycles) {
    psg.advanceChannels(cycles);
    if (fm != null) {
      advanceFm(cycles);
    }
  }

  protected int getNumberOfChannels() {
    return fm != null ? 5 : 4;
  }

  protected int getSamples(int channel) {
    if (channel == 4) {
      return fmAmplitude;
    } else {
      return psg.getSamples(channel);
    }
  }

  protected boolean isLeftEnabled(int channel) {
    // The FM channel follows only the mixer's FM flag; PSG channels need the mixer's PSG flag and
    // their own flag for this side.
    if ((channel >= 4 && audioMixer.isFmEnabled()) ||
        (audioMixer.isPsgEnabled() && psg.isChannelEnabled(false, channel))) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isRightEnabled(int channel) {
    if ((channel >= 4 && audioMixer.isFmEnabled()) ||
        (audioMixer.isPsgEnabled() && psg.isChannelEnabled(true, channel))) {
      return true;
    } else {
      return false;
    }
  }

  private void advanceFm(int cycles) {
    // Integrates FM output over the advanced cycles: the current sample's remainder counts up
    // front, each new sample adds 72 cycles, then the part past this advance is removed. With
    // fmSubCycles 20, 100 cycles and samples a, b, c: 20a + 72b + 72c - 64c.
    float sum = fmSample * fmSubCycles;
    fmSubCycles -= cycles;
    while (fmSubCycles <= 0) {
      if (fmPos < fmSamplesProduced) {
        fmSample = fmSampleBuffer[fmPos++];
      } else {
        // Past the pre-generated samples, one more is generated on demand.
        fmSampleBuffer[0] = 0;
        Arrays.fill(fmSamples, fmSampleBuffer);
        fm.generateChannels(fmSamples, 1);
        fmSample = fmSampleBuffer[0];
      }
      sum += fmSample * 72;
      fmSubCycles += 72;
    }
    fmAmplitude = (int)(sum - fmSample * fmSubCycles);
  }

  public void finishFrame() {
    play();
    // The next frame's cycle counts start from zero.
    prevCycles = 0;
  }
}
