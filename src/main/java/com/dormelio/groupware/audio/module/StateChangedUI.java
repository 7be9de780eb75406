/*
 * Copies one audio engine change into the bean's level controls. Depending on the change the event
 * names, run reads the engine's current mike gain or speaker volume and sets the matching slider,
 * showing an error dialog if this throws.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;

import javax.swing.JOptionPane;

/**
 * Updates the bean's mike and speaker level controls after an engine change.
 */
class StateChangedUI implements Runnable
	{
	private AudioEngine.ChangeEvent event;
	private final AudioBean bean;

	public StateChangedUI( AudioBean bean, AudioEngine.ChangeEvent e )
		{
		this.bean = bean;
		this.event = e;
		}

	public void run()
		{
		// The event source must be an Integer change code or the cast throws; any other code is
		// ignored.
		switch ( ((Integer) event.getSource()).intValue() )
			{
			case AudioEngine.ChangeEvent.MIKE_GAIN: // mike gain changed
				try
					{
					int mikeGain = bean.engine.getMikeGain();
					// A negative gain shows as 0 with the control disabled: -1 gives 0 disabled,
					// while 7 gives 7 enabled.
					if ( mikeGain < 0 )
						{
						bean.mikeLevel.setValue(0);
						bean.mikeLevel.setEnabled(false);
						}
					else
						{
						bean.mikeLevel.setValue(mikeGain);
						bean.mikeLevel.setEnabled(true);
						}
					}
				catch ( Exception e )
					{
					Debug.exception(this, "stateChanged", e, false);
					ModalDialog.showMessageDialog(
						null,
						AudioBean.i18n.getString("AudioBean.cantSetMikeGainMsg"),
						AudioBean.i18n.getString("AudioSystem.errorTitle"),
						JOptionPane.ERROR_MESSAGE
					);
					}
				break;

			case AudioEngine.ChangeEvent.SPKR_VOLUME: // speaker volume changed
				try
					{
					// Volume is passed straight through, without the negative check used for mike
					// gain.
					bean.spkrLevel.setValue(bean.engine.getSpkrVolume());
					}
				catch ( Exception e )
					{
					Debug.exception(this, "stateChanged", e, false);
					ModalDialog.showMessageDialog(
						null,
						AudioBean.i18n.getString("AudioBean.cantSetSpkrVolumeMsg"),
						AudioBean.i18n.getString("AudioSystem.errorTitle"),
						JOptionPane.ERROR_MESSAGE
					);
					}
				break;

			default:
				break;
			}
		}
}
