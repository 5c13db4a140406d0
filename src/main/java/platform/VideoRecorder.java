package platform;

import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Controls recording videos using ffmpeg.
 */
public final class VideoRecorder {
  /** Interface for retrieving the recording settings. */
  public interface Settings {
    /**
     * Gets the destination folder for all screenshots/videos.
     *
     * @return Destination folder for all screenshots/videos.
     */
    File getDestinationFolder();

    /**
     * Gets the compression level used while recording (0 to 2)
     *
     * @return Compression level used while recording (0 to 2)
     */
    int getRecordingCompression();

    /**
     * Gets the video scale
     *
     * @return Video scale
     */
    float getScale();

    /**
     * Gets whether the borders should be cropped
     *
     * @return Whether the borders should be cropped
     */
    boolean isCropBorders();

    /**
     * Gets the number of threads
     *
     * @return Number of threads
     */
    int getThreads();

    /**
     * Gets the PAR used for stretching the final video
     *
     * @return PAR used for stretching the final video
     */
    float getPixelAspectRatio();

    /**
     * Gets encoding preset (ultrafast, superfast, veryfast, faster, fast, medium, slow, slower, veryslow).
     *
     * @return Encoding preset (ultrafast, superfast, veryfast, faster, fast, medium, slow, slower, veryslow).
     */
    String getEncodingPreset();

    /**
     * Gets constant rate factor (0 to 51)
     *
     * @return Constant rate factor (0 to 51)
     */
    int getCRF();

    /**
     * Gets the audio codec (flac, aac)
     *
     * @return Audio codec (flac, aac)
     */
    String getAudioCodec();

    /**
     * Gets whether to convert the image to YUV420p to improve compatibility
     *
     * @return Whether to convert the image to YUV420p to improve compatibility
     */
    boolean isUseYUV420pColorSpace();
  }

  /** Interface for progress updates of the encoding while it occurs. */
  public interface ProgressListener {
    /**
     * The encoding operation has updated it's progress.
     *
     * @param key the name of the property updated (Such as frame, fps, encoding speed)
     * @param value the current value of the updated property
     */
    void progressUpdate(String key, String value);
  }

  private DisplayWindow displayWindow;
  private Process recorderProcess;
  private File romFile;
  private String pathToFFMPEG;
  private Thread encoderThread;
  private Process encodingProcess;
  private static VideoRecorder instance;

  private VideoRecorder() {}

  /**
   * Gets the VideoRecorder instance.
   *
   * @return The VideoRecorder instance.
   */
  public static VideoRecorder getInstance() {
    if (instance == null) {
      instance = new VideoRecorder();
    }
    return instance;
  }

  /**
   * Checks if the emulator is currently recording a video.
   *
   * @return Whether the emulator is currently recording a video.
   */
  public static boolean isRecording() {
    return instance != null && instance.displayWindow != null;
  }
  
  /**
   * Checks if the emulator is encoding the video recording.
   *
   * @return Whether the emulator is encoding the video recording.
   */
  public static boolean isEncoding() {
    return instance != null && instance.encoderThread != null;
  }

  /**
   * Checks if the recording temp files exist.
   *
   * @param folder Folder for the temp files
   * @return Whether the temp files exist.
   */
  public static boolean hasTempFiles(File folder) {
    File temp = new File(folder, "temp.mp4");
    File tempSound = new File(folder, "temp.wav");
    return temp.exists() && tempSound.exists();
  }

  /**
   * Checks if multiple videos exist that can be concatinated.
   *
   * @param romFile Rom file
   * @param folder Folder containing the videos
   * @return Whether at least two videos exist for the rom file.
   */
  public static boolean canConcatVideos(File romFile, File folder) {
    String Ti = "";
    int ti = 0;
    // Stops probing once the suffix "_1" is found, because two existing files ("rom.mp4" and
    // "rom_1.mp4") are enough. Numbering starts at the bare name, so a missing "rom.mp4" yields
    // false even if "rom_1.mp4" exists.
    while (ti <= 1 && new File(folder, romFile.getName() + Ti + ".mp4").exists()) {
      Ti = "_" + (++ti);
    }
    return ti > 1;
  }

