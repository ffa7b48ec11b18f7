/*
 * Drives RedisCache's string, object, list and counter operations, then inspects raw Redis through
 * StringRedisTemplate. Raw keys here are "example" followed directly by the given key with no
 * separator, unlike the cache entry keys.
 */
package com.zero.scvzerng.cache.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zero.scvzerng.example.ExampleApplication;
import com.zero.scvzerng.example.ExampleApplication.Item;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
public class RedisCacheTest {

    @Autowired
    private RedisCache redisCache;

    @Autowired
    private StringRedisTemplate redis;

    @Test
    public void valuesCounterAndDeleteUnderNamespace() {
        String key = UUID.randomUUID().toString();
        redisCache.put(key + "s", "text");
        assertEquals("text", redisCache.get(key + "s"));
        Item item = new Item("a", 1L);
        // The third argument is the TTL; the list's expiry is checked in raw Redis to be over 55
        // seconds.
        redisCache.put(key + "b", item, 60);
        assertEquals(item, redisCache.get(key + "b", Item.class));
        List<Item> items = Arrays.asList(item, new Item("b", 2L));
        redisCache.putList(key + "l", items, Item.class, 60);
        assertEquals(items, redisCache.getList(key + "l", Item.class));
        assertTrue(redis.getExpire("example" + key + "l") > 55);

        // Starting from a missing key, two increments and one decrement leave the string 1, so
        // counting starts at zero.
        redisCache.incr(key + "n");
        redisCache.incr(key + "n");
        redisCache.decr(key + "n");
        assertEquals("1", redis.opsForValue().get("example" + key + "n"));

        // hasKey and delete take the same unprefixed key as put.
        assertTrue(redisCache.hasKey(key + "b"));
        redisCache.delete(key + "b");
        assertFalse(redisCache.hasKey(key + "b"));
    }
}
