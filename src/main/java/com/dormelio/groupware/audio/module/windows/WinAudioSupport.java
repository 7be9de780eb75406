/*
 * Adapts the AudioSupport calls to native wave-in and wave-out calls on JIWAudio and to indexed
 * controls on a JIWMixer. initialize must run before any other method that uses the mixer, because
 * the mixer field stays null until then. It opens the mixer, puts controls 0, 1, 3, 6 and 7 into
 * fixed states, and installs a listener. That listener uses confirm dialogs to offer undoing some
 * control changes and forwards others to AudioEngine.controlChanged. Percent getters and setters
 * convert to and from the mixer's 0–10000 scale with rounding. openMike and openSpkr fall back to
 * other rates from a fixed table when the requested rate fails.
 */
package com.dormelio.groupware.audio.module.windows;

import com.dormelio.groupware.audio.module.AudioEngine;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.gui.CList;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * This class supplies all the OS-dependent audio functionality of
 * an AudioEngine on Windows.
 *
 */
public class WinAudioSupport implements AudioSupport
{

  /*[CONSTRUCTORS--------------------------------------------------------------]*/

  /**
   * Create a <code>WinAudioSupport</code>.
   */
  public WinAudioSupport()
  {
  }


  /*[CONSTANTS-----------------------------------------------------------------]*/

  private static final int BUFFER_MILLIS = 240;
  /**
   * Must stay in ascending order: the open methods scan it forward for rates above the desired
   * one, then backward for rates below, so each side is tried nearest rate first.
   */
  private static final int[] TRIAL_RATES = new int[] {
    8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};
  private static final int WAVEIN_BUFFER_CNT = 16;
  private static final int WAVEOUT_BUFFER_CNT = 4;


  /*[INSTANCE VARIABLES]*/
  private I18n i18n = new I18n(this);
  /**
   * Last gain applied by setMikeGain, on the 0–10000 scale; 0 means none has been applied yet.
   * When control 7 turns back on, the listener writes it back to control 5.
   */
  private int latestMikeGain = 0;
  private JIWMixer mixer = null;
  /**
   * Parent for the listener's confirm dialogs and for the error dialog shown when the recording
   * lines cannot be listed; may be null.
   */
  private Component owner = null;
  /**
   * Wave-out volume on a 0–65535 scale, -1 until openSpkr has run. Read by getSpkrVolume and
   * written by setSpkrVolume only when the mixer offers neither control 2 nor control 4.
   */
  private int waveOutVolSetting = -1;

  /*[PUBLIC METHODS------------------------------------------------------------]*/

  public void closeMike()
  {
    JIWAudio.closeWaveIn();
  }

  public void closeSpkr()
  {
    JIWAudio.closeWaveOut();
  }

  public void flushMike()
  {
    JIWAudio.flushWaveIn();
  }

  public void flushSpkr()
  {
    JIWAudio.flushWaveOut();
  }

  public int getMikeBoost()
  {
    // A negative control value means the control is unavailable and is reported as -1. Otherwise
    // the value is rounded to a percent, for example 3333 gives (333300 + 5000) / 10000 = 33.
    int mikeBoost = mixer.getControlValue(8);
    return mikeBoost < 0 ? -1 : (100 * mikeBoost + 5000) / 10000;
  }

  public int getMikeGain()
  {
    // Gain is reported only while control 7 is nonzero; when it is 0 the result is -1, the same as
    // when control 5 is unavailable.
    if (mixer.getControlValue(7) == 0) {
      return -1;
    } else {
      int mikeGain = mixer.getControlValue(5);
      return mikeGain < 0 ? -1 : (100 * mikeGain + 5000) / 10000;
    }
  }

  public String getSource()
  {
    return mixer.getSelectedRecordingLineName();
  }

