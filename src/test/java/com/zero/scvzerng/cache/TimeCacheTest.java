/*
 * Checks that @Time sets the Redis TTL of entries written by @Cacheable and by @CachePut, and that
 * bean, list and JSON-encoded values read back equal. Expected Redis keys take the form
 * example:<cacheName>:<key>.
 */
package com.zero.scvzerng.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zero.scvzerng.cache.annotation.Time;
import com.zero.scvzerng.example.ExampleApplication;
import com.zero.scvzerng.example.ExampleApplication.Item;
import com.zero.scvzerng.example.ExampleApplication.ItemController;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.annotation.CachePut;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
@Import(TimeCacheTest.Putter.class)
public class TimeCacheTest {

    public static class Putter {

        @CachePut(value = "itemPut", key = "#id")
        @Time(60)
        public Item put(String id) {
            return new Item(id, System.nanoTime());
        }
    }

    @Autowired
    private Putter putter;

    @Autowired
    private ItemController itemController;

    @Autowired
    private StringRedisTemplate redis;

    @Test
    public void cachedHandlerRunsOnceAndKeyHasTimeAsTtl() {
        String id = UUID.randomUUID().toString();
        // Each body stamps nanoTime, so equal results mean the second call was served from the
        // cache.
        assertEquals(itemController.item(id), itemController.item(id));
        assertTtl("example:item:" + id);
    }

    @Test
    public void listAndJsonValuesReadBackEqual() {
        String id = UUID.randomUUID().toString();
        assertEquals(itemController.itemList(id), itemController.itemList(id));
        assertTtl("example:itemList:" + id);
        assertEquals(itemController.itemJson(id), itemController.itemJson(id));
        assertTtl("example:itemJson:" + id);
    }

    @Test
    public void putOnlyCacheGetsTimeSettings() {
        String id = UUID.randomUUID().toString();
        putter.put(id);
        assertTtl("example:itemPut:" + id);
    }

    private void assertTtl(String key) {
        assertTrue(redis.hasKey(key));
        long ttl = redis.getExpire(key);
        // getExpire returns seconds. A 60-second TTL less the few seconds the test takes leaves a
        // value from 56 to 60.
        assertTrue(ttl > 55 && ttl <= 60);
    }
}
