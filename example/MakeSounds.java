// Makes the example's audio: two melodies as references of the recognition service (8 kHz mono),
// the start of the first as the microphone's input (44100 Hz mono), and the second as a file to
// pick (48 kHz stereo). Run: java example/MakeSounds.java DIR
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

public class MakeSounds {
  private static final double[] NOTES = {262, 330, 392, 523, 659, 784, 1047, 1319, 1568, 2093};

  public static void main(String[] args) throws Exception {
    File dir = new File(args[0]);
    new File(dir, "references").mkdirs();
    write(new File(dir, "references/Morning Tune.wav"), 1, 8000, 1, 20);
    write(new File(dir, "references/Evening Song.wav"), 2, 8000, 1, 20);
    write(new File(dir, "mic.wav"), 1, 44100, 1, 12);
    write(new File(dir, "song.wav"), 2, 48000, 2, 15);
  }

  /** A melody of quarter-second notes that the seed picks, as a 16-bit PCM WAV file. */
  private static void write(File file, long seed, int rate, int channels, int seconds) throws Exception {
    Random random = new Random(seed);
    double[] melody = new double[seconds * 4];
    for (int i = 0; i < melody.length; i++) {
      melody[i] = NOTES[random.nextInt(NOTES.length)];
    }
    int frames = rate * seconds;
    ByteBuffer wav = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
        .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(frames * channels * 2);
    double phase = 0;
    for (int n = 0; n < frames; n++) {
      phase += 2 * Math.PI * melody[n * 4 / rate] / rate;
      for (int channel = 0; channel < channels; channel++) {
        wav.putShort((short) (Math.sin(phase) * 12000 + random.nextGaussian() * 300));
      }
    }
    Files.write(file.toPath(), wav.array());
  }
}
