package jack.reader.core;

import frame.ResponseFrame;

/**
 * rh06 data replies, which follow the ResponseFrame rules.
 */
public class DataParser extends ResponseFrame {
}
