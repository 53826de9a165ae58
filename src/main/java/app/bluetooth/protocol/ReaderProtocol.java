/*
 * Runs a request/reply frame protocol with a reader over a Transport, one command at a time. Each
 * public operation builds a frame with buildFrame and hands it, with a Callback, to sendCommand or
 * sendCommandWithTimeout. Those store the callback, create a FrameAssembler and post a timeout on
 * the main looper. Incoming bytes go through the onData handler set up in connect: frames are
 * reassembled, collected for multi-frame replies and checked by buildError, then passed to the
 * stored callback, which maps them onto the caller's listener. Key press and release frames reach
 * the KeyListener both while idle and during a command. Commands are refused until the link
 * reports ready.
 */
package app.bluetooth.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.comm.ProtocolException;
import app.comm.Session;
import app.comm.Transport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Equality and hash code follow the wrapped Transport, so two instances over links that compare
 * equal are equal.
 */
public class ReaderProtocol implements Session {
    private Transport link;
    /**
     * True from the start of connect until the link reports ready or lost.
     */
    private boolean connecting;
    /**
     * Set only by onLinkReady and cleared only by onLinkLost; both send methods refuse to transmit
     * while it is false.
     */
    private boolean opened;
    /**
     * Non-null while a command awaits its reply; while null, incoming bytes are only compared
     * against the raw key frames.
     */
    private FrameAssembler assembler;

    private Handler mainHandler;

    /**
     * Collects status-34 frames for inventory; it is non-null only from the start of inventory
     * until its callback finishes, so such frames are dropped at any other time.
     */
    private List<ReaderFrame> replies;
    private List<ReaderFrame> infoReplies;

    /**
     * Callback of the single in-flight command; non-null means busy. Every completion path clears
     * it before calling it, so a callback may start the next command without being rejected as
     * busy.
     */
    private Callback pendingCallback;
    private KeyListener notifyListener;

