package com.skt.baas.codec;

/**
 * Decoder specialised to byte arrays.
 */
public interface BinaryDecoder extends Decoder {
  byte[] decode(byte[] source) throws DecoderException;
}
