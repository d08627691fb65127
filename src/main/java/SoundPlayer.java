/*
 * Plays tone-format sounds and vibration through the Nokia APIs, and skips both while muted. One
 * Sound object is reused: a request plays at once when nothing is playing, and otherwise replaces
 * the current sound only if its priority is strictly higher. stopAll mutes and halts sound and
 * vibration, and unmute lets them play again.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {

    private volatile boolean	muted	 = false;
    private Sound				sound	 = null;
    private volatile int		priority = 0;

    public synchronized void setMuted(boolean mute) {
	muted = mute;
    }


    public void stopAll() {
	setMuted(true);
	if (sound != null)
	    sound.stop();
	DeviceControl.stopVibra();
    }

    public void unmute() {
	setMuted(false);
    }

    public void playSound(int prio, byte[] data, int count) {

	if (muted == false) {
	    try {
		if ((sound == null) || (sound.getState() != Sound.SOUND_PLAYING)) {
		    sound = new Sound(data, Sound.FORMAT_TONE);
		    sound.setGain(128);
		    sound.play(count);
		    priority = prio;
		} else {
		    // Equal priority is ignored: at priority 2, a request with 2 is dropped and one with 3
		    // takes over.
		    if (prio > priority) {
			sound.stop();
			sound.init(data, Sound.FORMAT_TONE);
			sound.play(count);
			priority = prio;
		    }
		}
	    } catch (Exception e) {
		// Lets any later request with a positive priority interrupt.
		priority = 0;
	    }

	}
    }

    public void playHexSound(int prio, String hexData, int count) {
	try {
	    playSound(prio, decodeHex(hexData), count);
	} catch (Exception e) {
	    System.out.print(e.getMessage());
	}
    }

    public void vibrate() {
	if (muted == false) {
	    try {
		DeviceControl.startVibra(100, 300);
	    } catch (Exception ex) {
	    }
	}
    }

    /**
     * Reads each character pair high digit first, so "1F" becomes 1*16+15 = 31.
     */
    private byte[] decodeHex(String hexData) {
	byte[] data = new byte[hexData.length() / 2];
	for (int i = 0; i < hexData.length(); i += 2) {
	    int value = 0;
	    char c = hexData.charAt(i + 1);
	    if ((c >= '0') && (c <= '9')) {
		value = c - '0';
	    } else if ((c >= 'A') && (c <= 'Z')) {
		value = c - 'A' + 10;
	    } else {
		value = c - 'a' + 10;
	    }
	    c = hexData.charAt(i);
	    if ((c >= '0') && (c <= '9')) {
		value += (c - '0') * 16;
	    } else if ((c >= 'A') && (c <= 'Z')) {
		value += (c - 'A' + 10) * 16;
	    } else {
		value += (c - 'a' + 10) * 16;
	    }
	    data[i / 2] = (byte) value;
	}
	return data;
    }
}
