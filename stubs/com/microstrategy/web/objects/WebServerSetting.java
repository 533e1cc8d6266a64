/*
 * Stand-in for the MicroStrategy Web SDK and its Intelligence Server (not the real library): the
 * server is the metadata XML file named by -Diserver.metadata. See README.md.
 */
package com.microstrategy.web.objects;

public class WebServerSetting {
    String value;

    WebServerSetting(String value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
