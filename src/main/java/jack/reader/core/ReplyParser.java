package jack.reader.core;

import frame.ResponseFrame;

/**
 * rh06 replies, which follow the ResponseFrame rules.
 */
public class ReplyParser extends ResponseFrame {
}
