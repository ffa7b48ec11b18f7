/*
 * Checks that ProtoStuffSerializer round-trips values, using an encoding chosen from the DataType
 * that CacheMetaData derives from a cached method's return type. The annotated stub methods are
 * read only through reflection, and their bodies are never run here. serializer() builds the
 * metadata, asserts the expected DataType and returns a serializer; roundTrip() passes serialize
 * output straight into deserialize.
 */
package com.zero.scvzerng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zero.scvzerng.cache.CacheMetaData;
import com.zero.scvzerng.cache.annotation.Time;
import com.zero.scvzerng.cache.enums.DataType;
import com.zero.scvzerng.example.ExampleApplication.Item;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.cache.annotation.Cacheable;

public class ProtoStuffSerializerTest {

    @Cacheable("bean")
    @Time(1)
    public Item bean() {
        return null;
    }

    @Cacheable("array")
    @Time(1)
    public List<Item> array() {
        return null;
    }

    @Cacheable("raw")
    @Time(1)
    @SuppressWarnings("rawtypes")
    public List raw() {
        return null;
    }

    @Cacheable("map")
    @Time(1)
    public Map<String, Object> map() {
        return null;
    }

    @Cacheable("number")
    @Time(1)
    public Long number() {
        return null;
    }

    /**
     * getMethod finds only public methods, so the name must match one of the public no-arg stubs
     * above. Asserting the DataType first makes a wrong classification fail here rather than in
     * the round trip.
     */
    private static ProtoStuffSerializer serializer(String method, DataType expected) throws Exception {
        Method cached = ProtoStuffSerializerTest.class.getMethod(method);
        CacheMetaData metaData = new CacheMetaData(cached.getAnnotation(Cacheable.class), cached.getAnnotation(Time.class), cached);
        assertEquals(expected, metaData.getDataType());
        return new ProtoStuffSerializer(metaData);
    }

    private static Object roundTrip(ProtoStuffSerializer serializer, Object value) {
        return serializer.deserialize(serializer.serialize(value));
    }

    @Test
    public void nullEmptyAndRawBytes() throws Exception {
        ProtoStuffSerializer serializer = serializer("bean", DataType.BEAN);
        // null serializes to an empty array, and both null and empty input deserialize to null.
        assertArrayEquals(new byte[0], serializer.serialize(null));
        assertNull(serializer.deserialize(null));
        assertNull(serializer.deserialize(new byte[0]));
        byte[] raw = {1, 2, 3};
        // A byte array is returned as the same instance rather than being encoded again.
        assertSame(raw, serializer.serialize(raw));
    }

    @Test
    public void roundTripsByDataType() throws Exception {
        Item item = new Item("a", 1L);
        assertEquals(item, roundTrip(serializer("bean", DataType.BEAN), item));
        List<Item> items = Arrays.asList(item, new Item("b", 2L));
        assertEquals(items, roundTrip(serializer("array", DataType.ARRAY), items));
        // A raw List gives no element type, so it is classed COMMON, like the Map and the Long
        // below.
        assertEquals(items, roundTrip(serializer("raw", DataType.COMMON), items));
        Map<String, Object> map = new HashMap<>();
        map.put("k", item);
        assertEquals(map, roundTrip(serializer("map", DataType.COMMON), map));
        assertEquals(7L, roundTrip(serializer("number", DataType.COMMON), 7L));
    }

    @Test
    public void nullMetaDataUsesGenericEncoding() {
        // With no metadata the serializer still round-trips a bean and a list that mixes a String
        // with an Integer.
        ProtoStuffSerializer serializer = new ProtoStuffSerializer(null);
        Item item = new Item("a", 1L);
        assertEquals(item, roundTrip(serializer, item));
        assertEquals(Arrays.asList("x", 1), roundTrip(serializer, Arrays.asList("x", 1)));
    }
}
