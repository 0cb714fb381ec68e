/*
 * Holds three shorts, mode, type and value, all defaulting to zero; an instance is passed to
 * MsgClient.SetRelate.
 */
package com.sky.smarthome;

class MonitorInfo {
    short mode = 0;        // 连接模式
    short type = 0;        // 属性类型
    short value = 0;    // 属性值
}
