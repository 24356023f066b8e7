package com.skt.baas.codec;

/**
 * Decoder specialised to strings.
 */
public interface StringDecoder extends Decoder {
  String decode(String source) throws DecoderException;
}
