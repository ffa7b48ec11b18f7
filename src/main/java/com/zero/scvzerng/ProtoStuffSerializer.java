/*
 * Serializes Redis values in one of several encodings, chosen by the data type held in the cache
 * metadata passed at construction. `serialize` and `deserialize` run the same checks in the same
 * order, so bytes written under one metadata must be read back with the same metadata. A null
 * metadata, or a data type other than ARRAY or BEAN, always uses the generic
 * `serialize`/`deserialize` helpers.
 */
package com.zero.scvzerng;

import com.zero.scvzerng.cache.CacheMetaData;
import com.zero.scvzerng.cache.enums.DataType;
import com.zero.scvzerng.cache.utils.ProtoStuffSerializerUtils;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

public class ProtoStuffSerializer implements RedisSerializer<Object> {
    /**
     * Null means no annotated method describes the value, as with the instances the
     * auto-configurations create for templates and sessions.
     */
    private final CacheMetaData metaData;

    public ProtoStuffSerializer(CacheMetaData metaData) {
        this.metaData = metaData;
    }

    @Override
    public byte[] serialize(Object o) throws SerializationException {
        // A null value is written as an empty array, which `deserialize` turns back into null.
        if (o == null) {
            return new byte[0];
        }
        // Byte arrays are stored as they are, with no encoding.
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        // 兼容不走缓存注解的
        if (metaData == null) {
            return ProtoStuffSerializerUtils.serialize(o);
        }
        // For ARRAY the metadata holds the list's element class, not `List`, so the helper
        // receives the element type.
        if (metaData.getDataType() == DataType.ARRAY) {
            return ProtoStuffSerializerUtils.serializeProtoArray(o, metaData.getClazz());
        }
        if (metaData.getDataType() == DataType.BEAN) {
            return ProtoStuffSerializerUtils.serializeProto(o);
        }
        // COMMON and any other data type fall back to the generic encoding.
        return ProtoStuffSerializerUtils.serialize(o);
    }

    @Override
    public Object deserialize(byte[] bytes) throws SerializationException {
        // Null or empty input means no stored value, which matches the empty array written for a
        // null value.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        if (metaData == null) {
            return ProtoStuffSerializerUtils.deserialize(bytes);
        }
        // These checks follow the same order as in `serialize`, so each value is decoded by the
        // helper matching the one that encoded it.
        if (metaData.getDataType() == DataType.ARRAY) {
            return ProtoStuffSerializerUtils.deserializeProtoArray(bytes, metaData.getClazz());
        }
        if (metaData.getDataType() == DataType.BEAN) {
            return ProtoStuffSerializerUtils.deserializeProto(bytes, metaData.getClazz());
        }
        return ProtoStuffSerializerUtils.deserialize(bytes);
    }
}