  /**
   * Starts recording to a temporary file.
   *
   * @param displayWindow Display window to take video screenshots from.
   * @param romFile Name of the current ROM
   * @param settings Encoding settings
   * @param frameRateNumerator Numerator for the video frame rate
   * @param frameRateDenominator Denominator for the video frame rate
   * @param pathToFFMPEG Path to the ffmpeg executable
   * @throws IOException If an error occurs
   */
  public void startRecording(
      DisplayWindow displayWindow,
      File romFile,
      VideoRecorder.Settings settings,
      int frameRateNumerator,
      int frameRateDenominator,
      String pathToFFMPEG)
      throws IOException {
    // Does nothing while a previous recording is still being encoded, or when no ffmpeg path is
    // known. In both cases no temp file or sound recording is started.
    if (pathToFFMPEG == null || encoderThread != null) {
      return;
    }
    File destinationFolder = settings.getDestinationFolder();
    int recordingCompression = settings.getRecordingCompression();

    this.romFile = romFile;
    this.pathToFFMPEG = pathToFFMPEG;

    Dimension screenSize = displayWindow.getScreenSize(1.0f, settings.isCropBorders());

    String[] args;
    // Levels 0 and 2 pick the "ultrafast" or "veryslow" preset, and level 1 leaves the preset to
    // ffmpeg. Any value outside 0 to 2 other than 1 throws ArrayIndexOutOfBoundsException from
    // compressionNames.
    if (recordingCompression != 1) {
      String[] compressionNames = new String[] { "ultrafast", "medium", "veryslow" };
      // Raw RGB24 frames arrive on stdin. Their size must match the crop setting passed to
      // setScreenRecorderStream below, or ffmpeg would split the byte stream into frames wrongly.
      // "-qp 0" keeps the temp file lossless, so the final encode is the only lossy step.
      args =
          new String[] {
              pathToFFMPEG,
              "-y",
              "-f",
              "rawvideo",
              "-pixel_format",
              "rgb24",
              "-video_size",
              screenSize.width + "x" + screenSize.height,
              "-r",
              String.valueOf(frameRateNumerator) + "/" + frameRateDenominator,
              "-loglevel",
              "warning",
              "-i",
              "pipe:0",
              "-qp",
              "0",
              "-preset",
              compressionNames[recordingCompression],
              "-movflags",
              "+faststart",
              new File(destinationFolder, "temp.mp4").getPath()
      };
    } else {
      args =
          new String[] {
              pathToFFMPEG,
              "-y",
              "-f",
              "rawvideo",
              "-pixel_format",
              "rgb24",
              "-video_size",
              screenSize.width + "x" + screenSize.height,
              "-r",
              String.valueOf(frameRateNumerator) + "/" + frameRateDenominator,
              "-loglevel",
              "warning",
              "-i",
              "pipe:0",
              "-qp",
              "0",
              "-movflags",
              "+faststart",
              new File(destinationFolder, "temp.mp4").getPath()
      };
    }

    // The recorder process is started before the sound recorder, and the display only gets the
    // pipe at the end. This way frames are written only once ffmpeg is running.
    recorderProcess = launchFFMPEG(args, System.err);
    SoundRecorder soundRecorderInstance = SoundRecorder.getInstance();
    // Any sound recording already running is stopped first, so temp.wav is written only by this
    // session.
    soundRecorderInstance.stopRecording();
    soundRecorderInstance.startRecording(destinationFolder, new File("temp"), new boolean[] { true }, true);

    // Setting displayWindow is what makes isRecording() report true. It is done only after ffmpeg
    // and the sound recorder have started.
    this.displayWindow = displayWindow;
    displayWindow.setScreenRecorderStream(recorderProcess.getOutputStream(), settings.isCropBorders());
  }

  private static void addParameter(List<String> parameters, String name, int value) {
    addParameter(parameters, name, Integer.toString(value));
  }

  private static void addParameter(List<String> parameters, String name, String value) {
    parameters.add(name);
    parameters.add(value);
  }

  /**
   * Stops the video recording and saves the video.
   *
   * @param settings Encoding settings
   * @param errorWriter Stream to use for error reporting
   * @param errorCallback Error callback to run in the event of an error
   * @param progressListener Progress listener for notifications while encoding the recording
   */
  public void stopRecording(
      Settings settings,
      OutputStream errorWriter,
      Runnable errorCallback,
      ProgressListener progressListener) {
    // Does nothing if no recording is active, or if an encode is already running.
    if (displayWindow == null || encoderThread != null) {
      return;
    }

    SoundRecorder.getInstance().stopRecording();

    // Passing null detaches the display from ffmpeg's stdin. displayWindow must be cleared before
    // encodeRecording, which returns early while it is non-null.
    displayWindow.setScreenRecorderStream(null, true);
    displayWindow = null;

    encodeRecording(romFile, settings, errorWriter, errorCallback, progressListener, pathToFFMPEG);
  }

