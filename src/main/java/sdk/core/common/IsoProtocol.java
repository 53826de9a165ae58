package sdk.core.common;

import app.protocol.frame.FrameParser;

/**
 * ru01 replies to ISO 18000-6B tag commands, which follow the FrameParser rules.
 */
public class IsoProtocol extends FrameParser {
}
