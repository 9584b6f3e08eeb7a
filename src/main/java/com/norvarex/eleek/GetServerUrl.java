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
        if (server == null) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        int end = start;
        while (end < url.length() && ":/?".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(0, start) + server + url.substring(end);
    }

}
