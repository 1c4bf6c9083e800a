/*
 * Keeps one non-autocommit MyBatis session per factory for each thread, opened lazily by
 * getSession. commitAll and rollbackAll act on every session the thread has opened. closeAll
 * closes them and drops the thread's map, so the next getSession opens fresh sessions.
 */
package com.ai.ipu.database.conn;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * 数据库会话管理器，按线程保存每个工厂打开的会话
 *
 */
public class SqlSessionManager {

    private static final ThreadLocal<Map<SqlSessionFactory, SqlSession>> SESSIONS = ThreadLocal.withInitial(HashMap::new);

    /**
     * 获取当前线程在该工厂上的会话，首次获取时打开（不自动提交）
     */
    public static SqlSession getSession(SqlSessionFactory factory) {
        return SESSIONS.get().computeIfAbsent(factory, f -> f.openSession(false));
    }

    public static void commitAll() {
        // Passing true forces the commit even when MyBatis saw no dirty statements.
        SESSIONS.get().values().forEach(session -> session.commit(true));
    }

    public static void rollbackAll() {
        SESSIONS.get().values().forEach(session -> session.rollback(true));
    }

    /**
     * 关闭并清除当前线程的所有会话
     */
    public static void closeAll() {
        SESSIONS.get().values().forEach(SqlSession::close);
        SESSIONS.remove();
    }
}
