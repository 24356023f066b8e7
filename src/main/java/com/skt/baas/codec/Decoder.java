/*
 * Generic decode contract on Object, extended by the binary and string decoders.
 */
package com.skt.baas.codec;

import org.apache.commons.codec.DecoderException;

public interface Decoder {
  Object decode(Object source) throws DecoderException;
}
