/*
 * Encoder narrowed to strings, failing with Commons Codec's EncoderException.
 */
package com.skt.baas.codec;

import org.apache.commons.codec.EncoderException;

public interface StringEncoder extends Encoder {
  String encode(String source) throws EncoderException;
}
