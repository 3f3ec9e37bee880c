/*
 * Holds one process-wide map from account to PushSession, reached through getInstance;
 * registration goes through putSession and lookups through containsSession.
 */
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

    /**
     * 账号已被其他在线连接注册时不替换，返回false
     */
    public synchronized boolean putSession(String account, PushSession session) {
        PushSession old = sessions.get(account);
        // The method lock makes this read-compare-put one step between registrations; it replaces
        // when no session exists, the same channel registers again, or the old channel is
        // inactive, e.g. a1 live on A, then B registers a1 and gets false until A closes.
        if (old != null && old.getChannel() != session.getChannel() && old.getChannel().isActive()) {
            return false;
        }
        sessions.put(account, session);
        return true;
    }

    public boolean containsSession(String account) {
        return sessions.containsKey(account);
    }
}
