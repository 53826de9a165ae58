/*
 * Drives an RFID reader module over the audio link provided by BaseReader. Each command builds an
 * OutgoingFrame from a type byte and a payload, sends it, and reads the reply through readFrame.
 * It then checks the reply length and the two status bytes, and calls endCommand in a finally
 * block. Commands first call ensureIdle, which refuses to run while continuous reading is on.
 * setContinuousRead(1) starts a polling thread that runs reportTags in a loop and hands each tag's
 * EPC and RSSI to the TagListener. readModel can switch on rssiMode, which changes how readTags
 * splits tag packets, and release switches it off.
 */
package app.rfid;

import android.content.Context;

import audio.AudioException;
import audio.BaseReader;
import app.protocol.frame.FrameParser;
import app.protocol.frame.OutgoingFrame;
import sdk.core.common.Checksum;
import sdk.core.common.EpcProtocol;
import sdk.core.common.IsoProtocol;
import log.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class RfidReader extends BaseReader {

    /**
     * Invoked from the polling thread for every parsed tag without a null check, so it must be set
     * before continuous reading starts.
     */
    private TagListener tagListener;

    /* enabled by readModel(); each tag packet then ends with 4 RSSI bytes */
    private boolean rssiMode = false;

    /**
     * Written by setContinuousRead and stop on the caller's thread and read by the polling loop on
     * its own thread; volatile lets the loop see the change to false and exit.
     */
    private volatile boolean reading;
    private Thread readThread;

    /**
     * Each new reader registers the frame parser and both tag protocols with ProtocolRegistry
     * before any command is sent.
     */
    public RfidReader(Context context, int volume) {
        super(context, volume, "", "");
        ProtocolRegistry.register(new FrameParser());
        ProtocolRegistry.register(new EpcProtocol());
        ProtocolRegistry.register(new IsoProtocol());
    }

    /**
     * Waits up to timeout for a reply and decodes it against the expected command byte. A non-zero
     * decode result becomes error -303 carrying that result, and an abort reply becomes -203;
     * otherwise the parser's length and payload are ready to use.
     */
    private FrameParser readFrame(int timeout, byte cmd) throws AudioException {
        byte[] reply = receive(timeout);
        FrameParser parser = new FrameParser();
        int result = parser.decodeChecked(reply, cmd);
        if (result != 0) {
            throw new AudioException(-303, "read failed: " + result);
        }
        if (parser.isAbort()) {
            throw new AudioException(-203, "reply noask");
        }
        return parser;
    }

    @Override
    protected void checkStatus(byte[] payload) throws AudioException {
        if (payload[0] != 0 || payload[1] != 0) {
            throw new AudioException(-204,
                    "device failed: " + Checksum.toHex(payload, 0, 2));
        }
    }

    public void killTag(int killPassword) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 19);
            // Sent big-endian, so 0x12345678 goes out as 12 34 56 78.
            frame.setPayload(new byte[] {(byte) (killPassword >> 24), (byte) (killPassword >> 16), (byte) (killPassword >> 8), (byte) killPassword});
            send(frame.toBytes());
            FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
            checkLength(parser.length, 2);
            checkStatus(parser.payload);
        } finally {
            endCommand();
        }
    }

    @Override
    protected synchronized void ensureIdle() throws AudioException {
        if (reading) {
            throw new AudioException(-202, "device is busy reading epc");
        }
        super.ensureIdle();
    }

    @Override
    public synchronized void release() {
        rssiMode = false;
        super.release();
    }



    public void setTagListener(TagListener callback) {
        tagListener = callback;
    }

    public void setContinuousRead(byte flag) throws AudioException {
        // Uses the base check only, skipping the busy-reading test, because this method is the one
        // that turns reading off.
        super.ensureIdle();
        try {
            if (flag != 1) {
                // Cleared before sending so the polling loop ends after its current round.
                reading = false;
                ReadStatus.reset();
                // Up to five attempts, returning on the first reply with an empty payload; if all
                // five fail, the errors are only logged and the method returns normally.
                for (int i = 0; i < 5; ++i) {
                    try {
                        OutgoingFrame frame = new OutgoingFrame((byte) 3);
                        frame.setPayload(new byte[] {flag});
                        send(frame.toBytes());
                        FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
                        checkLength(parser.getLength(), 0);
                        return;
                    } catch (AudioException e) {
                        Logger.error("set read epc status error: " + e.getMessage());
                    }
                }
            } else if (reading) {
                throw new AudioException(-202, "device is busy reading epc.");
            } else {
                // The flag is set and the thread started only after the device accepts the
                // command, so a failed start leaves reading false.
                OutgoingFrame frame = new OutgoingFrame((byte) 3);
                frame.setPayload(new byte[] {flag});
                send(frame.toBytes());
                FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
                checkLength(parser.length, 0);
                reading = true;
                readThread = new Thread() {

                    @Override
                    public void run() {
                        Logger.debug("");
                        // Each pass blocks in readTags for up to REPLY_TIMEOUT, so stopping takes
                        // effect after at most one such wait.
                        while (reading) {
                            reportTags((byte) 3);
                        }
                        Logger.debug("");
                    }
                };
                readThread.start();
            }
        } finally {
            endCommand();
        }
    }

    @Override
    public synchronized void stop() {
        // Cleared before the base stop so the polling loop sees it and exits.
        reading = false;
        super.stop();
    }

    /**
     * Bytes 0 and 1 are amplitudes, and bytes 2 and 3 are the matching gains. Each pair becomes
     * 20*log10(amp) - gain - 63 dB, and the two are combined as a root-sum-square in linear scale.
     * Example: 100, 100, 10, 10 gives -33 dB for each, -29.99 combined, which rounds to -30.0.
     */
    private static double computeRssi(byte[] payload) {
        int hi3 = (payload[0] & 0xFF);
        int lo3 = (payload[1] & 0xFF);
        int hi6 = (payload[2] & 0xFF);
        int lo6 = (payload[3] & 0xFF);
        try {
            double loss0 = 20.0 * Math.log10(hi3) - hi6 - 33.0 - 30.0;
            double loss1 = 20.0 * Math.log10(lo3) - lo6 - 33.0 - 30.0;
            double a = Math.pow(10.0, loss0 / 20.0);
            double b = Math.pow(10.0, loss1 / 20.0);
            double rssi = Math.sqrt(Math.pow(a, 2.0) + Math.pow(b, 2.0));
            double loss = 20.0 * Math.log10(rssi);
            BigDecimal bOne = new BigDecimal(loss);
            // UP rounds away from zero, so -50.01 becomes -50.1.
            bOne = bOne.setScale(1, RoundingMode.UP);
            return bOne.doubleValue();
        } catch (Exception e) {
            Logger.error("calculate rssi error: " + e.getMessage());
        }
        return 0.0;
    }

    /**
     * payload[0] is the tag count. Each tag is a length byte, packetLen bytes and one trailing
     * byte, hence the step of packetLen + 2. Example: [2, 3, a, b, c, x, 2, d, e, y] yields EPCs
     * abc and de, and offset goes 1, 6, 10.
     */
    private List<TagData> readTags(byte cmd) throws AudioException {
        try {
            List<TagData> results = new ArrayList<>();
            FrameParser parser = readFrame(REPLY_TIMEOUT, cmd);
            expectByte(parser.getLength(), 1);
            int cards = (parser.payload[0] & 0xFF);
            int offset = 1;
            // In RSSI mode packetLen must be at least 4; for instance 16 gives a 12-byte EPC
            // followed by 4 RSSI bytes.
            if (rssiMode) {
                for (int i = 0; i < cards; ++i) {
                    int expectLen1 = offset + 1;
                    expectByte(parser.getLength(), expectLen1);
                    int packetLen = (parser.payload[offset] & 0xFF);
                    // expect len = start + packetLen + end
                    expectByte(parser.getLength(), offset + packetLen + 2);
                    // the last 4 bytes of the packet are RSSI data, the rest is the EPC
                    byte[] epc = new byte[packetLen - 4];
                    System.arraycopy(parser.payload, expectLen1, epc, 0, epc.length);
                    byte[] rssi = new byte[4];
                    System.arraycopy(parser.payload, expectLen1 + packetLen - 4, rssi, 0, rssi.length);
                    TagData data = new TagData();
                    data.epc = epc;
                    data.rssi = computeRssi(rssi);
                    results.add(data);
                    offset += packetLen + 2;
                }
            } else {
                for (int i = 0; i < cards; ++i) {
                    int expectLen1 = offset + 1;
                    expectByte(parser.getLength(), expectLen1);
                    int packetLen = (parser.payload[offset] & 0xFF);
                    // expect len = start + packetLen + end
                    expectByte(parser.getLength(), offset + packetLen + 2);
                    byte[] epc = new byte[packetLen];
                    System.arraycopy(parser.payload, expectLen1, epc, 0, packetLen);
                    TagData data = new TagData();
                    data.epc = epc;
                    results.add(data);
                    offset += packetLen + 2;
                }
            }
            return results;
        } catch (AudioException e) {
            throw new AudioException(-401, "no tag");
        }
    }

    /**
     * Marks ReadStatus as reading, reads one reply for cmd and forwards each tag in order; rssi is
     * 0.0 unless rssiMode is set.
     */
    private void reportTags(byte cmd) {
        ReadStatus.setReading(true);
        try {
            List<TagData> epcList = readTags(cmd);
            for (TagData data : epcList) {
                tagListener.onTag(data.epc, data.rssi);
            }
        } catch (AudioException e) {
            // no tags in this round; keep polling
        }
    }

    /**
     * The reply is two status bytes, 8 TID bytes, then the EPC, so a 22-byte reply gives a 12-byte
     * EPC. The array is returned EPC first, TID second.
     */
    public byte[][] readEpcTid(int port) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 23);
            frame.setPayload(new byte[] {});
            send(frame.toBytes());
            FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
            expectByte(parser.length, 10);
            checkStatus(parser.payload);
            byte[] tid = new byte[8];
            byte[] epc = new byte[parser.length - 10];
            System.arraycopy(parser.payload, 2, tid, 0, tid.length);
            System.arraycopy(parser.payload, 10, epc, 0, epc.length);
            return new byte[][] {epc, tid};
        } finally {
            endCommand();
        }
    }

    /**
     * The payload is bank, one address byte and count. The reply is two status bytes followed by
     * the data read, which is returned without them.
     */
    public byte[] readBlock(byte bank, byte address, byte count) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 7);
            frame.setPayload(new byte[] {bank, address, count});
            send(frame.toBytes());

            FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
            expectByte(parser.length, 2);
            checkStatus(parser.payload);

            byte[] epc = new byte[parser.length - 2];
            System.arraycopy(parser.payload, 2, epc, 0, epc.length);
            return epc;
        } finally {
            endCommand();
        }
    }
    /**
     * Same command type 7 as readBlock, but the address is sent as two big-endian bytes (0x0102
     * goes out as 01 02), making the payload four bytes.
     */
    public byte[] readBlockAt(byte bank, short addr, byte count) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 7);
            frame.setPayload(new byte[] {
                bank,
                (byte) ((addr >> 8) & 0xFF),
                (byte) (addr & 0xFF),
                count});
            send(frame.toBytes());

            FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
            expectByte(parser.length, 2);
            checkStatus(parser.payload);

            byte[] epc = new byte[parser.length - 2];
            System.arraycopy(parser.payload, 2, epc, 0, epc.length);
            return epc;
        } finally {
            endCommand();
        }
    }

    /**
     * Uses the same command type 2 as readStatus, with one mode byte added. It expects a 3-byte
     * reply and does not check status bytes.
     */
    public void setMode(byte mode) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 2);
            frame.setPayload(new byte[] {mode});
            send(frame.toBytes());
            FrameParser parser = readFrame(BaseReader.REPLY_TIMEOUT, frame.type);
            checkLength(parser.length, 3);
        } finally {
            endCommand();
        }
    }

    /**
     * The payload is bank, address, count, then the value bytes; the reply must be exactly the two
     * zero status bytes.
     */
    public void writeBlock(byte bank, byte address, byte count, byte[] value) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 5);
            byte[] data = new byte[value.length + 3];
            data[0] = bank;
            data[1] = address;
            data[2] = count;
            System.arraycopy(value, 0, data, 3, value.length);
            frame.setPayload(data);
            send(frame.toBytes());
            FrameParser parser = readFrame(BaseReader.REPLY_TIMEOUT, frame.type);
            checkLength(parser.length, 2);
            checkStatus(parser.payload);
        } finally {
            endCommand();
        }
    }
    /**
     * The same layout as writeBlock, but with a two-byte big-endian address, so the value starts
     * at offset 4.
     */
    public void writeBlockAt(byte bank, short addr, byte count, byte[] value) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 5);
            byte[] data = new byte[value.length + 4];
            data[0] = bank;
            data[1] = (byte) ((addr >> 8) & 0xFF);
            data[2] = (byte) (addr & 0xFF);
            data[3] = count;
            System.arraycopy(value, 0, data, 4, value.length);
            frame.setPayload(data);
            send(frame.toBytes());
            FrameParser parser = readFrame(BaseReader.REPLY_TIMEOUT, frame.type);
            checkLength(parser.length, 2);
            checkStatus(parser.payload);
        } finally {
            endCommand();
        }
    }

    public void lockTag(int password, byte target, byte action) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 9);
            // Only target and action go into the payload.
            frame.setPayload(new byte[]{target, action});
            send(frame.toBytes());
            FrameParser parser = readFrame(BaseReader.REPLY_TIMEOUT, frame.type);
            checkLength(parser.length, 2);
            checkStatus(parser.payload);
        } finally {
            endCommand();
        }
    }

    public void selectTag(int password, byte[] epc) throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 21);
            // The payload is the 4-byte big-endian password followed by the EPC bytes.
            byte[] data = new byte[epc.length + 4];
            data[0] = (byte) ((password >> 24) & 0xFF);
            data[1] = (byte) ((password >> 16) & 0xFF);
            data[2] = (byte) ((password >> 8) & 0xFF);
            data[3] = (byte) (password & 0xFF);
            System.arraycopy(epc, 0, data, 4, epc.length);
            frame.setPayload(data);
            send(frame.toBytes());
            FrameParser parser = readFrame(BaseReader.REPLY_TIMEOUT, frame.type);
            checkLength(parser.length, 2);
            checkStatus(parser.payload);
        } finally {
            endCommand();
        }
    }

    /**
     * The only command wrapped in beginCommand and finishCommand. On success finishCommand runs
     * before returning, and the finally block then calls abortCommand and endCommand on every
     * path.
     */
    public int readVersion() throws AudioException {
        ensureIdle();
        beginCommand((byte) 1);
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 1);
            send(frame.toBytes());
            FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
            if (parser.length != 4) {
                throw new AudioException(-302, "invalid len: " + parser.length);
            }
            int version = 0;
            for (int i = 0; i < 4; ++i) {
                // Big-endian assembly: reply 01 02 03 04 yields 0x01020304.
                version |= (parser.payload[i] & 0xFF) << ((3 - i) * 8);
            }
            finishCommand();
            return version;
        } finally {
            abortCommand();
            endCommand();
        }
    }

    public String readModel() throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 6);
            send(frame.toBytes());
            FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
            expectByte(parser.length, 8);
            // Bytes are signed, so a value of 0x80 or more is negative and never enables the mode.
            // Nothing here clears the flag.
            if (parser.payload[7] > 50)  // model byte 7 above 50: tags carry RSSI bytes
                rssiMode = true;
            StringBuilder model = new StringBuilder();
            for (byte b : parser.payload) {
                // Each byte is cast straight to char, so a negative byte becomes a char in the
                // upper range rather than a Latin-1 character.
                model.append((char) b);
            }
            return model.toString();
        } finally {
            endCommand();
        }
    }

    /**
     * Index 0: (raw value - 360) * 2.5, clamped to 0..100.
     * Index 1: third payload byte as received.
     */
    public byte[] readStatus() throws AudioException {
        ensureIdle();
        try {
            OutgoingFrame frame = new OutgoingFrame((byte) 2);
            send(frame.toBytes());

            FrameParser parser = readFrame(REPLY_TIMEOUT, frame.type);
            checkLength(parser.length, 3);

            byte[] ret = new byte[2];
            int t1 = parser.payload[0] & 0xFF;
            int t2 = parser.payload[1] & 0xFF;
            // The raw value is byte0*100 + byte1; for example 4, 0 gives 400 and then
            // (400-360)*2.5 = 100, while 3, 80 gives 50. Anything below 360 clamps to 0.
            int temp1 = t1 * 100 + t2;
            double temp = temp1 - 360;
            temp *= 2.5;

            ret[0] = (byte) Math.min(Math.max(temp, 0.0), 100);
            ret[1] = parser.payload[2];

            return ret;
        } finally {
            endCommand();
        }
    }

    /**
     * onTag runs on the polling thread, not on the thread that called setContinuousRead.
     */
    public interface TagListener {

        void onTag(byte[] epc, double rssi);
    }

    /**
     * Filled by readTags; rssi keeps its default 0.0 when rssiMode is off.
     */
    public static class TagData {

        public byte[] epc;

        public double rssi;
    }
    /**
     * True once readModel has seen a model byte above 50, until release clears it.
     */
    public boolean isRssiMode() { return  rssiMode; }

}
