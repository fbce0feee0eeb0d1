/*
 * Lists tcp and udp; the lower-case names are what name() returns and valueOf expects.
 */
package com.talvanor.player.constants;

/**
 * 传输层协议
 */
public enum TransportLayerProtocol {
    tcp,
    udp
}
