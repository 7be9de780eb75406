package com.dormelio.groupware.audio.module;

import java.awt.Component;

/**
 * An interface to the audio hardware.
 */
public interface AudioSupport
{
	/** Flush the remaining raw audio data out the mike line. */
	void flushMike();

    /**
     * Open the audio mike for capture.
     *
     * @param bitrate the capture sample rate for the audio.
     *
     * @return the number of samples that will be placed in the audio data
     * when calling the readMike operation.
     */
	int openMike(int bitrate);

    /**
     * Close the audio mike.
     */
	void closeMike();

    /**
     * Establish the mike boost value.
     *
     * @param boost the boost value.
     */
    void setMikeBoost(int boost);

    /**
     * Return the mike boost value.
     *
     * @return the current boost value.
     */
    int getMikeBoost();

    /**
     * Establish the mike gain value.
     *
     * @param gain the gain value.
     */
    void setMikeGain(int gain);

    /**
     * Return the mike gain value.
     *
     * @return the current gain value. 
     */
    int getMikeGain();

    /**
     * Read the specified number of samples from the audio mike.
     *
     * @param buf the array of shorts to receive data from the microphone.
     * @param boff the index into the buffer at which the data is
     * written.
     * @param bsize the size of the requested amount of data to be read.
     */
	void readMike(short[] buf, int boff, int bsize);

	/** Frees operating system resources for audio. */
	void terminate();

    /**
     * Change the source from a multi-source supporting audio driver.
     *
     * @param source the name of the source to switch to. This is an
     * implementation specific string.
     */
    void setSource(String source);

    /**
     * Return the current source name.
     *
     * @return the current source name. This is an implementation specific
     * string.
     *
     * @see #setSource(String) setSource method.
     */
    String getSource();

    /**
     * Allow the implementation to initialize things that don't change.
     */
    void initialize();

    /**
     * Activate a dialog or other mechanism that allows the user to select
     * the audio source.
     *
     * @param owner the component to be used as a parent window.
     */
    void selectAudioSource(Component owner);

    /**
     * Establish a supporting component used as the parent for dialogs
     * if necessary.
     *
     * @param comp the supporting component.
     */
    void setOwner(Component comp);

    /**
     * Starts the audio playback channel.
     *
     * @param bitrate the playback sample rate for the audio.
     *
     * @return the size of the buffer to allocate, in samples.
     */
    int openSpkr(int bitrate);

    /**
     * Closes the audio playback channel.
     */
	void closeSpkr();

    /**
     * Return the playback channel volume level.
     *
     * @return the playback channel master volume level.
     */
	int getSpkrVolume();

    /**
     * Establish the playback channel volume level.
     *
     * @param level the playback channel master volume level.
     */
	void setSpkrVolume(int level);

    /**
     * Writes the given data of the specified size to the device.
     *
     * @param data the sample data to write to the device.
     * @param offset the position in the data to start writing.
     * @param size the number of samples to write.
     */
	void writeSpkr(short[] data, int offset, int size);

	/** Flush the remaining raw audio data out the speaker line. */
	void flushSpkr();

    /**
     * Returns true if the underlying platform supports full duplex audio, which
     * is the simultaneous capture and playback of audio data.
     *
     * @return true if the audio system supports full duplex audio, false
     *         otherwise.
     */
    boolean supportsFullDuplex();

    /**
     * Return true if the audio engine supports audio source selection
     * controls.
     *
     * @return true if the audio engine supports audio source selection
     *         controls.
     */
    boolean isSourceSelectionSupported();
}
