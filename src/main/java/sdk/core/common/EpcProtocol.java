package sdk.core.common;

import app.protocol.frame.FrameParser;

/**
 * ru01 replies to EPC Gen2 tag commands, which follow the FrameParser rules.
 */
public class EpcProtocol extends FrameParser {
}
