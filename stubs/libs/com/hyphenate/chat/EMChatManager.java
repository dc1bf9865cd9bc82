// Stand-in for the Hyphenate chat SDK (com.hyphenate.chat.EMChatManager): the local conversation
// list, empty since no chat server delivers messages here.
package com.hyphenate.chat;

import java.util.Hashtable;
import java.util.Map;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new Hashtable<>();

    EMChatManager() {
    }

    public Map<String, EMConversation> getAllConversations() {
        return conversations;
    }
}
