/*
 * Shows a modal dialog that loads the video recording options from the Emulicious properties into
 * Swing fields and writes them all back as strings only when OK is pressed. Cancel, Escape and
 * closing the window all just dispose the dialog, so any edits are dropped. The constructor builds
 * every panel and ends with setVisible(true), which blocks on a modal dialog, so it returns only
 * after the dialog has closed. The two chooser methods copy a picked path into their text fields,
 * and that path is stored only if OK follows.
 */
package platform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

/**
 * Dialogue Box for settings relating to Video Recording
 */
class VideoRecordingSettingsDialog extends JDialog {
  /**
   * All input fields are kept so the OK listener can read their final state when it saves.
   */
  private final JTextField ffmpegPath;
  private final JTextField recordingsPath;
  private final JComboBox<String> recordingCompression;
  private final JComboBox<String> scale;
  private final JCheckBox cropBorders;
  private final JCheckBox useY420pColorSpace;
  private final JTextField threads;
  private final JTextField par;
  private final JComboBox<String> encodingPreset;
  private final JComboBox<String> crf;
  private final JComboBox<String> audioCodec;

  /**
   * Construct new video recording settings dialog.
   *
   * @param parent Parent frame
   */
  public VideoRecordingSettingsDialog(JFrame parent) {
    // The true flag makes the dialog modal, which is why the setVisible call at the end of the
    // constructor blocks.
    super(parent, Emulicious.TITLE + " - Video Recording Settings", true);
    setIconImages(parent.getIconImages());

    JPanel pathPanel = new JPanel(new GridLayout(2, 1));
    JPanel ffmpegPathPanel = new JPanel();
    ffmpegPathPanel.setBorder(BorderFactory.createTitledBorder("Path to FFMPEG executable"));
    pathPanel.add(ffmpegPathPanel);
    // If no FFMPEGPath property is stored, the field starts out empty.
    ffmpegPath =
        new JTextField(Emulicious.getProperties().getProperty("FFMPEGPath"), 40);
    ffmpegPathPanel.add(ffmpegPath);
    JButton button =
        new JButton(
            FileSystemView.getFileSystemView()
                .getSystemIcon(Emulicious.getVideoRecordingsDirectory()));
    button.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            showFFMPEGFileChooser(VideoRecordingSettingsDialog.this);
          }
        });
    ffmpegPathPanel.add(button);

    JPanel recordingsPathPanel = new JPanel();
    recordingsPathPanel.setBorder(BorderFactory.createTitledBorder("Folder for Video Recordings"));
    pathPanel.add(recordingsPathPanel);
    recordingsPath =
        new JTextField(Emulicious.getVideoRecordingsDirectory().getAbsolutePath(), 40);
    recordingsPathPanel.add(recordingsPath);
    button =
        new JButton(
            FileSystemView.getFileSystemView()
                .getSystemIcon(Emulicious.getVideoRecordingsDirectory()));
    button.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            showFolderFileChooser(VideoRecordingSettingsDialog.this);
          }
        });
    recordingsPathPanel.add(button);

    add(pathPanel, BorderLayout.NORTH);

    // The grid has eight rows: compression, scale with crop, PAR, YUV420p, preset, CRF, audio
    // codec and threads.
    JPanel settingPanel = new JPanel(new GridLayout(8, 1));
    JPanel panel = new JPanel();
    panel.add(new JLabel("Compression While Recording:"));
    settingPanel.add(panel);
    recordingCompression =
        new JComboBox<String>(
              new String[] {
                  "Lower CPU Usage, Bigger Temporary File",
                  "Balanced (Default)",
                  "Higher CPU Usage, Smaller Temporary File"
              });
    panel.add(recordingCompression);
    // The stored value is the combo index, 0 to 2, and defaults to 1 (Balanced); a stored value
    // outside -1 to 2 makes setSelectedIndex throw IllegalArgumentException.
    recordingCompression.setSelectedIndex(
        Emulicious.getProperties().getInt("VideoRecordingRecordingCompression", 1));

    panel = new JPanel();
    panel.add(new JLabel("Scale: "));
    settingPanel.add(panel);
    scale =
        new JComboBox<String>(
            new String[] {
                "1x",
                "2x",
                "3x",
                "4x",
                "5x",
                "6x",
                "7x",
                "8x",
                "9x",
                "10x",
                "11x",
                "12x",
                "13x",
                "14x",
                "15x",
                "16x",
                "17x",
                "18x",
                "19x",
                "20x",
                "21x",
                "22x",
                "23x",
                "24x"
            });
    panel.add(scale);
    // The property holds the multiplier, which is one more than the index, so a stored 3 selects
    // index 2, "3x". Math.max turns a stored 0 or a negative value into index 0, and a value above
    // 24 makes setSelectedIndex throw.
    scale.setSelectedIndex(
        Math.max(0, Emulicious.getProperties().getInt("VideoRecordingScale", 1) - 1));

    // parseBoolean returns false for a missing property, so the box starts unchecked. It shares
    // the scale row's panel.
    cropBorders =
        new JCheckBox(
            "Crop Borders",
            Boolean.parseBoolean(
                Emulicious.getProperties().getProperty("VideoRecordingCropBorders")));
    panel.add(cropBorders);

    panel = new JPanel();
    panel.add(
        new JLabel(
            "Pixel Aspect Ratio (Leave blank to"
                + " use displayed PAR): "));
    settingPanel.add(panel);
    // A blank field is saved as an empty string, which the label offers as the way to use the
    // displayed PAR.
    par = new JTextField(Emulicious.getProperties().getProperty("VideoRecordingPAR"), 3);
    panel.add(par);

    panel = new JPanel();
    settingPanel.add(panel);
    useY420pColorSpace =
        new JCheckBox(
            "Use YUV420p Color Space (Better Compatibility, Lossy Colors)",
            Boolean.parseBoolean(
                Emulicious.getProperties().getProperty("VideoRecordingUseYUV420pColorSpace")));
    panel.add(useY420pColorSpace);

    panel = new JPanel();
    panel.add(new JLabel("FFMPEG Encoding Preset: "));
    settingPanel.add(panel);
    encodingPreset =
        new JComboBox<String>(
            new String[] {
                "ultrafast",
                "superfast",
                "veryfast",
                "faster",
                "fast",
                "medium",
                "slow",
                "slower",
                "veryslow"
            });
    // A stored name that is not in the list leaves the first entry, "ultrafast", selected.
    encodingPreset.setSelectedItem(
        Emulicious.getProperties().getProperty("VideoRecordingEncodingPreset"));
    panel.add(encodingPreset);

    panel = new JPanel();
    panel.add(new JLabel("Constant Rate Factor: "));
    settingPanel.add(panel);
    // There are 52 slots so that each index equals its CRF value, 0 to 51. The loop skips slot 0
    // because that slot gets a label, and the lines below swap a few numbers for labelled text
    // without changing their indexes.
    String[] crfList = new String[52];
    for (int i = 1; i < crfList.length; i++) {
      crfList[i] = Integer.toString(i);
    }
    
    crfList[0] = "0 (Lossless, Low Compatibility)";
    crfList[17] = "17 (Visually Lossless)";
    crfList[23] = "23 (High Quality)";
    crfList[29] = "29 (Medium Quality)";
    crfList[35] = "35 (Low Quality)";
    crfList[41] = "41 (Very Low Quality)";
    crfList[51] = "51 (Lowest Quality)";
    crf = new JComboBox<String>(crfList);
    // Because index equals value, the stored CRF is used directly as the index, with 17 as the
    // default.
    crf.setSelectedIndex(
        Emulicious.getProperties().getInt("VideoRecordingCRF", 17));
    panel.add(crf);

    panel = new JPanel();
    panel.add(new JLabel("Audio Codec: "));
    settingPanel.add(panel);
    audioCodec =
        new JComboBox<String>(
            new String[] {
                "flac",
                "aac"
            });
    // As with the preset, a stored codec name that is not in the list keeps the first entry,
    // "flac".
    audioCodec.setSelectedItem(
        Emulicious.getProperties().getProperty("VideoRecordingAudioCodec"));
    panel.add(audioCodec);

    panel = new JPanel();
    panel.add(
        new JLabel(
            "Number of threads to use for encoding (Leave blank for optimal"
                + " speed): "));
    settingPanel.add(panel);
    // A blank field is saved as an empty string, which the label describes as the way to get
    // optimal speed.
    threads =
        new JTextField(Emulicious.getProperties().getProperty("VideoRecordingThreads"), 3);
    panel.add(threads);

    add(settingPanel, BorderLayout.CENTER);

    panel = new JPanel();

    JButton okButton =
        new JButton("OK");
    okButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // Each value is written as a string. Scale is saved as index + 1, so "3x" at index 2
            // becomes 3. Compression and CRF are saved as indexes, and CRF falls back to 17 when
            // nothing is selected (index -1).
            Emulicious.getProperties()
                .setProperty("FFMPEGPath", ffmpegPath.getText());
            Emulicious.getProperties()
                .setProperty("VideoRecordingsDir", recordingsPath.getText());
            Emulicious.getProperties()
                .setProperty("VideoRecordingRecordingCompression", Integer.toString(recordingCompression.getSelectedIndex()));
            Emulicious.getProperties()
                .setProperty("VideoRecordingScale", Integer.toString(scale.getSelectedIndex() + 1));
            Emulicious.getProperties()
                .setProperty("VideoRecordingCropBorders", Boolean.toString(cropBorders.isSelected()));
            Emulicious.getProperties()
                .setProperty("VideoRecordingThreads", threads.getText());
            Emulicious.getProperties()
                .setProperty("VideoRecordingPAR", par.getText());
            Emulicious.getProperties()
                .setProperty("VideoRecordingEncodingPreset", encodingPreset.getSelectedItem().toString());
            Emulicious.getProperties()
                .setProperty("VideoRecordingUseYUV420pColorSpace", Boolean.toString(useY420pColorSpace.isSelected()));
            Emulicious.getProperties()
                .setProperty("VideoRecordingCRF", Integer.toString(crf.getSelectedIndex() < 0 ? 17 : crf.getSelectedIndex()));
            Emulicious.getProperties()
                .setProperty("VideoRecordingAudioCodec", audioCodec.getSelectedItem().toString());
            dispose();
          }
        });
    // Enter anywhere in the dialog fires OK and saves.
    this.getRootPane().setDefaultButton(okButton);
    panel.add(okButton);

    // The action object is built here so the Escape binding below can reuse the same Cancel
    // behaviour.
    JButton cancelButton = new JButton(new AbstractAction("Cancel") {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    panel.add(cancelButton);

    if ("Mac OS X".equals(System.getProperty("os.name"))) {
      // briefly shows and disposes an invisible modal dialog once this dialog has opened
      addWindowListener(
          new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
              final JDialog dialog = new JDialog(VideoRecordingSettingsDialog.this, true);
              dialog.setUndecorated(true);
              dialog.setSize(0, 0);
              // The dispose is queued before setVisible(true) because that call blocks on the
              // modal helper. The queued task then runs in its nested event loop and closes the
              // helper right away.
              SwingUtilities.invokeLater(
                  new Runnable() {
                    @Override
                    public void run() {
                      dialog.dispose();
                    }
                  });
              dialog.setVisible(true);
            }
          });
    }

    // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work whichever field has focus, mapped to
    // the key "Cancel".
    this.getRootPane()
        .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
    this.getRootPane().getActionMap().put("Cancel", cancelButton.getAction());

    add(panel, BorderLayout.SOUTH);

    // Closing the window only disposes it, so nothing is saved, the same as Cancel.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    pack();
    this.setLocationRelativeTo(parent);
    setVisible(true);
  }

  /**
   * Shows the file chooser that allows the user to choose the output folder for recordings.
   *
   * @param parent Parent component for the file chooser.
   */
  void showFolderFileChooser(Component parent) {
    // The chooser opens in the parent of the typed folder and preselects that folder's name, so
    // the current choice is shown highlighted. The text is read from the field, not from the saved
    // property.
    JFileChooser chooser =
        new JFileChooser(new File(recordingsPath.getText()).getParentFile());
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle("Save Sound Recordings To...");
    chooser.setSelectedFile(new File(new File(recordingsPath.getText()).getName()));
    // Only an approved choice changes the field, and the new path is stored only when OK is
    // pressed.
    if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
      recordingsPath.setText(chooser.getSelectedFile().getPath());
    }
  }

  /**
   * Shows the file chooser that allows the user to choose where ffmpeg is located.
   *
   * @param parent Parent component for the file chooser.
   */
  void showFFMPEGFileChooser(Component parent) {
    JFileChooser chooser = new JFileChooser();
    // The start folder comes from the saved property rather than the field, and it is used only if
    // that file still exists. Otherwise the chooser keeps its own default directory.
    if (Emulicious.getProperties().containsKey("FFMPEGPath")) {
      File file = new File(Emulicious.getProperties().getProperty("FFMPEGPath"));
      if (file.exists()) {
        chooser.setCurrentDirectory(file.getParentFile());
      }
    }
    chooser.setDialogTitle("Select the FFMPEG executable...");
    chooser.setSelectedFile(new File(new File(ffmpegPath.getText()).getName()));
    // A save dialog is used, so a path that does not exist yet can also be typed and accepted into
    // the field.
    if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
      ffmpegPath.setText(chooser.getSelectedFile().getPath());
    }
  }
}
