package com.zero.scvzerng.cache.enums;

/**
 * No use of these constants appears in these files.
 */
public enum DataType {
  ARRAY,
  BEAN,
  COMMON
}
