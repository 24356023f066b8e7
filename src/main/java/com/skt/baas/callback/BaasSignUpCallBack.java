/*
 * Empty abstract type with no methods to implement.
 */
package com.skt.baas.callback;

public abstract class BaasSignUpCallBack {
}
