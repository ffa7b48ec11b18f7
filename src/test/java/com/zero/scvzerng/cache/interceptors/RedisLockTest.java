/*
 * Exercises @RedisLock against Redis, where each lock is a key under redis:locks:. The key is
 * built from the annotation key plus, by default, the arguments, or from a SpEL keys expression. A
 * call that finds its lock held returns null; with await it waits and then throws, and a lock with
 * a time lapses on its own. async() runs calls on the common fork-join pool, and waitUntil polls
 * Redis to order steps across threads.
 */
package com.zero.scvzerng.cache.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zero.scvzerng.cache.annotation.RedisLock;
import com.zero.scvzerng.example.ExampleApplication;
import com.zero.scvzerng.example.ExampleApplication.LockController;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.expression.ExpressionException;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
@Import(RedisLockTest.Locked.class)
public class RedisLockTest {

    public static class Locked {

        /**
         * withArgs false keeps the key fixed at redis:locks:wait; await waits up to maxAwaitTime
         * for a held lock.
         */
        @RedisLock(key = "wait", withArgs = false, await = true, maxAwaitTime = 1)
        public String await() {
            return "done";
        }

        /**
         * time = 1 makes the lock key vanish while a 1500 ms call is still running.
         */
        @RedisLock(key = "expiring", withArgs = false, time = 1)
        public String expiring(long millis) throws InterruptedException {
            Thread.sleep(millis);
            return "done";
        }

        /**
         * The key becomes spel[<id>], as the key seeded in spelKeysUseArgumentValues shows.
         */
        @RedisLock(key = "spel", keys = "#id")
        public String spel(String id) {
            return id;
        }
    }

    @Autowired
    private LockController lockController;

    @Autowired
    private Locked locked;

    @Autowired
    private StringRedisTemplate redis;

    private static CompletableFuture<String> async(Callable<String> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                // Checked exceptions are wrapped so they surface from get() as the cause of an
                // ExecutionException.
                throw new IllegalStateException(e);
            }
        });
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // There is no timeout, so a condition that never holds hangs the test; the 10 ms sleep
        // spaces out Redis queries.
        while (!condition.getAsBoolean()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void overlappingCallForSameIdGetsNull() throws Exception {
        String id = UUID.randomUUID().toString();
        CompletableFuture<String> first = async(() -> lockController.locked(id));
        // The id is the last part of the lock key, so this pattern matches once the first call
        // holds its lock.
        waitUntil(() -> !redis.keys("redis:locks:*" + id).isEmpty());
        // A different id takes its own lock and is not blocked by the first.
        CompletableFuture<String> other = async(() -> lockController.locked(id + "-other"));
        // The same id while the first call holds the lock returns null at once instead of waiting.
        assertNull(lockController.locked(id));
        assertEquals(id, first.get());
        assertEquals(id + "-other", other.get());
        // Both locks are deleted when their calls return.
        assertTrue(redis.keys("redis:locks:*" + id).isEmpty());
    }

    @Test
    public void callOutlivingItsLockLeavesTheNextHoldersLock() throws Exception {
        CompletableFuture<String> first = async(() -> locked.expiring(1500));
        waitUntil(() -> redis.hasKey("redis:locks:expiring"));
        // The first lock lapsed in the middle of the call, so the second call can take a fresh
        // lock.
        waitUntil(() -> !redis.hasKey("redis:locks:expiring"));
        CompletableFuture<String> second = async(() -> locked.expiring(800));
        waitUntil(() -> redis.hasKey("redis:locks:expiring"));
        assertEquals("done", first.get());
        // The first call's return must not delete the lock the second call now holds.
        assertTrue(redis.hasKey("redis:locks:expiring"));
        assertEquals("done", second.get());
        assertFalse(redis.hasKey("redis:locks:expiring"));
    }

    @Test(expected = IllegalStateException.class)
    public void awaitingCallThrowsAfterMaxAwaitTime() {
        // Setting the key by hand makes await() wait maxAwaitTime and then throw; the finally
        // block removes the key for other tests.
        redis.opsForValue().set("redis:locks:wait", "1");
        try {
            locked.await();
        } finally {
            redis.delete("redis:locks:wait");
        }
    }

    @Test
    public void spelKeysUseArgumentValues() {
        String id = UUID.randomUUID().toString();
        redis.opsForValue().set("redis:locks:spel[" + id + "]", "1");
        try {
            assertNull(locked.spel(id));
            assertEquals(id + "-free", locked.spel(id + "-free"));
        } finally {
            redis.delete("redis:locks:spel[" + id + "]");
        }
    }

    @Test(expected = ExpressionException.class)
    public void nullSpelKeyThrows() {
        // A null id is expected to make evaluating the keys expression fail with
        // ExpressionException.
        locked.spel(null);
    }
}
