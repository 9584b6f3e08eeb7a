/*
 * Holds the file server base URL and rewrites URL hosts from the eleek.server system property.
 */
package com.norvarex.eleek;

public class GetServerUrl {
    
    static String url = "http://download-server.example:81/download/";
    
    /**
     * Get url of the fileserver
     * @return fileserver url
     */
    public static String getUrl() {
        return host(url);
    }

    /**
     * 设置了系统属性 eleek.server 时，以其替换 url 中的主机（端口、路径、参数不变）
     * @return 替换后的 url
     */
    public static String host(String url) {
        String server = System.getProperty("eleek.server");
        return server == null ? url : url.replaceFirst("//[^:/?]+", "//" + server);
    }

}
