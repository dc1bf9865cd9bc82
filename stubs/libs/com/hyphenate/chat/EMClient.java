// Stand-in for the Hyphenate chat SDK (com.hyphenate.chat.EMClient): no chat server here, so
// login answers an error and the chat manager holds no conversations.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

public class EMClient {
    private static final EMClient instance = new EMClient();
    private final EMChatManager chatManager = new EMChatManager();

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    public void login(String username, String password, EMCallBack callback) {
        // 2 is the SDK's EMError.NETWORK_ERROR.
        if (callback != null) callback.onError(2, "chat service is not available in this build");
    }

    public EMChatManager chatManager() {
        return chatManager;
    }
}
