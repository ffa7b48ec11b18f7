/*
 * Spring Boot host whose controllers use the library's cache, lock and session features, and whose
 * beans the tests call directly or over HTTP. ItemController caches results with @Cacheable plus
 * @Time, LockController allows one call per id with @RedisLock, and SessionController creates a
 * Redis-backed session at login and links a random token to it. Each cached body stamps
 * System.nanoTime(), so equal results show a cache hit.
 */
package com.zero.scvzerng.example;

import com.zero.scvzerng.cache.annotation.RedisLock;
import com.zero.scvzerng.cache.annotation.Time;
import com.zero.scvzerng.cache.enums.ProtocolType;
import com.zero.scvzerng.cache.utils.RedisCache;

import io.swagger.annotations.ApiOperation;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.session.Session;
import org.springframework.session.data.redis.RedisOperationsSessionRepository;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host application: its handlers use each job of the library against Redis on localhost.
 */
@SpringBootApplication
@Import(RedisCache.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        private String id;

        // when the body ran, so a cached copy shows the time of the first call
        private long loadedAt;
    }

    @RestController
    public static class ItemController {

        /**
         * Cached under the name item keyed by id; the tests expect the Redis key
         * example:item:<id>, a 60-second TTL and protocol PROTO_STUFF:BEAN.
         */
        @GetMapping("/items/{id}")
        @ApiOperation("an item, cached for 60 seconds")
        @Cacheable(value = "item", key = "#id")
        @Time(60)
        public Item item(@PathVariable String id) {
            return new Item(id, System.nanoTime());
        }

        @GetMapping("/items/{id}/list")
        @Cacheable(value = "itemList", key = "#id")
        @Time(60)
        public List<Item> itemList(@PathVariable String id) {
            return Arrays.asList(new Item(id, System.nanoTime()), new Item(id + "-2", System.nanoTime()));
        }

        @GetMapping("/items/{id}/json")
        @Cacheable(value = "itemJson", key = "#id")
        @Time(value = 60, protocol = ProtocolType.JSON)
        public Item itemJson(@PathVariable String id) {
            return new Item(id, System.nanoTime());
        }
    }

    @RestController
    public static class LockController {

        // one call per id at a time: an overlapping call for the same id gets an empty body
        @GetMapping("/locked/{id}")
        @RedisLock
        public String locked(@PathVariable String id) throws InterruptedException {
            // The one-second sleep holds the lock long enough for a second call to overlap it.
            Thread.sleep(1000);
            return id;
        }
    }

    @RestController
    public static class SessionController {

        @Autowired
        private RedisOperationsSessionRepository sessionRepository;

        @Autowired
        private StringRedisTemplate stringRedisTemplate;

        // returns the device token that later requests send in X-Auth-Token
        @PostMapping("/login")
        public String login(@RequestParam String user, HttpServletRequest request) {
            // The session comes from the repository and is separate from the servlet session that
            // request.getSession() returns.
            Session session = sessionRepository.createSession();
            session.setAttribute("user", user);
            UUID token = UUID.randomUUID();
            // Stores the session id under spring:session:jiniu: plus the token, the pairing a
            // later X-Auth-Token request is expected to resolve.
            stringRedisTemplate.opsForValue().set("spring:session:jiniu:" + token, session.getId());
            // The test expects loggedInAt to appear next to user in the session that the token
            // finds.
            request.getSession().setAttribute("loggedInAt", Instant.now().toString());
            // The token and the session are handed on as request attributes; the test reads the
            // token back from the X-Auth-Token response header.
            request.setAttribute("device_token", token);
            request.setAttribute("redis_session", session);
            return token.toString();
        }

        @GetMapping("/session")
        public Map<String, Object> session(HttpSession session) {
            // Collectors.toMap throws on a null value, so every attribute must read back non-null
            // here.
            return Collections.list(session.getAttributeNames()).stream()
                    .collect(Collectors.toMap(Function.identity(), session::getAttribute));
        }
    }
}