  public int getSpkrVolume()
  {
    int masterVol = mixer.getControlValue(2);
    int waveVol = mixer.getControlValue(4);

    int spkrVol;
    // Each control is negative when missing, so the one present is used alone; if both are
    // missing, spkrVol stays negative and the fallback below applies.
    if (masterVol < 0) {
      spkrVol = waveVol;
    } else if (waveVol < 0) {
      spkrVol = masterVol;
    } else {
      // The two 0–10000 levels multiply as fractions, for example 8000 and 5000 give (40000000 +
      // 5000) / 10000 = 4000, which becomes 40 percent.
      spkrVol = (masterVol * waveVol + 5000) / 10000;
    }

    if (spkrVol >= 0) {
      return (100 * spkrVol + 5000) / 10000;
    } else {
      // Scales the remembered 0–65535 setting to a percent, for example 32768 gives 3309567 /
      // 65535 = 50; before openSpkr has run this returns -1.
      return waveOutVolSetting < 0 ? -1 : (100 * waveOutVolSetting + 32767)
        / 65535;
    }
  }

  public void initialize()
  {
    String playbackDevName = JIWAudio.getWaveOutDevName();
    String recordingDevName = JIWAudio.getWaveInDevName();
    Debug
      .message(this, "initialize", "Audio playback device = "
        + (playbackDevName == null ? "none" : playbackDevName));
    Debug
      .message(this, "initialize", "Audio recording device = "
        + (recordingDevName == null ? "none" : recordingDevName));
    // Either device name may be null. A missing playback or recording mixer is only logged, and
    // initialization goes on to set controls regardless.
    mixer = new JIWMixer(playbackDevName, recordingDevName);
    mixer.openMixer();
    if (mixer.getPlaybackMixerName() == null) {
      Debug.message(this, "initialize",
        "Cannot find mixer for audio playback device.");
    }
    if (mixer.getRecordingMixerName() == null) {
      Debug.message(this, "initialize",
        "Cannot find mixer for audio recording device.");
    }

    /*
     * Set the mixer controls to reasonable states.
     */
    mixer.setControlValue(1, 0);
    mixer.setControlValue(0, 10000);
    mixer.setControlValue(3, 0);
    mixer.setControlValue(6, 0);
    mixer.setControlValue(7, 10000);

    /*
     * Add change listener to intercept modification of critical settings.
     */
    mixer.addChangeListener(new JIWMixer.ChangeListener() {
      public void stateChanged(JIWMixer.ChangeEvent event)
      {
        // Cases 0, 1, 3, 6 and 7 react when a control moves away from the state initialize set:
        // they ask whether to restore it, and a Yes writes the old value back. Cases 2, 4, 5 and 8
        // only notify the engine.
        switch (event.CONTROL_IDX) {
        case 0:
          if (mixer.getControlValue(0) == 0) {
            if (ModalDialog.YES_OPTION == ModalDialog.showConfirmDialog(
              WinAudioSupport.this.owner,
              i18n.getString("WinAudio.micEchoQuery"),
              i18n.getString("WinAudio.warningTitle"),
              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
              mixer.setControlValue(0, 10000);
            }
          }
          break;
        case 1:
          if (mixer.getControlValue(1) == 10000) {
            if (ModalDialog.YES_OPTION == ModalDialog.showConfirmDialog(
              WinAudioSupport.this.owner,
              i18n.getString("WinAudio.masterMuteQuery"),
              i18n.getString("WinAudio.warningTitle"),
              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
              mixer.setControlValue(1, 0);
            }
          }
          break;
        case 2:
          /* fall through */
        case 4:
          AudioEngine.controlChanged(AudioEngine.ChangeEvent.SPKR_VOLUME);
          break;
        case 3:
          if (mixer.getControlValue(3) != 0) {
            if (ModalDialog.YES_OPTION == ModalDialog.showConfirmDialog(
              WinAudioSupport.this.owner,
              i18n.getString("WinAudio.spkrMuteQuery"),
              i18n.getString("WinAudio.warningTitle"),
              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
              mixer.setControlValue(3, 0);
            }
          }
          break;
        case 5:
          if (mixer.getControlValue(7) == 10000) {
            AudioEngine.controlChanged(AudioEngine.ChangeEvent.MIKE_GAIN);
          }
          break;
        case 6:
          // Asks only when control 7 is on and control 6 has reached 10000.
          if (mixer.getControlValue(7) == 10000
            && mixer.getControlValue(6) == 10000) {
            if (ModalDialog.YES_OPTION == ModalDialog.showConfirmDialog(
              WinAudioSupport.this.owner,
              i18n.getString("WinAudio.micMuteQuery"),
              i18n.getString("WinAudio.warningTitle"),
              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
              mixer.setControlValue(6, 0);
            }
          }
          break;
        case 7:
          // If the user declines to restore control 7, the engine is still told, since getMikeGain
          // now reports -1.
          if (mixer.getControlValue(7) == 0) {
            if (ModalDialog.YES_OPTION == ModalDialog.showConfirmDialog(
              WinAudioSupport.this.owner,
              i18n.getString("WinAudio.micSelectQuery"),
              i18n.getString("WinAudio.warningTitle"),
              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
              mixer.setControlValue(7, 10000);
            } else {
              AudioEngine.controlChanged(AudioEngine.ChangeEvent.MIKE_GAIN);
            }
          } else if (latestMikeGain > 0) {
            mixer.setControlValue(5, latestMikeGain);
            AudioEngine.controlChanged(AudioEngine.ChangeEvent.MIKE_GAIN);
          }
          break;
        case 8:
          AudioEngine.controlChanged(AudioEngine.ChangeEvent.MIKE_BOOST);
          break;
        }
      }
    });
  }

  public boolean isSourceSelectionSupported()
  {
    return true;
  }

  public int openMike(int desiredRate)
  {
    int actualRate = 0;
    try {
      // The last argument is the number of samples in BUFFER_MILLIS at this rate, for example
      // 16000 * 240 / 1000 = 3840.
      JIWAudio.openWaveIn(desiredRate, WAVEIN_BUFFER_CNT,
                          desiredRate * BUFFER_MILLIS / 1000);
      actualRate = desiredRate;
    } catch (RuntimeException x) {
      /* Failed at the requested rate...shuffle through the trial rates
       * that are > desired, then < desired and try at each until one
       * succeeds.
       */
      for (int i = 0; i < 2 * TRIAL_RATES.length; i++) {
        int trialRate;
        // Example for a desired rate of 16000: the first pass tries 22050, 24000, 32000, 44100 and
        // 48000, and the second tries 12000, 11025 and 8000. The desired rate itself is never
        // retried.
        if (i < TRIAL_RATES.length) {
          trialRate = TRIAL_RATES[i];
          if (trialRate <= desiredRate) {
            continue;
          }
        } else {
          // For i from the table length to twice that length minus one, the index runs from the
          // last entry down to 0.
          trialRate = TRIAL_RATES[(2 * TRIAL_RATES.length - i) - 1];
          if (trialRate >= desiredRate) {
            continue;
          }
        }

        try {
          JIWAudio.openWaveIn(trialRate, WAVEIN_BUFFER_CNT,
                              trialRate * BUFFER_MILLIS / 1000);
          actualRate = trialRate;
          break;
        } catch (Throwable t) {
        }
      }

      if (actualRate == 0) {
        // If no trial rate opens, the first failure is rethrown instead of any later one.
        throw x;
      }
    }
    return actualRate;
  }

  public int openSpkr(int desiredRate)
  {
    int actualRate = 0;
    try {
      JIWAudio.openWaveOut(desiredRate, WAVEOUT_BUFFER_CNT,
                           desiredRate * BUFFER_MILLIS / 1000);
      actualRate = desiredRate;
    } catch (RuntimeException x) {
      /* Failed at the requested rate...shuffle through the trial rates
       * that are > desired, then < desired and try at each until one
       * succeeds.
       */
      for (int i = 0; i < 2 * TRIAL_RATES.length; i++) {
        int trialRate;
        if (i < TRIAL_RATES.length) {
          trialRate = TRIAL_RATES[i];
          if (trialRate <= desiredRate) {
            continue;
          }
        } else {
          trialRate = TRIAL_RATES[(2 * TRIAL_RATES.length - i) - 1];
          if (trialRate >= desiredRate) {
            continue;
          }
        }

        // Same fallback search as openMike; any Throwable from a trial rate is ignored, and the
        // loop moves on to the next rate.
        try {
          JIWAudio.openWaveOut(trialRate, WAVEOUT_BUFFER_CNT,
                               trialRate * BUFFER_MILLIS / 1000);
          actualRate = trialRate;
          break;
        } catch (Throwable t) {
        }
      }

      if (actualRate == 0) {
        throw x;
      }
    }

    /*
     * Remember the wave-out volume in effect when the speaker is opened;
     * it is used when the mixer offers no volume controls.
     */
    waveOutVolSetting = JIWAudio.getWaveOutVolume();

    return actualRate;
  }

  public void readMike(short[] samples, int samplesOff, int samplesCnt)
  {
    JIWAudio.readWaveIn(samples, samplesOff, samplesCnt);
  }

  public void selectAudioSource(Component parent)
  {
    // Lists the mixer's recording lines in a modal dialog and applies the chosen line through
    // setSource. If listing the lines fails, an error dialog is shown and nothing changes.
    String inputDeviceName = mixer.getRecordingMixerName();
    MultilineLabel selectSourceMsg = new MultilineLabel(i18n.getString(
      "WinAudio.selectSourceMsg", inputDeviceName));
    String[] inputLineNames = null;
    try {
      inputLineNames = mixer.getRecordingLineNames();
    } catch (Throwable t) {
      ModalDialog.showMessageDialog(owner, i18n.getString(
        "WinAudio.cantGetSourcesMsg", t.toString()), i18n
        .getString("WinAudio.errorTitle"), JOptionPane.ERROR_MESSAGE);
      Debug.message(this, "selectAudioSource",
        "JIWMixer.getRecordingLineNames failed: " + t);
      return;
    }

    final CList inputLineListBox = new CList(inputLineNames);
    inputLineListBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane scrollPane = new JScrollPane(inputLineListBox,
      JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // Preselects the line that is already chosen, so pressing OK without changing anything
    // reapplies it.
    String currentInputLineName = mixer.getSelectedRecordingLineName();
    if (currentInputLineName != null) {
      for (int i = 0; i < inputLineNames.length; i++) {
        if (currentInputLineName.equals(inputLineNames[i])) {
          inputLineListBox.setSelectedValue(inputLineNames[i], true);
          break;
        }
      }
    }
    inputLineListBox.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e)
      {
        // A double-click presses the root pane's default button, so it picks a line and closes the
        // dialog in one step.
        if (e.getClickCount() == 2) {
          JRootPane rootPane = inputLineListBox.getRootPane();
          if (rootPane != null) {
            JButton defaultBtn = rootPane.getDefaultButton();
            if (defaultBtn != null) {
              defaultBtn.doClick();
            }
          }
        }
      }
    });

    String title = i18n.getString("WinAudio.selectSourceTitle");
    JPanel content = new JPanel(new BorderLayout(0, 6));
    content.add(selectSourceMsg, BorderLayout.NORTH);
    content.add(scrollPane, BorderLayout.CENTER);

    EasyDialog d = new EasyDialog(parent, title);
    d.setContent(content);
    d.addActionButton(d.makeButton(EasyDialog.OK), true);
    d.addCancelButton(d.makeButton(EasyDialog.CANCEL));
    d.setInitialFocus(inputLineListBox);
    d.show();

    // Cancel, or OK with no line selected, leaves the source unchanged; a failure in setSource is
    // reported to the user instead of being thrown.
    if (!d.wasCanceled()) {
      int selectedIdx = inputLineListBox.getSelectedIndex();
      if (selectedIdx >= 0) {
        try {
          setSource(inputLineNames[selectedIdx]);
        } catch (Throwable t) {
          ModalDialog.showMessageDialog(parent, i18n.getString(
            "WinAudio.cantSetSourceMsg", t.toString()), i18n
            .getString("WinAudio.errorTitle"),
            JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  /**
   * Set the boost of the microphone (using the OS facility).
   *
   * @param  percent percent of boost level. The argument must have
   *         the range zero to 100, inclusive, where 0% is no boost and
   *         100% is full boost.
   * 
   * @throws IllegalArgumentException if <code>percent</code> is out of range.
   **/
  public void setMikeBoost(int percent)
  {
    if (percent >= 0 && percent <= 100) {
      // Example: 33 percent gives (330000 + 50) / 100 = 3300 on the 0–10000 scale.
      int mikeBoost = (percent * 10000 + 50) / 100;
      mixer.setControlValue(8, mikeBoost);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Set the recording level of the microphone (using the OS facility).
   * The level is only applied while the microphone is selected for
   * recording; the latest applied level is remembered.
   *
   * @param  percent percent of mike gain level. The argument must have
   *         the range zero to 100, inclusive.
   * 
   * @throws IllegalArgumentException if <code>percent</code> is out of range.
   **/
  public void setMikeGain(int percent)
  {
    if (percent >= 0 && percent <= 100) {
      // While control 7 is not 10000 the call is silently ignored and latestMikeGain is kept, so
      // the listener cannot reapply a gain that was never set.
      if (mixer.getControlValue(7) == 10000) {
        latestMikeGain = (percent * 10000 + 50) / 100;
        mixer.setControlValue(5, latestMikeGain);
      }
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Specify the {@link Component} that is to be the owner of dialogs
   * created by this object during interactions with the user.
   *
   * @param  who the owning <code>Component</code>; <code>null</code> if
   *         unknown.
   */
  public void setOwner(Component who)
  {
    owner = who;
  }

  public void setSource(String src)
  {
    // A null name skips the lookup; both a null name and a name not among the recording lines fall
    // through to the default line.
    String[] sources = src == null ? null : mixer.getRecordingLineNames();
    if (sources != null) {
      for (int i = 0; i < sources.length; i++) {
        if (src.equals(sources[i])) {
          // Control 5 is read before the line is switched and written back afterwards, so the gain
          // survives the change when it was available.
          int gain = mixer.getControlValue(5);
          mixer.setSelectedRecordingLine(src);
          mixer.setControlValue(0, 10000);
          if (gain >= 0) {
            mixer.setControlValue(5, gain);
          }
          mixer.setControlValue(6, 0);
          mixer.setControlValue(7, 10000);
          return;
        }
      }
    }
    // The fallback leaves control 5 as the default line sets it, but puts controls 0, 6 and 7 into
    // the same states as the matched branch.
    mixer.setDefaultRecordingLine();
    mixer.setControlValue(0, 10000);
    mixer.setControlValue(6, 0);
    mixer.setControlValue(7, 10000);
  }

  public void setSpkrVolume(int percent)
  {
    if (percent >= 0 && percent <= 100) {
      int masterVol = mixer.getControlValue(2);
      int waveVol = mixer.getControlValue(4);

      int curVol;
      if (masterVol < 0) {
        curVol = waveVol;
      } else if (waveVol < 0) {
        curVol = masterVol;
      } else {
        curVol = (masterVol * waveVol + 5000) / 10000;
      }
      // The current level is rounded to a percent the same way getSpkrVolume does, so asking for
      // the value already reported changes nothing.
      int curPct = (100 * curVol + 5000) / 10000;
      int newVol = (percent * 10000 + 50) / 100;
      if (percent != curPct) {
        if (masterVol < 0 && waveVol < 0) {
          // Example: 50 percent gives (3276750 + 50) / 100 = 32768 on the 0–65535 scale. The value
          // is stored so getSpkrVolume can report it.
          waveOutVolSetting = (percent * 65535 + 50) / 100;
          JIWAudio.setWaveOutVolume(waveOutVolSetting);
        } else if (masterVol < 0) {
          mixer.setControlValue(4, newVol);
        } else if (waveVol < 0) {
          mixer.setControlValue(2, newVol);
        } else if (newVol == 0) {
          // Silences through control 4 alone, leaving control 2 at its current level.
          mixer.setControlValue(4, 0);
        } else if (newVol > masterVol) {
          // A target above control 2 cannot be reached by lowering control 4, so control 2 takes
          // the target and control 4 goes to full.
          mixer.setControlValue(2, newVol);
          mixer.setControlValue(4, 10000);
        } else {
          // Solves for control 4 with rounding, so that control 2 times control 4 gives the
          // target. Example: control 2 = 8000 and target 6000 give (60000000 + 4000) / 8000 =
          // 7500, and 8000 * 7500 / 10000 = 6000.
          mixer.setControlValue(4, (10000 * newVol
            + (masterVol / 2))
            / masterVol);
        }
      }
    } else {
      throw new IllegalArgumentException();
    }
  }

  public boolean supportsFullDuplex()
  {
    return true;
  }

  public void terminate()
  {
    // Closes the mixer and then both wave devices. After this the mixer field still refers to the
    // closed mixer.
    mixer.closeMixer();
    JIWAudio.closeWaveIn();
    JIWAudio.closeWaveOut();
  }

  public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
  {
    JIWAudio.writeWaveOut(samples, samplesOff, samplesCnt);
  }

}
