package com.ai.ipu.push.server.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话管理：账号 -> 会话
 */
public class DefaultSessionManager {

    private static final DefaultSessionManager instance = new DefaultSessionManager();

    private final Map<String, PushSession> sessions = new ConcurrentHashMap<String, PushSession>();

    private DefaultSessionManager() {
    }

    public static DefaultSessionManager getInstance() {
        return instance;
    }

    public void putSession(String account, PushSession session) {
        sessions.put(account, session);
    }

    public boolean containsSession(String account) {
        return sessions.containsKey(account);
    }
}
