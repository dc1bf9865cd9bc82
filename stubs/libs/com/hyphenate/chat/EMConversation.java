// Stand-in for the Hyphenate chat SDK (com.hyphenate.chat.EMConversation): one conversation's id,
// messages and unread count.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String conversationId;
    private final List<EMMessage> messages = new ArrayList<>();
    /**
     * Both counts stay 0 and the last message stays null in this stub, while the SDK reports
     * stored messages.
     */
    private int unreadMsgCount;

    EMConversation(String conversationId) {
        this.conversationId = conversationId;
    }

    public String conversationId() {
        return conversationId;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public int getAllMsgCount() {
        return messages.size();
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
