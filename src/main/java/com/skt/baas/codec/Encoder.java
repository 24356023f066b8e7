package com.skt.baas.codec;

/**
 * Generic encoder taking and returning Object.
 */
public interface Encoder {
  Object encode(Object source) throws EncoderException;
}
