package cn.albetec.music.mobile.utils;

/**
 * Up to the given seconds of 16-bit mono PCM at 8000 Hz, filled from samples at sampleRate. Each
 * kept sample is the mean of the input samples that fall into its 1/8000 s; input past the end is
 * dropped.
 */
public class PcmBuffer {
  private static final int RATE = 8000;

  public final short[] samples;
  public final int sampleRate;
  public int count;
  private long received;
  private double sum;
  private int summed;

  public PcmBuffer(int sampleRate, int seconds) {
    this.sampleRate = sampleRate;
    samples = new short[RATE * seconds];
  }

  /** Takes one input sample in [-1, 1]. */
  public void add(double sample) {
    if (count == samples.length) {
      return;
    }
    sum += sample;
    summed++;
    // A slot's own last input closes it, so a stream that ends early keeps its final slot.
    if (++received * RATE / sampleRate > count) {
      double mean = sum / summed * 32768;
      samples[count++] = (short) Math.max(-32768, Math.min(32767, Math.round(mean)));
      sum = 0;
      summed = 0;
    }
  }
}
