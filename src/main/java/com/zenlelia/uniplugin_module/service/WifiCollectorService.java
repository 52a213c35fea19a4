package com.zenlelia.uniplugin_module.service;

/**
 * 采集器使用的独立服务，协议与WifiTcpService相同
 */
public class WifiCollectorService extends WifiTcpService {
}
