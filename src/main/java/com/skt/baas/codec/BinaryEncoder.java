/*
 * Encoder narrowed to byte arrays, failing with Commons Codec's EncoderException.
 */
package com.skt.baas.codec;

import org.apache.commons.codec.EncoderException;

public interface BinaryEncoder extends Encoder {
  byte[] encode(byte[] source) throws EncoderException;
}
