/*
 * Integration tests on the example application. One test records every CacheEvent the cache layer
 * publishes; the other turns reads of the item cache off and on with CacheOperationEvent. Random
 * UUID keys and names keep each run from meeting entries left in Redis by earlier runs.
 */
package com.zero.scvzerng.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zero.scvzerng.common.cache.event.CacheEvent;
import com.zero.scvzerng.common.cache.event.CacheOperationEvent;
import com.zero.scvzerng.example.ExampleApplication;
import com.zero.scvzerng.example.ExampleApplication.Item;
import com.zero.scvzerng.example.ExampleApplication.ItemController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ExampleApplication.class)
public class CacheEventsTest {

    @Autowired
    private ItemController itemController;

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    public void cachePublishesInitGetPutAndDelete() {
        List<CacheEvent> events = new ArrayList<>();
        // CacheEvent is not an ApplicationEvent, so it arrives wrapped in a
        // PayloadApplicationEvent; the listener unwraps those and ignores all other events.
        context.addApplicationListener((ApplicationEvent event) -> {
            if (event instanceof PayloadApplicationEvent && ((PayloadApplicationEvent<?>) event).getPayload() instanceof CacheEvent) {
                events.add((CacheEvent) ((PayloadApplicationEvent<?>) event).getPayload());
            }
        });
        String id = UUID.randomUUID().toString();
        // The first call misses and stores the result, the second call hits, and the evict deletes
        // the entry, giving GET miss, PUT, GET hit, DELETE in that order.
        itemController.item(id);
        itemController.item(id);
        cacheManager.getCache("item").evict(id);
        Duration ttl = Duration.ofSeconds(60);
        String protocol = "PROTO_STUFF:BEAN";
        String plainCache = UUID.randomUUID().toString();
        // Asking for a cache that no annotated method declares yields only an INIT event, with
        // zero duration and protocol UNKNOWN.
        cacheManager.getCache(plainCache);
        // The list must match exactly and in order. The PUT that follows the miss is expected to
        // carry hit true.
        assertEquals(Arrays.asList(
                new CacheEvent("item", CacheEvent.Action.GET, false, ttl, protocol),
                new CacheEvent("item", CacheEvent.Action.PUT, true, ttl, protocol),
                new CacheEvent("item", CacheEvent.Action.GET, true, ttl, protocol),
                new CacheEvent("item", CacheEvent.Action.DELETE, true, ttl, protocol),
                new CacheEvent(plainCache, CacheEvent.Action.INIT, false, Duration.ZERO, "UNKNOWN")), events);
    }

    @Test
    public void disabledCacheMissesButStillPuts() {
        String id = UUID.randomUUID().toString();
        // With reads disabled, both calls run the body and get different loadedAt values. The
        // finally block re-enables the cache so later tests find it working.
        context.publishEvent(new CacheOperationEvent(this, "item", CacheOperationEvent.State.DISABLE));
        Item first;
        Item second;
        try {
            first = itemController.item(id);
            second = itemController.item(id);
        } finally {
            context.publishEvent(new CacheOperationEvent(this, "item", CacheOperationEvent.State.ENABLE));
        }
        assertNotEquals(first, second);
        // Puts went on while reads were off, so after re-enabling, a read returns the second
        // call's item.
        assertEquals(second, itemController.item(id));
    }
}
