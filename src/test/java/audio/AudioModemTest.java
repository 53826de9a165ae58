/*
 * Checks how RfidReader reads replies over the jack link against a scripted device. Each test sets
 * the bursts the device sends back for any command, calls readVersion, and compares the version or
 * the AudioException code. The device is plugged in before the reader opens and unplugged after it
 * closes.
 */
package audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.rfid.RfidReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.jack.JackDevice;

/** The jack link and the reply rules, with a reader that answers each command with the bursts a test sets. */
@RunWith(RobolectricTestRunner.class)
public class AudioModemTest {
    private static final byte[] VERSION = {1, 4, 1, 0, 1, 2, 5, 0x0D};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Scripted device = new Scripted();
    private RfidReader reader;

    /**
     * Answers every command the same way, sending each burst in order; the command and its data
     * are not looked at.
     */
    static class Scripted extends JackDevice {
        byte[][] bursts = {};

        Scripted() {
            super(2, 4);
        }

        @Override
        protected void onCommand(byte cmd, byte[] data) {
            for (byte[] burst : bursts) {
                send(burst);
            }
        }
    }

    @Before
    public void plugIn() {
        device.plugIn(app);
        reader = new RfidReader(app, 1);
        reader.open();
    }

    @After
    public void unplug() {
        reader.close();
        device.unplug(app);
    }

    /**
     * Returns 0 when readVersion succeeds, otherwise the code of its AudioException.
     */
    private int versionCode() {
        try {
            reader.readVersion();
            return 0;
        } catch (AudioException e) {
            return e.getCode();
        }
    }

    @Test
    public void replyIsHeardPastANoiseBurst() throws Exception {
        // A two-byte burst arrives first, and the version frame after it is still found.
        device.bursts = new byte[][] {{0x55, 0x13}, VERSION};
        assertEquals(0x00010205, reader.readVersion());
    }

    @Test
    public void corruptWrongOrMissingRepliesAreReadFailures() {
        byte[] corrupt = VERSION.clone();
        corrupt[7]++;
        // Each case expects -303: the version frame with its last byte raised by one, a different
        // frame, and no reply at all.
        device.bursts = new byte[][] {corrupt};
        assertEquals(-303, versionCode());
        device.bursts = new byte[][] {{1, 4, 6, 0, 1, 2, 5, 0x12}};
        assertEquals(-303, versionCode());
        device.bursts = new byte[][] {};
        assertEquals(-303, versionCode());
    }

    @Test
    public void noAckReplyIsMinus203() {
        device.bursts = new byte[][] {{(byte) 0xFE, 1, 0}};
        assertEquals(-203, versionCode());
    }
}
