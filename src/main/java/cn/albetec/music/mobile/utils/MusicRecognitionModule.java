/*
 * Exposes microphone capture, audio-file decoding and remote matching to React Native. Every task
 * runs on one background thread, and the busy flag lets only one task run at a time. Recording and
 * a picked file each yield a map holding base64 little-endian 16-bit PCM, a duration and an RMS
 * level; match sends such PCM to MusicMatcher and resolves with its string result. A shared
 * revision counter is bumped by record, pickFile and cancel. Running work compares the revision it
 * captured through check, so stale work throws and reports recognition_cancelled.
 */
package cn.albetec.music.mobile.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MusicRecognitionModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  /**
   * Request code that onActivityResult uses to recognise the result of the audio picker.
   */
  private static final int PICK_AUDIO = 42618;
  /**
   * Used as the lowest decoder output rate accepted, for the three-second minimum in sample (RATE
   * * 3 = 24000 samples) and as the divisor for duration.
   */
  private static final int RATE = 8000;
  /**
   * Passed to PcmBuffer with each sample rate; the capture and decode loops stop once count
   * reaches samples.length.
   */
  private static final int SECONDS = 10;

  /**
   * A single thread runs tasks in submission order, one at a time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Captured by each task and compared in check; any increment makes older work stale.
   */
  private final AtomicInteger revision = new AtomicInteger();
  /**
   * Set with compareAndSet when a task starts and cleared in its finally block, so a second start
   * is rejected as busy.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Published while a match or capture runs so that cancel, called from another thread, can stop
   * it directly.
   */
  private volatile MusicMatcher matching;
  private volatile AudioRecord recorder;
  /**
   * Holds the promise from pickFile until the activity result arrives, and the revision taken at
   * pick time so a later cancel makes the decode stale.
   */
  private Promise picker;
  private int pickerRevision;

  MusicRecognitionModule(ReactApplicationContext context) {
    super(context);
    context.addLifecycleEventListener(this);
    context.addActivityEventListener(new BaseActivityEventListener() {
      @Override
      public void onActivityResult(Activity activity, int request, int result, Intent data) {
        // Ignores other request codes, and results that arrive after picker was already settled by
        // onHostDestroy.
        if (request != PICK_AUDIO || picker == null) {
          return;
        }

        // Clearing picker before settling ensures this promise is settled at most once.
        Promise promise = picker;
        picker = null;
        int current = pickerRevision;
        // Backing out of the picker resolves null instead of rejecting.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
          promise.resolve(null);
          return;
        }
        // A record or match may have claimed busy while the picker was open.
        if (!busy.compareAndSet(false, true)) {
          promise.reject("recognition_busy", "Recognition is busy");
          return;
        }

        Uri uri = data.getData();
        worker.execute(() -> {
          WritableMap output = null;
          String code = null;
          try {
            output = decode(uri, current);
          } catch (Exception error) {
            // If the revision moved on during decoding, the failure is reported as a cancellation,
            // not a file error.
            code = current == revision.get() ? "recognition_file_error" : "recognition_cancelled";
          } finally {
            busy.set(false);
          }
          // Settled after busy is cleared, as in record, so the caller can start the next task.
          if (code != null) {
            promise.reject(code, "Unable to decode this audio");
          } else {
            promise.resolve(output);
          }
        });
      }
    });
  }
  @NonNull
  @Override
  public String getName() {
    return "MusicRecognitionModule";
  }

  @ReactMethod
  public void record(Promise promise) {
    // Only checks the permission; it never requests it.
    if (getReactApplicationContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("recognition_permission", "Microphone permission is required");
      return;
    }
    if (!busy.compareAndSet(false, true)) {
      promise.reject("recognition_busy", "Recognition is busy");
      return;
    }

    // Each recording takes a fresh revision; a later cancel, pick or record bumps it and the
    // loop's check then throws.
    int current = revision.incrementAndGet();
    worker.execute(() -> {
      AudioRecord record = null;
      WritableMap output = null;
      String code = null;
      try {
        check(current);
        record = openMicrophone(current);
        PcmBuffer buffer = new PcmBuffer(record.getSampleRate(), SECONDS);
        short[] block = new short[2048];
        // Allows 16 seconds for SECONDS (10) of audio, so a slow or stalled microphone fails
        // instead of looping forever.
        long deadline = SystemClock.elapsedRealtime() + 16000;
        while (buffer.count < buffer.samples.length) {
          check(current);
          if (SystemClock.elapsedRealtime() > deadline) {
            throw new Exception("Recording timed out");
          }
          // The non-blocking read lets each pass recheck cancellation and the deadline; zero means
          // no data yet, so it sleeps 15 ms and retries.
          int read = record.read(block, 0, block.length, AudioRecord.READ_NON_BLOCKING);
          if (read < 0) {
            throw new Exception("Microphone read failed");
          }
          if (read == 0) {
            Thread.sleep(15);
            continue;
          }
          for (int i = 0; i < read; i++) {
            // Scales a short to roughly [-1, 1), e.g. -32768 becomes -1.0 and 16384 becomes 0.5.
            buffer.add(block[i] / 32768.0);
          }
        }
        output = sample(buffer.samples, buffer.count, current);
      } catch (Exception error) {
        code = current == revision.get() ? "recognition_record_error" : "recognition_cancelled";
      } finally {
        // recorder is cleared before release so cancel cannot stop a released recorder.
        recorder = null;
        if (record != null) {
          try {
            record.stop();
          } catch (Exception ignored) {
          }
          record.release();
        }
        busy.set(false);
      }
      // Even a finished capture is reported as cancelled if the revision changed after sample
      // returned.
      if (current != revision.get()) {
        code = "recognition_cancelled";
      }
      if (code != null) {
        promise.reject(code, "Unable to record audio");
      } else {
        promise.resolve(output);
      }
    });
  }

  @ReactMethod
  public void match(String encoded, Promise promise) {
    // Oversized input is rejected with the same busy code; the short-circuit skips compareAndSet,
    // so busy is left untouched.
    if (encoded.length() > 213336 || !busy.compareAndSet(false, true)) {
      promise.reject("recognition_busy", "Recognition is busy");
      return;
    }
    // match reuses the current revision rather than bumping it, so a cancel, record or pick during
    // the call makes it stale.
    int current = revision.get();
    worker.execute(() -> {
      MusicMatcher service = new MusicMatcher();
      // Published so cancel can call service.cancel while recognize runs.
      matching = service;
      String result = null;
      String code = null;
      try {
        check(current);
        byte[] pcm = Base64.decode(encoded, Base64.NO_WRAP);
        result = service.recognize(pcm);
        // The second check discards a result that came back after a cancel.
        check(current);
      } catch (Exception error) {
        // Precedence: a stale revision wins, then a socket timeout, and anything else is a service
        // error.
        code = current != revision.get() ? "recognition_cancelled" : error instanceof SocketTimeoutException ? "recognition_timeout" : "recognition_service_error";
      } finally {
        matching = null;
        busy.set(false);
      }
      // Settled after busy is cleared, as in record, so the caller can start the next task.
      if (code != null) {
        promise.reject(code, "Unable to match audio");
      } else {
        promise.resolve(result);
      }
    });
  }

  @ReactMethod
  public void pickFile(Promise promise) {
    Activity activity = getCurrentActivity();
    // Refuses when there is no activity, a pick is already pending or a task holds busy.
    if (activity == null || picker != null || busy.get()) {
      promise.reject("recognition_busy", "Recognition is busy");
      return;
    }
    picker = promise;
    // The revision is bumped at pick time and stored; the decode compares against it.
    pickerRevision = revision.incrementAndGet();
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
    try {
      activity.startActivityForResult(intent, PICK_AUDIO);
    } catch (Exception error) {
      // Clearing picker lets a later pickFile start again.
      picker = null;
      promise.reject("recognition_file_error", "Unable to open audio picker");
    }
  }

  @ReactMethod
  public void cancel() {
    // Bumping the revision makes every running check throw; the matcher and microphone are also
    // told to stop directly.
    revision.incrementAndGet();
    MusicMatcher match = matching;
    if (match != null) {
      match.cancel();
    }
    AudioRecord record = recorder;
    if (record != null) {
      try {
        record.stop();
      } catch (Exception ignored) {
      }
    }
  }

  // Work started under an older revision stops once a newer start or a cancel bumps it.
  private void check(int current) throws Exception {
    if (current != revision.get()) {
      throw new Exception("cancelled");
    }
  }

  @Override
  public void invalidate() {
    // Cancels work and resolves any pending picker first, then shutdownNow interrupts the worker
    // thread.
    onHostDestroy();
    worker.shutdownNow();
    getReactApplicationContext().removeLifecycleEventListener(this);
    super.invalidate();
  }

  @Override
  public void onHostResume() {
  }

  @Override
  public void onHostPause() {
    // Opening the picker pauses the host, and cancelling then would bump the revision and make the
    // picked file's decode report cancelled.
    if (picker == null) {
      cancel();
    }
  }

  @Override
  public void onHostDestroy() {
    // A pending picker is resolved with null so the JavaScript promise does not stay open.
    cancel();
    if (picker != null) {
      picker.resolve(null);
      picker = null;
    }
  }

  /**
   * Tries VOICE_RECOGNITION and then MIC, each at 44100, 48000 and 16000 Hz, and returns the first
   * recorder that initializes and starts. Failures other than SecurityException move on to the
   * next pair, and a cancel in between throws from check.
   */
  private AudioRecord openMicrophone(int current) throws Exception {
    int[] sources = new int[]{MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC};
    int[] rates = new int[]{44100, 48000, 16000};
    for (int source : sources) {
      for (int rate : rates) {
        check(current);
        AudioRecord candidate = null;
        try {
          int bytes = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
          // getMinBufferSize returns a negative error code for unsupported parameters, so that
          // rate is skipped.
          if (bytes > 0) {
            // At least rate / 2 bytes, a quarter second of 16-bit mono, e.g. 22050 bytes at 44100
            // Hz.
            candidate = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bytes, rate / 2));
            if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
              throw new IllegalStateException("Microphone unavailable");
            }
            // Published before startRecording so cancel can stop it while it starts.
            recorder = candidate;
            check(current);
            candidate.startRecording();
            if (candidate.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
              throw new IllegalStateException("Microphone did not start");
            }
            return candidate;
          }
        } catch (Exception error) {
          recorder = null;
          if (candidate != null) {
            try {
              candidate.stop();
            } catch (Exception ignored) {
            }
            candidate.release();
          }
          // After cleanup, a cancel ends the search instead of trying further configurations.
          check(current);
          if (error instanceof SecurityException) {
            throw error;
          }
        }
      }
    }
    throw new Exception("No supported microphone configuration");
  }

  /**
   * Decodes the first audio track with MediaCodec and downmixes it to mono until end of stream, a
   * full buffer or a 15-second deadline, then packs the result through sample.
   */
  private WritableMap decode(Uri uri, int current) throws Exception {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      check(current);
      extractor.setDataSource(getReactApplicationContext(), uri, null);
      int source = -1;
      MediaFormat format = null;
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        MediaFormat current_format = extractor.getTrackFormat(i);
        String mime = current_format.getString(MediaFormat.KEY_MIME);
        if (mime.startsWith("audio/")) {
          source = i;
          format = current_format;
          extractor.selectTrack(source);
          break;
        }
      }
      if (format == null) {
        throw new Exception("No audio track");
      }
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      codec.configure(format, null, null, 0);
      codec.start();
      // These container values are only a starting point; an output format change replaces them.
      int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      int encoding = AudioFormat.ENCODING_PCM_16BIT;
      PcmBuffer buffer = new PcmBuffer(sampleRate, SECONDS);
      long deadline = SystemClock.elapsedRealtime() + 15000;
      boolean input_done = false;
      boolean output_done = false;
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

      while (!output_done && buffer.count < buffer.samples.length) {
        check(current);
        if (SystemClock.elapsedRealtime() > deadline) {
          throw new Exception("Decoding timed out");
        }
        if (!input_done) {
          // Waits up to 10 ms (10000 microseconds) for a free input buffer.
          int index = codec.dequeueInputBuffer(10000);
          if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            int size = extractor.readSampleData(input, 0);
            if (size < 0) {
              // An empty end-of-stream buffer tells the codec no more input follows, while the
              // loop keeps draining output.
              codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              input_done = true;
            } else {
              codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
              extractor.advance();
            }
          }
        }
        int index = codec.dequeueOutputBuffer(info, 10000);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat output = codec.getOutputFormat();
          int next_rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          int next_channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          int next_encoding = output.containsKey(MediaFormat.KEY_PCM_ENCODING) ? output.getInteger(MediaFormat.KEY_PCM_ENCODING) : encoding;
          // Accepts only 16-bit or float PCM with 1 to 8 channels at a rate of at least 8000 Hz.
          if (next_rate < RATE || next_channels < 1 || next_channels > 8 || next_encoding != AudioFormat.ENCODING_PCM_16BIT && next_encoding != AudioFormat.ENCODING_PCM_FLOAT) {
            throw new Exception("Unsupported PCM format");
          }
          // The buffer can be rebuilt at the new rate only while it is still empty, because it
          // cannot hold samples at two rates.
          if (next_rate != buffer.sampleRate) {
            if (buffer.count > 0) {
              throw new Exception("Audio sample rate changed");
            }
            buffer = new PcmBuffer(next_rate, SECONDS);
          }
          channels = next_channels;
          encoding = next_encoding;
        } else if (index >= 0) {
          ByteBuffer output = codec.getOutputBuffer(index).order(ByteOrder.LITTLE_ENDIAN);
          output.position(info.offset);
          output.limit(info.offset + info.size);
          // Bytes per channel sample: 4 for float, 2 for 16-bit.
          int width = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
          // Downmix each frame to mono by averaging its channels.
          while (output.remaining() >= channels * width && buffer.count < buffer.samples.length) {
            double total = 0;
            for (int i = 0; i < channels; i++) {
              // Float samples are used as they are and shorts are scaled; a stereo frame (16384,
              // -16384) averages to 0.
              total += encoding == AudioFormat.ENCODING_PCM_FLOAT ? output.getFloat() : output.getShort() / 32768.0;
            }
            buffer.add(total / channels);
          }
          // Ends the loop after the buffer flagged end of stream, once it has been read.
          output_done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          codec.releaseOutputBuffer(index, false);
        }
      }
      return sample(buffer.samples, buffer.count, current);
    } finally {
      // Runs on every path, including cancellation and timeouts, so codec and extractor are always
      // released.
      if (codec != null) {
        try {
          codec.stop();
        } catch (Exception ignored) {
        }
        codec.release();
      }
      extractor.release();
    }
  }

  /**
   * Requires at least RATE * 3 samples and packs them as little-endian shorts. duration is count /
   * 8000 (80000 samples give 10.0), and rms for a constant 16384 is 0.5.
   */
  private WritableMap sample(short[] samples, int count, int current) throws Exception {
    check(current);
    if (count < RATE * 3) {
      throw new Exception("Audio is too short");
    }
    ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
    double total = 0;
    for (int i = 0; i < count; i++) {
      bytes.putShort(samples[i]);
      total += samples[i] * (double) samples[i];
    }
    WritableMap output = Arguments.createMap();
    output.putString("pcm", Base64.encodeToString(bytes.array(), Base64.NO_WRAP));
    output.putDouble("duration", count / (double) RATE);
    output.putDouble("rms", Math.sqrt(total / count) / 32768.0);
    return output;
  }
}
