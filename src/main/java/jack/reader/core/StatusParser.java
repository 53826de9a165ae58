package jack.reader.core;

import frame.ResponseFrame;

/**
 * rh06 2-byte status replies, which follow the ResponseFrame rules.
 */
public class StatusParser extends ResponseFrame {
}