  /**
   * Encodes the video recording and deletes the temp files.
   *
   * @param romFile Current rom file
   * @param settings Encoding settings
   * @param errorWriter Stream to use for error reporting
   * @param errorCallback Error callback to run in the event of an error
   * @param progressListener Progress listener for notifications while encoding the recording
   * @param pathToFFMPEG Path to the ffmpeg executable
   */
  public void encodeRecording(
      File romFile,
      Settings settings,
      OutputStream errorWriter,
      Runnable errorCallback,
      ProgressListener progressListener,
      String pathToFFMPEG) {
    // Refuses to run while recording is still active or another encode is in progress. Settings
    // are read here on the calling thread, so later changes do not affect this encode.
    if (displayWindow != null || encoderThread != null) {
      return;
    }

    // final settings
    File folder = settings.getDestinationFolder();
    float scale = settings.getScale();
    int threads = settings.getThreads();
    float pixelAspectRatio = settings.getPixelAspectRatio();
    boolean useY420pColorSpace = settings.isUseYUV420pColorSpace();
    String encodingPreset = settings.getEncodingPreset();
    int crf = settings.getCRF();
    String audioCodec = settings.getAudioCodec();

    encoderThread =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                // wait for the recording process to finish writing the temp file
                if (recorderProcess != null) {
                  try {
                    // Blocks until the recorder ffmpeg has exited, so temp.mp4 is complete before
                    // it is read as input.
                    recorderProcess.waitFor();
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
                recorderProcess = null;

                File temp = new File(folder, "temp.mp4");
                File tempSound = new File(folder, "temp.wav");

                String Ti = "";
                int ti = 0;
                // Picks the first free output name: "rom.mp4", then "rom_1.mp4", "rom_2.mp4" and
                // so on. Existing videos are never overwritten.
                while (new File(folder, romFile.getName() + Ti + ".mp4").exists()) {
                  Ti = "_" + (++ti);
                }

                List<String> args = new ArrayList<>();

                args.add(pathToFFMPEG);
                args.add("-y");
                addParameter(args, "-i", temp.getPath());
                addParameter(args, "-i", tempSound.getPath());
                addParameter(args, "-loglevel", "error");
                addParameter(args, "-c:a", audioCodec);
                // A negative thread count leaves the "-threads" option out, so ffmpeg chooses.
                if (threads >= 0) {
                  addParameter(args, "-threads", threads);
                }

                // Stream copy is used only when no scaling, stretching or colour conversion is
                // needed. Any filter forces a re-encode.
                if (Math.abs(scale - 1F) < 0.01F
                    && Math.abs(pixelAspectRatio - 1F) < 0.01F
                    && !useY420pColorSpace) {
                  addParameter(args, "-c:v", "copy");
                } else {
                  // At scale 1 and pixel aspect ratio 1 with yuv420p, only the format conversion is applied.
                  if (Math.abs(scale - 1F) < 0.01F
                      && Math.abs(pixelAspectRatio - 1F) < 0.01F
                      && useY420pColorSpace) {
                    addParameter(args, "-vf", "format=yuv420p");
                  } else {
                    // for yuv420p the width is rounded up to an even number
                    addParameter(
                        args,
                        "-vf",
                        (useY420pColorSpace ? "scale=ceil(iw*" + (scale * pixelAspectRatio) + "/2)*2:ih*"
                            : "scale=iw*" + (scale * pixelAspectRatio) + ":ih*")
                            + scale
                            + ":flags=neighbor"
                            + (useY420pColorSpace ? ",format=yuv420p" : ""));
                  }
                }

                // "medium" is not passed because it is ffmpeg's default.
                if (!"medium".equals(encodingPreset)) {
                  addParameter(args, "-preset", encodingPreset);
                }

                addParameter(args, "-crf", crf);
                // Progress goes to stdout as key=value lines, which launchFFMPEG forwards to the
                // listener.
                addParameter(args, "-progress", "pipe:1");
                addParameter(args, "-strict", "experimental");

                args.add("-movflags");
                args.add("+faststart");

                args.add(new File(folder, romFile.getName() + Ti + ".mp4").getPath());

                Process process = null;
                try {
                  process = launchFFMPEG(args, errorWriter, progressListener);
                  encodingProcess = process;
                } catch (IOException e) {
                  // If the launch fails, encoderThread is cleared so a new recording or encode can
                  // start. The temp files are kept.
                  encoderThread = null;
                  e.printStackTrace();
                }
                if (process != null) {
                  try {
                    int result = process.waitFor();
                    encoderThread = null;
                    // On a nonzero exit the error callback runs and the temp files are kept, so
                    // the encode can be retried (see hasTempFiles).
                    if (result != 0) {
                      errorCallback.run();
                      return;
                    }
                  } catch (InterruptedException e) {
                    // An interrupted encode keeps the temp files and reports nothing.
                    encoderThread = null;
                    return;
                  }
                  temp.delete();
                  tempSound.delete();
                  encoderThread = null;
                  if (progressListener != null) {
                    // An empty "progress" value signals completion to the listener.
                    progressListener.progressUpdate("progress", "");
                  }
                }
              }
            },
            "FFMPEG encoder");
    encoderThread.start();
  }

  /**
   * Concatinates together videos.
   *
   * @param romFile Current rom file
   * @param destinationFolder Destination folder
   * @param errorWriter Stream to use for error reporting
   * @param errorCallback Error callback to run in the event of an error
   * @param pathToFFMPEG Path to the ffmpeg executable
   */
  public static void concatVideos(
      File romFile,
      File destinationFolder,
      OutputStream errorWriter,
      Runnable errorCallback,
      String pathToFFMPEG) {
    if (!canConcatVideos(romFile, destinationFolder)) {
      return;
    }

    // The error output is wrapped once, so IOException traces go to the caller's stream.
    PrintStream errorStream =
        errorWriter instanceof PrintStream ? (PrintStream) errorWriter : new PrintStream(errorWriter);
    File file = new File(destinationFolder, "concat.txt");
    try {
      PrintStream writer =
          new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
      String Ti = "";
      int ti = 0;
      // Lists "rom.mp4", "rom_1.mp4" and onward in order, stopping at the first gap. The list
      // order becomes the order of the joined video.
      while (new File(destinationFolder, romFile.getName() + Ti + ".mp4").exists()) {
        // single quotes inside a quoted concat entry have to be escaped
        writer.println(
            "file '"
                + new File(destinationFolder, romFile.getName() + Ti + ".mp4").getName().replace("'", "'\\''")
                + "'");
        Ti = "_" + (++ti);
      }
      writer.close();

      Ti = "";
      ti = 0;
      // Finds a free "_concat" name so earlier joined files are not overwritten. The writer is
      // already closed here, so these println calls do not reach concat.txt.
      while (new File(destinationFolder, romFile.getName() + "_concat" + Ti + ".mp4").exists()) {
        writer.println(
            new File(destinationFolder, romFile.getName() + "_concat" + Ti + ".mp4").getName());
        Ti = "_" + (++ti);
      }

      Process process =
          launchFFMPEG(
              new String[] {
                  pathToFFMPEG,
                  "-f",
                  "concat",
                  "-loglevel",
                  "error",
                  "-safe",
                  "0",
                  "-i",
                  file.getPath(),
                  "-c",
                  "copy",
                  new File(destinationFolder, romFile.getName() + "_concat" + Ti + ".mp4").getPath()
              },
              errorWriter);
      try {
        int result = process.waitFor();
        if (result != 0) {
          errorCallback.run();
        }
        // concat.txt is deleted only after ffmpeg returns, whatever its exit code. It stays if
        // waiting is interrupted.
        file.delete();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    } catch (IOException e) {
      e.printStackTrace(errorStream);
    }
  }

  private static Process launchFFMPEG(List<String> args, OutputStream stderr, ProgressListener listener)
      throws IOException {
    return launchFFMPEG(args.toArray(new String[args.size()]), stderr, listener);
  }

  private static Process launchFFMPEG(String[] args, OutputStream stderr)
      throws IOException {
    return launchFFMPEG(args, stderr, null);
  }

  private static Process launchFFMPEG(String[] args, final OutputStream errorWriter, final ProgressListener progressListener)
      throws IOException {
    // The stderr and stdout threads below drain both pipes. Without them ffmpeg could block once
    // an OS pipe buffer fills.
    final Process process = new ProcessBuilder(args).start();

    Thread stderrListener =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  PrintStream errorStream =
                      errorWriter instanceof PrintStream
                          ? (PrintStream) errorWriter
                          : new PrintStream(errorWriter);
                  BufferedReader bufferedReader =
                      new BufferedReader(new InputStreamReader(process.getErrorStream()));
                  String line;
                  while ((line = bufferedReader.readLine()) != null) {
                    errorStream.println(line);
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            },
            "FFMPEG stderr reader");
    stderrListener.start();

    Thread stdinListener =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  BufferedReader bufferedReader =
                      new BufferedReader(new InputStreamReader(process.getInputStream()));
                  String line;
                  // Without a listener, stdout is echoed to System.out. With one, only lines
                  // containing '=' are forwarded, split at the first '='.
                  if (progressListener != null) {
                    while ((line = bufferedReader.readLine()) != null) {
                      int index = line.indexOf('=');
                      if (index >= 0) {
                        progressListener.progressUpdate(line.substring(0, index), line.substring(index + 1));
                      }
                    }
                  } else {
                    while ((line = bufferedReader.readLine()) != null) {
                      System.out.println(line);
                    }
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            },
            "FFMPEG stdin reader");
    stdinListener.start();

    return process;
  }

  /**
   * Cancels the current encoding operation.
   */
  public void cancelEncoding() {
    // Only ends the ffmpeg encode process. The encoder thread then sees a nonzero result and runs
    // the error callback.
    if (encodingProcess != null)
      encodingProcess.destroy();
  }
}
