/*
 * Maps each serialization protocol to a function that, given a cache's metadata, yields the Redis
 * serialization pair used to write and read that cache's values. JSON hands out one pair, built
 * once with the constant, whatever metadata is passed, while PROTO_STUFF builds a new
 * ProtoStuffSerializer from the metadata on each call.
 */
package com.zero.scvzerng.cache.enums;

import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zero.scvzerng.ProtoStuffSerializer;
import com.zero.scvzerng.cache.CacheMetaData;

import java.util.function.Function;

import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * redis序列化的协议
 */
public enum ProtocolType {
    /**
     * json 序列化方式 基于 fast json
     */
    JSON(new Function<CacheMetaData, RedisSerializationContext.SerializationPair<?>>() {

        private final RedisSerializationContext.SerializationPair<Object> pair = RedisSerializationContext.SerializationPair
                .fromSerializer(new RedisSerializer<Object>() {
                    @Override
                    public byte[] serialize(Object o) throws SerializationException {
                        // WriteClassName puts the type name into the JSON, so that parse can
                        // rebuild the original object type on read.
                        return com.alibaba.fastjson.JSON.toJSONBytes(o, SerializerFeature.WriteClassName);
                    }

                    @Override
                    public Object deserialize(byte[] bytes) throws SerializationException {
                        // Null or empty bytes read back as null instead of being parsed.
                        return  (bytes == null || bytes.length == 0) ? null : com.alibaba.fastjson.JSON.parse(bytes);
                    }
                });
        @Override
        public RedisSerializationContext.SerializationPair<?> apply(CacheMetaData type) {
            return pair;
        }
    }),
    /**
     * protobuf 序列化方式 基于 protostuff
     */
    PROTO_STUFF(type -> RedisSerializationContext.SerializationPair.fromSerializer(new ProtoStuffSerializer(type)));

    /**
     * Callers pass a cache's metadata and receive the pair for this protocol.
     */
    public final Function<CacheMetaData, RedisSerializationContext.SerializationPair<?>> serializerProvider;

    ProtocolType(Function<CacheMetaData, RedisSerializationContext.SerializationPair<?>> serializerProvider) {
        this.serializerProvider = serializerProvider;
    }

}
