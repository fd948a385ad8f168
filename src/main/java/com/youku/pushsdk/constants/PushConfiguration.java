package com.youku.pushsdk.constants;

/**
 * @Class PushConfiguration 
 * @Package com.youku.pushsdk.constants 
 * @Description: 配置数据
 */
public class PushConfiguration {

    /**
     * PUSH_SERVICE_PROCESS_NAME:   推送服务进程名
     * CLIENT_ID_SUFFIX:            和手机id拼接的后缀，标识系统版本
     * QoS:                         协议命令级别（0、1、2）
     * CONNECT_TIMEOUT:             连接超时
     * KEEP_ALIVE_TIME:             keep alive = 5 minutes
     * TEST_MQTT_SERVER_IP:         测试mqtt服务器地址
     * OFFICIAL_MQTT_SERVER_IP:     正式mqtt服务器地址
     * TEST_MQTT_SERVER_PORT:       测试mqtt服务端口
     * OFFICIAL_MQTT_SERVER_PORT:   正式mqtt服务端口
     * MQTT_SERVER_PORT:            当前配置mqtt服务端口
     * MQTT_SERVER:                 当前配置mqtt服务器地址
     */
    public static final String PUSH_SERVICE_PROCESS_NAME = "com.push.Youku_PushService";

    /**
     * Appended to the device id to form the client id. Changing it makes a new client id, so the
     * broker starts a separate session.
     */
    public static final String CLIENT_ID_SUFFIX = "/PSH2.1";

    public static final int QoS = 1;

    public static final int CONNECT_TIMEOUT = 10;

    /**
     * Paho takes this value in seconds, so 5 * 60 = 300 s. CONNECT_TIMEOUT above is also in
     * seconds.
     */
    public static final int KEEP_ALIVE_TIME = 5 * 60;

    public static final String TEST_MQTT_SERVER_IP = "dev-mqtt.push.example";

    public static final String OFFICIAL_MQTT_SERVER_IP = "mqtt.push.example";

    public static final int TEST_MQTT_SERVER_PORT = 443;

    public static final int OFFICIAL_MQTT_SERVER_PORT = 8080;

    /**
     * Mutable on purpose, and starts on the official host. Code that switches hosts must change
     * the port and the server together.
     */
    public static int MQTT_SERVER_PORT = OFFICIAL_MQTT_SERVER_PORT;

    public static String MQTT_SERVER = OFFICIAL_MQTT_SERVER_IP;
}
