/*
 * Tests DeviceManager with both ends of the link in the test's hands: writeFrame is overridden to
 * record outgoing frames, and replies are fed in through onReceive. Requests report through Reply,
 * whose latch lets the test wait for a callback that may arrive on another thread. The tests cover
 * joining a reply from pieces, ignoring frames that are damaged or of another kind, the reply
 * timeout, and sending one request at a time.
 */
package com.evdazo.bleNfc.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The frame and request rules of the reader link, with the link's two ends in the test's hands. */
public class Bh04DeviceManagerTest {
    /**
     * Copy-on-write, because frames may be added on the sender thread while the test thread reads
     * them.
     */
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    /**
     * Every frame counts as written, and nothing is sent anywhere.
     */
    private final DeviceManager manager = new DeviceManager() {
        @Override
        protected boolean writeFrame(byte[] frame) {
            written.add(frame);
            return true;
        }
    };

    @Test
    public void aReplyIsJoinedFromPiecesAndOnlyTheRequestInFlightGetsIt() throws Exception {
        Reply reply = new Reply();
        manager.sendRawData(new byte[]{0x00, (byte) 0xB2}, reply);
        assertArrayEquals(frame(0x20, 0x00, 0xB2), written.get(0));

        // None of these three completes the request: an A3 frame, the answer with its check byte
        // flipped, and the answer's first three bytes.
        manager.onReceive(frame(0xA3, 0x00, 0x0A));
        byte[] answer = frame(0xA0, 0x00, 0x90, 0x00);
        byte[] damaged = answer.clone();
        damaged[damaged.length - 1] ^= 0x01;
        manager.onReceive(damaged);
        manager.onReceive(Arrays.copyOfRange(answer, 0, 3));
        assertEquals(1, reply.calls.getCount());
        manager.onReceive(Arrays.copyOfRange(answer, 3, answer.length));
        // The last piece completes the frame; the wait is only an upper bound.
        assertTrue(reply.calls.await(15, TimeUnit.SECONDS));
        assertTrue(reply.success);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, reply.data);

        Reply nak = new Reply();
        manager.sendSectorCommand(new byte[]{0x1B, 1, 2, 3, 4}, nak);
        // An A3 reply whose only data byte is 01 ends the sector command as a failure.
        manager.onReceive(frame(0xA3, 0x01));
        assertTrue(nak.calls.await(15, TimeUnit.SECONDS));
        assertFalse(nak.success);
    }

    @Test
    public void aRequestWithoutReplyFailsAtItsTimeoutAndItsLateReplyIsDropped() throws Exception {
        Reply reply = new Reply();
        long start = System.currentTimeMillis();
        manager.sendSectorCommand(new byte[]{0x60}, reply);
        assertTrue(reply.calls.await(15, TimeUnit.SECONDS));
        // The failure must not come earlier than REPLY_TIMEOUT, allowing 50 ms of slack.
        assertTrue(System.currentTimeMillis() - start >= DeviceManager.REPLY_TIMEOUT - 50);
        assertFalse(reply.success);
        assertNull(reply.data);

        // This reply comes after the timeout; the next request then completes with its own reply.
        manager.onReceive(frame(0xA3, 0x00, 0x00, 0x04));
        Reply next = new Reply();
        manager.sendSectorCommand(new byte[]{0x60}, next);
        manager.onReceive(frame(0xA3, 0x00, 0x00, 0x04));
        assertTrue(next.calls.await(15, TimeUnit.SECONDS));
        assertTrue(next.success);
        assertEquals(0, reply.calls.getCount());
    }

    @Test
    public void aSecondRequestGoesOutOnlyAfterTheFirstIsAnswered() throws Exception {
        Reply first = new Reply();
        Reply second = new Reply();
        manager.sendSectorCommand(new byte[]{0x60}, first);
        // Sent from another thread, because sendRawData waits while the first request holds the
        // slot.
        Thread sender = new Thread(() -> manager.sendRawData(new byte[]{0x00, (byte) 0xA4}, second));
        sender.start();
        // the second request waits for the slot the first holds
        until(() -> sender.getState() == Thread.State.TIMED_WAITING || sender.getState() == Thread.State.TERMINATED);
        assertEquals(1, written.size());

        manager.onReceive(frame(0xA3, 0x00, 0x0A));
        assertTrue(first.calls.await(15, TimeUnit.SECONDS));
        // Answering the first request lets the second frame out.
        until(() -> written.size() == 2);
        assertArrayEquals(frame(0x20, 0x00, 0xA4), written.get(1));
        assertEquals(1, second.calls.getCount());
        manager.onReceive(frame(0xA0, 0x00, 0x6A, 0x82));
        assertTrue(second.calls.await(15, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, second.data);
    }

    /**
     * Polls every millisecond and fails the test after 15 seconds.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(1)) {
            assertTrue("not in time", System.currentTimeMillis() < end);
        }
    }

    /** 02h | command | length | data | XOR of command to data. */
    private static byte[] frame(int command, int... data) {
        // The frame is five bytes longer than the data: start byte, command, two length bytes and
        // the check byte.
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) command;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            frame[4 + i] = (byte) data[i];
        }
        // XOR runs from the command up to the byte before the check: frame(0x20, 0x00, 0xB2) is 02
        // 20 00 02 00 B2 90.
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    private static class Reply implements DeviceManager.SectorCommandCallback {
        /**
         * One count, so await returns at the first result.
         */
        final CountDownLatch calls = new CountDownLatch(1);
        volatile boolean success;
        volatile byte[] data;

        @Override
        public void onResult(boolean isSuccess, byte[] result) {
            success = isSuccess;
            data = result;
            calls.countDown();
        }
    }
}
