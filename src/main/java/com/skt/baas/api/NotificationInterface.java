package com.skt.baas.api;

import android.content.Context;
import android.content.Intent;

/**
 * BAAS 서버로부터 전송받은 PUSH 메시지에 대한 처리를 위한 인터페이스입니다.
 *
 */
public interface NotificationInterface {
    /**
     * msgFrom and msgData carry the sender and payload of a received push; extra is the delivering
     * Intent.
     */
    void onMessage(Context context, String msgFrom, String msgData, Intent extra);
}
