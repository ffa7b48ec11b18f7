package com.zero.scvzerng.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zero.scvzerng.example.ExampleApplication;
import com.zero.scvzerng.example.ExampleApplication.ItemController;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
public class TimeCacheTest {

    @Autowired
    private ItemController itemController;

    @Autowired
    private StringRedisTemplate redis;

    @Test
    public void cachedHandlerRunsOnceAndKeyHasTimeAsTtl() {
        String id = UUID.randomUUID().toString();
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

    private void assertTtl(String key) {
        assertTrue(redis.hasKey(key));
        long ttl = redis.getExpire(key);
        assertTrue(ttl > 55 && ttl <= 60);
    }
}
