/*
 * Narrows when Redis session writes happen, leaving every other repository operation to the parent
 * class; writes are dropped on threads without a bound request.
 */
package org.springframework.session.data.redis;

import java.util.Objects;

import org.springframework.data.redis.core.RedisOperations;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class SessionRepository extends RedisOperationsSessionRepository {
    public SessionRepository(RedisOperations<Object, Object> sessionRedisOperations) {
        super(sessionRedisOperations);
    }

    // Saves only inside a request; while its "redis_session" request attribute is set, only that
    // session is saved.
    @Override
    public void save(RedisSession session) {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        // The null check keeps the attribute lookup from running when no request is bound to the
        // thread.
        Object redisSession = Objects.isNull(request) ? null : request.getAttribute("redis_session", RequestAttributes.SCOPE_REQUEST);
        // The comparison is by reference, so another session object is skipped even if it has the
        // same id.
        if (Objects.nonNull(request) && (Objects.isNull(redisSession) || redisSession == session)) {
            super.save(session);
        }
    }
}
