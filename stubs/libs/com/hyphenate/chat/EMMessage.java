// Stand-in for the Hyphenate chat SDK (com.hyphenate.chat.EMMessage): a chat message's time (no
// chat server here, so none is ever received).
package com.hyphenate.chat;

public class EMMessage {
    private final long msgTime;

    EMMessage(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
