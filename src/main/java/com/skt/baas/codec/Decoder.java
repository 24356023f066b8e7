package com.skt.baas.codec;

/**
 * Generic decoder taking and returning Object.
 */
public interface Decoder {
  Object decode(Object source) throws DecoderException;
}
