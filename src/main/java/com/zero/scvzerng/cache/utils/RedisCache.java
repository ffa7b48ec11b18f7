/*
 * Stores and reads Redis values as raw bytes through connection callbacks, using the protostuff
 * helpers for single objects and lists. Every method first prepends the namespace configured in
 * spring.cache.redis.namespace, so callers pass keys without it. Each write must be read with its
 * matching getter and the same class: put with get, putList with getList. incr and decr act on the
 * same prefixed keys but work on Redis integer values rather than protostuff bytes.
 */
package com.zero.scvzerng.cache.utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * redis缓存类
 */
@Component
@Deprecated
public class RedisCache {
    public final static int CAHCETIME = 60;

    @Value("${spring.cache.redis.namespace}")
    private String cacheName;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Issues INCR and drops the new count; the method returns true whenever the command does not
     * throw. Redis rejects INCR on a value that is not an integer string, and that includes
     * anything written by put.
     */
    public <T> boolean incr(String key) {
        // 将字符串转为字节数组
        key = cacheName + key;
        final byte[] bkey = key.getBytes();

        return redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            connection.incr(bkey);
            return true;
        });
    }

    public <T> boolean decr(String key) {
        // 将字符串转为字节数组
        key = cacheName + key;
        final byte[] bkey = key.getBytes();

        return redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            connection.decr(bkey);
            return true;
        });
    }

    public <T> boolean put( String key, T obj) {
        // 将字符串转为字节数组
        key = cacheName + key;
        final byte[] bkey = key.getBytes();
        // The value is serialized before the callback runs, so a null obj throws
        // NullPointerException without touching Redis.
        final byte[] bvalue = ProtoStuffSerializerUtils.serializeProto(obj);

        return redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            connection.set(bkey, bvalue);
            return true;
        });
    }

    public <T> void put( String key, T obj, long timeout) {
        // 将字符串转为字节数组
        key = cacheName + key;
        final byte[] bkey = key.getBytes();
        final byte[] bvalue = ProtoStuffSerializerUtils.serializeProto(obj);

        redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            // SETEX takes timeout in seconds and Redis rejects a value that is not positive;
            // unlike the other put, this overload returns nothing.
            connection.setEx(bkey, timeout, bvalue);
            return true;
        });
    }


    public <T> boolean putList( String key, List<T> objList, Class clazz) {
        // 将字符串转为字节数组
        key = cacheName + key;
        final byte[] bkey = key.getBytes();
        // clazz is the element schema; getList must be called with the same class to read the list
        // back.
        final byte[] bvalue = ProtoStuffSerializerUtils.serializeProtoArray(objList, clazz);

        return redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            connection.set(bkey, bvalue);
            return true;
        });
    }


    public boolean putList( String key, List objList, Class clazz, long timeout) {
        // 将字符串转为字节数组
        key = cacheName + key;
        final byte[] bkey = key.getBytes();
        final byte[] bvalue = ProtoStuffSerializerUtils.serializeProtoArray(objList, clazz);

        return redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            connection.setEx(bkey, timeout, bvalue);
            return true;
        });
    }

    /**
     * 获取字符串
     */
    public String get(String key) {
        String newKey = cacheName + key;
        // A missing key gives null from the connection, and so null is returned here.
        byte[] result = redisTemplate.execute((RedisCallback<byte[]>) connection -> connection.get(newKey.getBytes()));
        if (result == null) {
            return null;
        }

        return ProtoStuffSerializerUtils.deserializeProto(result, String.class);
    }

    /**
     * 获取缓存
     */
    public <T> T get(String key, Class<T> targetClass) {
        String newKey = cacheName + key;
        byte[] result = redisTemplate.execute((RedisCallback<byte[]>) connection -> connection.get(newKey.getBytes()));
        if (result == null) {
            return null;
        }

        // The stored bytes carry no type information, so targetClass must match the class whose
        // schema put used.
        return ProtoStuffSerializerUtils.deserializeProto(result, targetClass);
    }

    public <T> List<T> getList(String key, Class<T> targetClass) {
        String newKey = cacheName + key;
        byte[] result = redisTemplate.execute((RedisCallback<byte[]>) connection -> connection.get(newKey.getBytes()));
        if (result == null) {
            return null;
        }

        // A stored empty array reads back as an empty list, while a missing key gives null.
        return ProtoStuffSerializerUtils.deserializeProtoArray(result, targetClass);
    }

    public boolean hasKey(String key) {
        String newKey = cacheName + key;
        // hasKey and delete go through the template with the prefixed String key, so they rely on
        // its key serializer, while the other methods send key.getBytes() directly.
        return redisTemplate.hasKey(newKey);
    }

    /**
     * 删除
     */
    public void delete(String key) {
        String newKey = cacheName + key;
        redisTemplate.delete(newKey);
    }


}
