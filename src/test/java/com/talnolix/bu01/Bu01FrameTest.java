package com.talnolix.bu01;

import static com.talnolix.bu01.Bu01Rig.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static testing.Screens.await;

import app.bluetooth.protocol.Reading;
import app.comm.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;

import standin.bu01.Bu01Reader;

/** The reply frames as ReaderProtocol, FrameAssembler and the transport take them. */
@RunWith(RobolectricTestRunner.class)
public class Bu01FrameTest {
    private final Bu01Rig rig = new Bu01Rig();
    private Session session;
    /**
     * Slot 0 holds the callback's code (null until it arrives) and slot 1 its value.
     */
    private final Object[] answer = new Object[2];

    @Before
    public void setUp() throws Exception {
        session = rig.link();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void twoFramesInOneNotification() {
        // With its own answers stopped, only the hand-built bytes reach the session.
        rig.reader.setAnswering(false);
        session.inventory((code, records) -> answer(code, records));
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        byte[] first = Bu01Reader.frame(2, 0x22, 0x30, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 10, 10, 10, 10);
        byte[] last = Bu01Reader.frame(3, 0x22, 0x30, 0x00, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 10, 10, 10, 10);
        both.write(first, 0, first.length);
        both.write(last, 0, last.length);
        // Both frames arrive in one notification. They must be split into two records with their
        // 12 data bytes each, in order.
        rig.reader.sendNotifications(both.toByteArray());
        await(() -> answer[0] != null);

        assertEquals(0, answer[0]);
        @SuppressWarnings("unchecked")
        List<Reading> records = (List<Reading>) answer[1];
        assertEquals(2, records.size());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, records.get(0).getData());
        assertArrayEquals(new byte[] { 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 }, records.get(1).getData());
        assertEquals(-50.0f, records.get(1).getValue(), 0.01f);
    }

    @Test
    public void badChecksumFailsTheCommand() {
        rig.reader.setAnswering(false);
        session.getBattery((code, battery) -> answer(code, battery));
        byte[] reply = Bu01Reader.frame(1, 0xE2, 80);
        // Flipping the lowest bit of the last byte spoils the frame's check, and the command fails
        // with -303.
        reply[reply.length - 1] ^= 0x01;
        rig.reader.sendNotifications(reply);
        await(() -> answer[0] != null);
        assertEquals(-303, answer[0]);
    }

    @Test
    public void errorStatusesGiveTheirCodes() {
        session.setBand(code -> answer(code, null), (byte) 0x00);
        // Each error status gives its own code: the band setting gives -101, and the select gives
        // -204.
        assertEquals(-101, next());

        session.select(code -> answer(code, null), new byte[12]);
        assertEquals(-204, next());

        rig.reader.tags().clear();
        session.inventory((code, records) -> answer(code, records));
        // With no tags in range the inventory still succeeds, with code 0 and an empty list, not
        // null.
        assertEquals(0, next());
        assertEquals(0, ((List<?>) answer[1]).size());

        rig.reader.setBattery(5);
        session.inventory((code, records) -> answer(code, records));
        // At battery level 5 the inventory fails with -205 and no list.
        assertEquals(-205, next());
        assertNull(answer[1]);
    }

    @Test
    public void silentReaderTimesOutAndFreesTheLink() {
        rig.reader.setAnswering(false);
        session.getBattery((code, battery) -> answer(code, battery));
        // No answer at 1900 ms, and -301 by 2100 ms. The timeout falls between the two.
        idleFor(1900);
        assertNull(answer[0]);
        idleFor(200);
        assertEquals(-301, answer[0]);

        rig.reader.setAnswering(true);
        // After the timeout the link takes new commands: the next battery request is answered
        // normally with 80.
        answer[0] = null;
        session.getBattery((code, battery) -> answer(code, battery));
        assertEquals(0, next());
        assertEquals(80, answer[1]);
    }

    private void answer(int code, Object value) {
        answer[0] = code;
        answer[1] = value;
    }

    private int next() {
        await(() -> answer[0] != null);
        int code = (Integer) answer[0];
        // Clearing the code lets the next call wait for a fresh answer rather than return the old
        // one.
        answer[0] = null;
        return code;
    }
}
