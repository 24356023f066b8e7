/*
 * Generic encode contract on Object, extended by the binary and string encoders.
 */
package com.skt.baas.codec;

import org.apache.commons.codec.EncoderException;

public interface Encoder {
  Object encode(Object source) throws EncoderException;
}
