/*
 * Decoder narrowed to strings, failing with Commons Codec's DecoderException.
 */
package com.skt.baas.codec;

import org.apache.commons.codec.DecoderException;

public interface StringDecoder extends Decoder {
  String decode(String source) throws DecoderException;
}
