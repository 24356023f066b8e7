package com.skt.baas.codec;

/**
 * Encoder specialised to byte arrays.
 */
public interface BinaryEncoder extends Encoder {
  byte[] encode(byte[] source) throws EncoderException;
}
