package com.norvarex.eleek;

public class GetServerUrl {
    
    static String url = "http://download-server.example:81/download/";
    
    /**
     * Get url of the fileserver
     * @return fileserver url
     */
    public static String getUrl() {
        return url;
    }

}