    /**
     * Fires on the main looper when no reply ended the command in time. It drops the assembler so
     * later bytes are treated as idle traffic, and reports code -301 to the pending callback if
     * one is still set.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            assembler = null;
            Callback cb = pendingCallback;
            pendingCallback = null;
            ProtocolException err = new ProtocolException(-301, "Communicate timeout");
            if (cb != null) {
                cb.onResult(err, null);
            }
        }
    };

    /**
     * The Transport is only stored here; connect must be called to open it.
     */
    ReaderProtocol(Transport link) {
        this.link = link;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Payload of exactly one byte.
     */
    private static Payload wrapByte(final byte value) {
        return new Payload() {
            @Override
            public int getLength() {
                return 1;
            }

            @Override
            public byte[] getBytes() {
                return new byte[] { value };
            }
        };
    }

    /**
     * Two bytes, high byte first: 0x0102 becomes {0x01, 0x02}.
     */
    private static Payload wrapShort(final short value) {
        return new Payload() {
            @Override
            public int getLength() {
                return 2;
            }

            @Override
            public byte[] getBytes() {
                return new byte[] { (byte) (value >> 8), (byte) value };
            }
        };
    }

    /**
     * Returns the caller's array itself; buildFrame copies its bytes into the frame right away.
     */
    private static Payload wrapBytes(final byte[] value) {
        return new Payload() {
            @Override
            public int getLength() {
                return value.length;
            }

            @Override
            public byte[] getBytes() {
                return value;
            }
        };
    }

    /**
     * err is null on success; reply is null when no frame ended the command (not opened, busy or
     * timed out).
     */
    interface Callback {
        void onResult(ProtocolException err, ReaderFrame reply);
    }

    @Override
    public void disconnect() {
        // Only closes the transport; opened stays as it is until the transport reports onLinkLost.
        link.close();
    }

    @Override
    public void connect(Context ctx, final StateHandler listener) {
        // Set before init so isConnecting reports true while the link comes up.
        connecting = true;
        link.init(ctx, new Transport.TransportEventHandler() {
            @Override
            public void onLinkLost() {
                connecting = false;
                opened = false;
                if (listener != null) {
                    listener.onLinkLost();
                }
                // The in-flight command is dropped without its callback being called. The posted
                // timeout is not removed here, so it still runs later and finds no callback.
                pendingCallback = null;
            }

            @Override
            public void onData(byte[] data) {
                // With no command pending, only an exact match with one of the two key frames does
                // anything; any other bytes are discarded.
                if (assembler == null) {
                    int key = keyEvent(data);
                    if (key == KEY_PRESSED) {
                        if (notifyListener != null) {
                            notifyListener.onKeyPressed();
                        }
                    } else if (key == KEY_RELEASED) {
                        if (notifyListener != null) {
                            notifyListener.onKeyReleased();
                        }
                    }
                    return;
                }

                // The result selects the branches below: FrameAssembler.MORE, a value of zero or
                // less ending the reply, or FrameAssembler.KEY_EVENT.
                int ret = assembler.feed(data);
                if (ret == FrameAssembler.MORE) {
                    // a complete frame is ready and more may follow
                    do {
                        ReaderFrame packet = assembler.takeFrame();
                        // Status 34 frames are inventory records. They are kept if inventory
                        // created the list, and a frame of type 3 completes the command with that
                        // frame as its reply.
                        if (packet.getStatus() == 34) {
                            if (replies != null) {
                                replies.add(packet);
                            }
                            if (packet.getType() == 3) {
                                mainHandler.removeCallbacks(timeoutTask);
                                if (pendingCallback != null) {
                                    Callback cb = pendingCallback;
                                    pendingCallback = null;
                                    cb.onResult(null, packet);
                                }
                            }
                        } else if (packet.getStatus() == 37) {
                            if (infoReplies != null) {
                                infoReplies.add(packet);
                            }
                            if (packet.getType() == 3) {
                                mainHandler.removeCallbacks(timeoutTask);
                                if (pendingCallback != null) {
                                    Callback cb = pendingCallback;
                                    pendingCallback = null;
                                    cb.onResult(null, packet);
                                }
                            }
                        } else if (packet.getStatus() == -21) {
                            if (packet.getData()[0] == 0x01) {
                                if (notifyListener != null) {
                                    notifyListener.onKeyPressed();
                                }
                            } else if (packet.getData()[0] == 0x00) {
                                if (notifyListener != null) {
                                    notifyListener.onKeyReleased();
                                }
                            }
                        } else {
                            mainHandler.removeCallbacks(timeoutTask);
                            if (pendingCallback != null) {
                                Callback cb = pendingCallback;
                                pendingCallback = null;
                                cb.onResult(buildError(ret, false, packet), packet);
                            }
                        }
                        // Feeding an empty array makes the assembler yield the next frame it
                        // already holds, so the loop drains every buffered frame before returning.
                        ret = assembler.feed(new byte[] {});
                    } while (ret == FrameAssembler.MORE);
                }

                // The reply has ended. In strict mode the final frame is still collected if it is
                // a type-3 inventory frame or a status-37 frame whose only data byte is 0x1F. The
                // strict flag also reaches buildError, where it changes how a 0x15 code is
                // treated.
                if (ret <= 0) {
                    boolean strict = assembler.isStrict();
                    ReaderFrame packet = assembler.takeFrame();
                    if (strict) {
                        if (packet.getStatus() == 34 && packet.getType() == 3) {
                            if (replies != null) {
                                replies.add(packet);
                            }
                        } else if (packet.getStatus() == 37 && packet.getData().length == 1 && packet.getData()[0] == 0x1F) {
                            if (infoReplies != null) {
                                infoReplies.add(packet);
                            }
                        }
                    }
                    assembler = null;
                    mainHandler.removeCallbacks(timeoutTask);
                    if (pendingCallback != null) {
                        Callback cb = pendingCallback;
                        pendingCallback = null;
                        cb.onResult(buildError(ret, strict, packet), packet);
                    }
                }

                // A key frame during a command: the assembler is dropped only if no callback
                // waits, so a pending reply can still be assembled after the key event.
                if (ret == FrameAssembler.KEY_EVENT) {
                    ReaderFrame packet = assembler.takeFrame();
                    if (pendingCallback == null) {
                        assembler = null;
                    }
                    if (packet.getData()[0] == 0x01) {
                        if (notifyListener != null) {
                            notifyListener.onKeyPressed();
                        }
                    } else if (packet.getData()[0] == 0x00) {
                        if (notifyListener != null) {
                            notifyListener.onKeyReleased();
                        }
                    }
                }
            }

            @Override
            public void onLinkReady() {
                connecting = false;
                opened = true;
                // Any leftover callback is cleared so the new link starts idle.
                pendingCallback = null;
                if (listener != null) {
                    listener.onLinkReady();
                }
            }
        });
    }

    @Override
    public void getBand(final BandListener listener) {
        sendCommand(buildFrame((byte) 6), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onBand(err.getCode(), (byte) 0x00);
                } else {
                    listener.onBand(0, dat.getData()[0]);
                }
            }
        });
    }

    @Override
    public void getBattery(final BatteryListener listener) {
        sendCommand(buildFrame((byte) -30), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onBattery(err.getCode(), 0);
                } else {
                    listener.onBattery(0, dat.getData()[0]);
                }
            }
        });
    }

    @Override
    public void getBuzzer(final BuzzerListener listener) {
        sendCommand(buildFrame((byte) -26), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onBuzzer(err.getCode(), (byte) 0x00);
                } else {
                    listener.onBuzzer(0, dat.getData()[0]);
                }
            }
        });
    }

    @Override
    public void getLights(final LightsListener listener) {
        sendCommand(buildFrame((byte) -24), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onLights(err.getCode(), (byte) 0x00, (byte) 0x00, (byte) 0x00);
                } else {
                    // Reads three consecutive data bytes, so the reply must carry at least three.
                    listener.onLights(0, dat.getData()[0], dat.getData()[1], dat.getData()[2]);
                }
            }
        });
    }

    @Override
    public void getPower(final PowerListener listener) {
        sendCommand(buildFrame((byte) 21), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onPower(err.getCode(), (byte) 0x00);
                } else {
                    // Big-endian unsigned 16-bit value divided by ten and cast to byte. For
                    // example, 0x00 0xFA gives 250, reported as 25. Quotients above 127 wrap in
                    // the cast.
                    int value = ((dat.getData()[0] & 0xFF) << 8) | (dat.getData()[1] & 0xFF);
                    listener.onPower(0, (byte) (value / 10));
                }
            }
        });
    }

    @Override
    public void getQuery(final QueryListener listener) {
        sendCommand(buildFrame((byte) 13), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onQuery(err.getCode(), (byte) 0x00, (byte) 0x00, (byte) 0x00);
                } else {
                    // Unpacks bits: data[0] bits 0-1, data[1] bit 7, and data[1] bits 3-6. For
                    // example, data[1] = 0xA0 gives 1 and 4, the inverse of setQuery.
                    listener.onQuery(0, (byte) (dat.getData()[0] & 0x03), (byte) ((dat.getData()[1] & 0x80) >> 7), (byte) ((dat.getData()[1] & 0x78) >> 3));
                }
            }
        });
    }

    @Override
    public void getSerialNumber(final SerialNumberListener listener) {
        sendCommand(buildFrame((byte) -22), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onSerialNumber(err.getCode(), 0L);
                } else {
                    // big-endian unsigned 32-bit value
                    long value = ((dat.getData()[0] & 0xFF) << 24 | (dat.getData()[1] & 0xFF) << 16 | (dat.getData()[2] & 0xFF) << 8 | (dat.getData()[3] & 0xFF)) & 0xFFFFFFFFL;
                    // In the line above, the int shifts turn negative when the top byte is 0x80 or
                    // more. The 0xFFFFFFFFL mask restores the unsigned value, so 0xFF 0x00 0x00
                    // 0x01 becomes 4278190081.
                    listener.onSerialNumber(0, value);
                }
            }
        });
    }

    @Override
    public void getVersion(final VersionListener listener) {
        sendCommand(buildFrame((byte) 3, wrapByte((byte) 5)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onVersion(err.getCode(), null);
                } else {
                    // Data bytes are decoded with the platform default charset; trim removes
                    // leading and trailing characters up to U+0020.
                    listener.onVersion(0, new String(dat.getData()).trim());
                }
            }
        });
    }

    @Override
    public void kill(final KillListener listener, byte[] keyA, byte[] keyB) {
        // Payload layout: keyA bytes as given, a two-byte big-endian length of keyB, then keyB
        // itself.
        sendCommand(buildFrame((byte) 101, wrapBytes(keyA), wrapShort((short) keyB.length), wrapBytes(keyB)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onKill(err.getCode());
                } else {
                    listener.onKill(0);
                }
            }
        });
    }

    @Override
    public void flashLed(final LedListener listener, byte[] keyA, byte[] keyB) {
        // Same key layout as kill, followed by one byte and two shorts with fixed values.
        sendCommand(buildFrame((byte) -19, wrapBytes(keyA), wrapShort((short) keyB.length), wrapBytes(keyB), wrapByte((byte) 3), wrapShort((short) 1), wrapShort((short) 1)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onLed(err.getCode());
                } else {
                    listener.onLed(0);
                }
            }
        });
    }

    @Override
    public void lock(final LockListener listener, byte[] key, byte[] data, byte reserved, byte times) {
        // Key, two-byte length of data, data, then reserved and times as the last two bytes.
        sendCommand(buildFrame((byte) -126, wrapBytes(key), wrapShort((short) data.length), wrapBytes(data), wrapBytes(new byte[] { reserved, times })), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onLock(err.getCode());
                } else {
                    listener.onLock(0);
                }
            }
        });
    }

    @Override
    public void read(final ReadListener listener, byte[] key, byte[] info, byte area, short begin, short length) {
        // The same key/length/info prefix as kill, then area, begin and length; on success the
        // listener gets the reply's data array unchanged.
        sendCommand(buildFrame((byte) 41, wrapBytes(key), wrapShort((short) info.length), wrapBytes(info), wrapByte(area), wrapShort(begin), wrapShort(length)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onBlock(err.getCode(), null);
                } else {
                    listener.onBlock(0, dat.getData());
                }
            }
        });
    }

    @Override
    public void readWithLed(final DataListener listener, byte[] key, byte[] info, byte format, short begin, short length, byte reserved, byte duration) {
        // The timeout grows by 200 ms per duration unit, with 3000 ms used for zero.
        // sendCommandWithTimeout adds another 3000 ms, so duration 10 waits 5000 ms and duration 0
        // waits 6000 ms.
        long timeout = 200L * duration;
        if (timeout == 0L) {
            timeout = 3000L;
        }
        sendCommandWithTimeout(buildFrame((byte) 57, wrapBytes(key), wrapShort((short) info.length), wrapBytes(info), wrapByte(format), wrapShort(begin), wrapShort(length), wrapByte(reserved), wrapByte(duration)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onData(err.getCode(), null);
                } else {
                    listener.onData(0, dat.getData());
                }
            }
        }, timeout);
    }

    @Override
    public void select(final SelectListener listener, byte[] data) {
        // The empty leading payload adds no bytes, so the frame carries data alone.
        sendCommand(buildFrame((byte) 12, wrapBytes(new byte[] {}), wrapBytes(data)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onSelect(err.getCode());
                } else {
                    listener.onSelect(0);
                }
            }
        });
    }

    @Override
    public void setBand(final SetBandListener listener, byte code) {
        sendCommand(buildFrame((byte) 7, wrapByte(code)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onBandSet(err.getCode());
                } else {
                    listener.onBandSet(0);
                }
            }
        });
    }

    @Override
    public void setBuzzer(final SetBuzzerListener listener, byte code) {
        sendCommand(buildFrame((byte) -29, wrapByte(code)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onBuzzerSet(err.getCode());
                } else {
                    listener.onBuzzerSet(0);
                }
            }
        });
    }

    @Override
    public void setLights(final SetLightsListener listener, byte typeA, byte typeB, byte typeC) {
        sendCommand(buildFrame((byte) -25, wrapByte(typeA), wrapByte(typeB), wrapByte(typeC)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onLightsSet(err.getCode());
                } else {
                    listener.onLightsSet(0);
                }
            }
        });
    }

    @Override
    public void setPower(final SetPowerListener listener, byte code) {
        // The inverse of getPower's division: code 25 is sent as the big-endian short 250.
        sendCommand(buildFrame((byte) 22, wrapShort((short) (code * 10))), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onPowerSet(err.getCode());
                } else {
                    listener.onPowerSet(0);
                }
            }
        });
    }

    @Override
    public void setQuery(final SetQueryListener listener, byte timesA, byte timesB, byte timesC) {
        // Values outside 0-3, 0-1 and 0-15 are rejected with -101 and nothing is sent. Otherwise
        // timesA=2, timesB=1, timesC=4 encode as 0xE2 (the top three bits are forced on) and 0xA0.
        if (timesA >= 0 && timesA <= 3 && timesB >= 0 && timesB <= 1 && timesC >= 0 && timesC <= 15) {
            sendCommand(buildFrame((byte) 14, wrapByte((byte) (timesA | 0xE0)), wrapByte((byte) ((0 | (timesB << 7)) | (timesC << 3)))), new Callback() {
                @Override
                public void onResult(ProtocolException err, ReaderFrame dat) {
                    if (err != null) {
                        listener.onQuerySet(err.getCode());
                    } else {
                        listener.onQuerySet(0);
                    }
                }
            });
        } else {
            listener.onQuerySet(-101);
        }
    }

    @Override
    public void setName(final SetNameListener listener, byte[] data) {
        sendCommand(buildFrame((byte) -27, wrapBytes(data)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onNameSet(err.getCode());
                } else {
                    listener.onNameSet(0);
                }
            }
        });
    }

    @Override
    public void inventory(final InventoryListener listener) {
        // Created before sending so that every status-34 frame arriving until the terminal frame
        // is collected.
        replies = new ArrayList<>();
        sendCommand(buildFrame((byte) 34), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onRecords(err.getCode(), null);
                } else {
                    // Each collected frame becomes one Reading; a reply with no records yields an
                    // empty list, not null.
                    List<Reading> adapted = new ArrayList<>();
                    if (replies != null && replies.size() > 0) {
                        for (ReaderFrame packet : replies) {
                            adapted.add(parseReading(packet));
                        }
                    }
                    listener.onRecords(0, adapted);
                }
                // Cleared after both outcomes, so status-34 frames arriving later are not kept.
                replies = null;
            }
        });
    }

    @Override
    public void write(final WriteListener listener, byte[] key, byte[] info, byte format, short begin, short length, byte[] data) {
        sendCommand(buildFrame((byte) 70, wrapBytes(key), wrapShort((short) info.length), wrapBytes(info), wrapByte(format), wrapShort(begin), wrapShort(length), wrapBytes(data)), new Callback() {
            @Override
            public void onResult(ProtocolException err, ReaderFrame dat) {
                if (err != null) {
                    listener.onWrite(err.getCode());
                } else {
                    listener.onWrite(0);
                }
            }
        });
    }

    @Override
    public void setKeyListener(KeyListener listener) {
        // May be null; key frames are then ignored.
        notifyListener = listener;
    }

    private static final int KEY_PRESSED = 1;
    private static final int KEY_RELEASED = 0;

    /**
     * Returns null to mean success. A negative ret, or a reply with no data bytes, is a -303
     * failure even for a successful status. Only status -1 is decoded by its first data byte: 0x15
     * with strict set yields null, so an inventory ending that way succeeds with the records
     * already collected. 0x0E, 0x1F and other codes map to -101, -205 and -204.
     */
    private ProtocolException buildError(int ret, boolean strict, ReaderFrame packet) {

        if (ret < 0) {
            return new ProtocolException(-303, "Communicate failed");
        } else if (packet.getData() == null || packet.getData().length <= 0) {
            return new ProtocolException(-303, "Info content of reply is null");
        }

        if (packet.getStatus() == -1) {
            byte[] stat = packet.getData();
            switch (stat[0] & 0xFF) {
                case 0x15:
                    if (!strict) {
                        return new ProtocolException(-204, "No tag");
                    }
                    break;
                case 0x0E:
                    return new ProtocolException(-101, "Invalid parameter");
                case 0x1F:
                    return new ProtocolException(-205, "Low power");
                default:
                    return new ProtocolException(-204, "Operate failed" + String.format("", packet.getData()[0]));
            }
        }
        return null;
    }

    /**
     * Compares the whole chunk exactly, so a key frame split across chunks or joined with other
     * bytes returns -1 and is ignored.
     */
    private int keyEvent(byte[] data) {
        if (Arrays.equals(new byte[] { (byte) 0xBB, 0x02, (byte) 0xEB, 0x00, 0x01, 0x01, 0x7E, (byte) 0xC9, (byte) 0xFB }, data)) {
            return KEY_PRESSED;
        } else if (Arrays.equals(new byte[] { (byte) 0xBB, 0x02, (byte) 0xEB, 0x00, 0x01, 0x00, 0x7E, (byte) 0xFA, (byte) 0xCA }, data)) {
            return KEY_RELEASED;
        }
        return -1;
    }

    // combines both channel levels into one value in dB, rounded up to one decimal
    private float parseSignal(byte[] signal) {
        // Stays 0 if anything in the try block throws.
        float ret = 0f;
        int ampOne = signal[0] & 0xFF;
        int ampTwo = signal[1] & 0xFF;
        int attOne = signal[2] & 0xFF;
        int attTwo = signal[3] & 0xFF;

        double sigOne = 0;
        double sigTwo = 0;

        double sigRet = 0;
        try {
            // Each channel is turned into a dB level from its amplitude byte minus its attenuation
            // byte and two fixed offsets, then converted back to a linear amplitude.
            sigOne = 20 * Math.log10(ampOne) - attOne - 33 - 30;
            sigTwo = 20 * Math.log10(ampTwo) - attTwo - 33 - 30;

            sigOne = Math.pow(10, (sigOne / 20));
            sigTwo = Math.pow(10, (sigTwo / 20));

            // Root-sum-square of the two linear values, converted back to dB.
            sigRet = Math.sqrt(Math.pow(sigOne, 2) + Math.pow(sigTwo, 2));
            sigRet = 20 * Math.log10(sigRet);

            // RoundingMode.UP rounds away from zero. Two channels with amplitude 100 and
            // attenuation 0 give -23 dB each, combined -19.99, stored as -20.0. If both amplitudes
            // are 0 the sum is negative infinity, BigDecimal throws NumberFormatException, and the
            // result stays 0.
            ret = new BigDecimal(sigRet).setScale(1, RoundingMode.UP).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Data layout is two pc bytes, then epc, then four signal bytes. For example, 18 bytes give a
     * 12-byte epc.
     */
    private Reading parseReading(ReaderFrame packet) {
        byte[] pc = new byte[2];
        byte[] epc;
        if (packet.getData().length - pc.length - 4 > 0) {
            epc = new byte[packet.getData().length - pc.length - 4];
        } else {
            epc = new byte[0];
        }
        byte[] signal = new byte[4];

        System.arraycopy(packet.getData(), 0, pc, 0, pc.length);
        System.arraycopy(packet.getData(), pc.length, epc, 0, epc.length);
        // The signal always comes from the last four bytes. With six or fewer bytes, epc is empty
        // and the signal may overlap pc; fewer than four bytes makes arraycopy throw.
        System.arraycopy(packet.getData(), packet.getData().length - signal.length, signal, 0, signal.length);

        float rssi = parseSignal(signal);

        return new Reading(pc, epc, rssi);
    }

    /**
     * The not-opened check comes before the busy check. Either refusal calls the listener
     * immediately and leaves the in-flight command's state untouched.
     */
    private void sendCommand(byte[] buff, Callback listener) {
        if (!opened) {
            listener.onResult(new ProtocolException(-201, "Device not opened"), null);
            return;
        } else if (pendingCallback != null) {
            listener.onResult(new ProtocolException(-202, "Device busy"), null);
            return;
        }
        pendingCallback = listener;
        // replies to commands 34 and 37 arrive in several frames
        if (buff[2] == 34 || buff[2] == 37) {
            // buff[2] is the command byte written by buildFrame; strict mode marks the multi-frame
            // replies.
            assembler = new FrameAssembler(true);
        } else {
            assembler = new FrameAssembler(false);
        }
        // The fixed 2000 ms timeout is cancelled by whichever onData path completes the command.
        mainHandler.postDelayed(timeoutTask, 2000L);
        link.send(buff);
    }

    /**
     * Same as sendCommand, except the timeout is the caller's value plus 3000 ms.
     */
    private void sendCommandWithTimeout(byte[] buff, Callback listener, long timeout) {
        if (!opened) {
            listener.onResult(new ProtocolException(-201, "Device not opened"), null);
            return;
        }
        if (pendingCallback != null) {
            listener.onResult(new ProtocolException(-202, "Device busy"), null);
            return;
        }
        pendingCallback = listener;
        if (buff[2] == 34 || buff[2] == 37) {
            assembler = new FrameAssembler(true);
        } else {
            assembler = new FrameAssembler(false);
        }
        mainHandler.postDelayed(timeoutTask, timeout + 3000L);
        link.send(buff);
    }

    // frame: head, mode, command, payload length, payload, tail, checksum
    private byte[] buildFrame(byte command, Payload... dat) {
        // Sum of the payload lengths, which is also written as the two-byte length field.
        short size = 0;
        for (Payload dt : dat) {
            size += dt.getLength();
        }
        // The 8 extra bytes are head, mode, command, the two length bytes, tail and the two
        // checksum bytes.
        ByteBuffer buff = ByteBuffer.allocate(size + 8);
        buff.put((byte) 0xBB);
        buff.put((byte) 0x00);
        buff.put(command);
        // ByteBuffer writes big-endian by default, so the length goes high byte first.
        buff.putShort(size);
        for (Payload data : dat) {
            buff.put(data.getBytes());
        }
        buff.put((byte) 0x7E);
        // Covers size + 5 bytes starting at index 1: mode, command, length, payload and tail,
        // without the head. With an empty payload the frame is 8 bytes and the checksum covers
        // indexes 1 to 5.
        int crc = Checksum.compute(buff.array(), 1, size + 5);
        // Only the low 16 bits of the result are written, high byte first.
        buff.putShort((short) crc);
        return buff.array();
    }

    @Override
    public int getRssi() {
        return link.getRssi();
    }

    @Override
    public String getAddress() {
        return link.getAddress();
    }

    @Override
    public String getName() {
        return link.getName();
    }

    @Override
    public boolean isConnected() {
        // Reflects only the last link ready/lost event.
        return opened;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReaderProtocol) {
            // Any object that is not a ReaderProtocol is unequal.
            return ((ReaderProtocol) obj).link.equals(link);
        }
        return super.equals(obj);
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also compares only the link.
        return link.hashCode();
    }

    /**
     * getLength must equal getBytes().length, because buildFrame sizes the buffer from getLength
     * before copying the bytes.
     */
    interface Payload {
        int getLength();

        byte[] getBytes();
    }
}
