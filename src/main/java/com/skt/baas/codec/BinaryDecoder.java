/*
 * Decoder narrowed to byte arrays, failing with Commons Codec's DecoderException.
 */
package com.skt.baas.codec;

import org.apache.commons.codec.DecoderException;

public interface BinaryDecoder extends Decoder {
  byte[] decode(byte[] source) throws DecoderException;
}
