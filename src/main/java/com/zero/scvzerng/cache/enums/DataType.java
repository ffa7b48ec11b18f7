package com.zero.scvzerng.cache.enums;

/**
 * How a cache value is encoded: a list of beans, a bean, or anything else through the generic wrapper.
 */
public enum DataType {
  ARRAY,
  BEAN,
  COMMON
}
