/*
 * Turns objects into protostuff bytes and back for the Redis cache code. serialize and deserialize
 * form one pair. In that pair the object is placed in a SerializeFade wrapper whose Object field
 * lets the runtime schema record the concrete type, so reading needs no class argument. The
 * ...Proto methods form a second format that writes only the object's own fields with no type
 * information, so the reader must pass the same class the writer used. The ...ProtoArray pair does
 * the same for lists. Bytes must be read back by the method of the same pair that wrote them.
 */
package com.zero.scvzerng.cache.utils;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.redis.serializer.SerializationException;

public class ProtoStuffSerializerUtils {
    public ProtoStuffSerializerUtils() {
    }

    /**
     * 包装任意对象，使其可以通过统一的schema序列化
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SerializeFade {
        private Object obj;
    }
    /**
     * Built once from the wrapper class and shared by serialize and deserialize; because obj is
     * typed Object, the schema writes the runtime class along with the value and can recreate it
     * on read.
     */
    private static final Schema<SerializeFade> SERIALIZE_FADE_SCHEMA = RuntimeSchema.getSchema(SerializeFade.class);

    public static byte[] serialize(Object o) {
        if (o == null) {
            throw new NullPointerException();
        }
        // A fresh 1048576-byte buffer is allocated on every call, so concurrent calls share no
        // buffer; clear in finally resets it whether or not writing fails.
        LinkedBuffer buffer = LinkedBuffer.allocate(1048576);
        try {
            //序列化
            return ProtostuffIOUtil.toByteArray(new SerializeFade(o), SERIALIZE_FADE_SCHEMA,buffer);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, and the message includes both the class and the
            // toString() of the object.
            throw new RuntimeException("序列化(" + o.getClass() + ")对象(" + o + ")发生异常!", e);
        } finally {
            buffer.clear();
        }
    }

    /**
     * 反序列化
     *
     * @param data  数据
     * @param <T>-- 未知类型
     * @return <T> T
     */
    public static <T> T deserialize(byte[] data) {
        // Null and empty input both give null, so a caller cannot tell a missing value from an
        // empty array.
        if (data == null || data.length == 0) {
            return null;
        }
        // Merging into an empty wrapper restores obj with its recorded type; the cast to T is
        // unchecked, so a wrong T surfaces as ClassCastException where the caller uses the result.
        SerializeFade wrapper = new SerializeFade();
        ProtostuffIOUtil.mergeFrom(data, wrapper, SERIALIZE_FADE_SCHEMA);
        return (T) wrapper.getObj();
    }


    /**
     * 序列化
     *
     * @param o   --  未知类型
     * @return byte[]
     * @throws SerializationException 序列化异常
     */
    @Deprecated
    public static <T> byte[] serializeProto(T o) throws SerializationException {
        if (o == null) {
            throw new NullPointerException();
        }
        /*
         * 获取根据参数T的类型获取对应的schema
         * schema封装了目标类及其属性的信息
         */
        Schema<T> schema = (Schema<T>) RuntimeSchema.getSchema(o.getClass());
        LinkedBuffer buffer = LinkedBuffer.allocate(1048576);
        try {
            //序列化
            return ProtostuffIOUtil.toByteArray(o, schema, buffer);
        } catch (Exception e) {
            throw new RuntimeException("序列化(" + o.getClass() + ")对象(" + o + ")发生异常!", e);
        } finally {
            buffer.clear();
        }
    }

    /**
     * 反序列化
     *
     * @param bytes  数据
     * @param clazz  class
     * @param <T>-- 未知类型
     * @return <T> T
     * @throws SerializationException 序列化异常
     */
    @Deprecated
    public static <T> T deserializeProto(byte[] bytes, Class<T> clazz) throws SerializationException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            //new instance new 一个实例
            T obj = clazz.newInstance();
            Schema<T> schema = RuntimeSchema.getSchema(clazz);
            ProtostuffIOUtil.mergeFrom(bytes, obj, schema);
            return obj;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("反序列化过程中依据类型创建对象失败!",e);
        }
    }

    /**
     * 序列化列表
     *
     * @param o      --  未知类型
     * @param clazz  class
     * @param <T>-- 任意类型
     * @return byte[]
     * @throws SerializationException 序列化异常
     */
    @Deprecated
    public static <T> byte[] serializeProtoArray(Object o, Class<T> clazz) throws SerializationException {
        if (o == null) {
            throw new NullPointerException();
        }
        Schema<T> schema = RuntimeSchema.getSchema(clazz);
        LinkedBuffer buffer = LinkedBuffer.allocate(1048576);
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()){
            // o must be a List, or the cast fails and is rethrown as RuntimeException; each
            // element is written with the clazz schema in the layout that parseListFrom reads
            // back.
            ProtostuffIOUtil.writeListTo(bos, (List) o, schema, buffer);
            return bos.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("序列化对象列表(" + o + ")发生异常!", e);
        } finally {
            buffer.clear();
        }
    }

    /**
     * 反序列化成列表
     *
     * @param bytes  数据
     * @param clazz  clazz
     * @param <T>--  未知类型
     * @return List<T>
     * @throws SerializationException 序列化异常
     */
    @Deprecated
    public static <T> List<T> deserializeProtoArray(byte[] bytes, Class<T> clazz) throws SerializationException {
        if (bytes == null) {
            return null;
        }
        // Unlike deserialize, empty bytes give an empty list here, while null still gives null.
        if (bytes.length == 0) {
            return new ArrayList<>();
        }
        Schema<T> schema = RuntimeSchema.getSchema(clazz);
        try {
            return ProtostuffIOUtil.parseListFrom(new ByteArrayInputStream(bytes), schema);
        } catch (IOException e) {
            throw new RuntimeException("反序列化对象列表发生异常!",e);
        }
    }
}
