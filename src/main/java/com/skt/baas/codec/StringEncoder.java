package com.skt.baas.codec;

/**
 * Encoder specialised to strings.
 */
public interface StringEncoder extends Encoder {
  String encode(String source) throws EncoderException;
}
