/*
 * Result of a successful ad request: the VAST markup in adm and the skip settings. It is
 * Serializable, so it can be stored with Tools.saveObjToFile.
 */
package selmevex.deema.sdk.models;

import java.io.Serializable;

public class SuccessVideoResponse implements Serializable {
    private String adm;
    /**
     * Boxed, so it can be null; DeemaPlayer.loadVideoWithData treats null as false.
     */
    private Boolean skip;
    private int skipmin;

    public SuccessVideoResponse(String adm, Boolean skip, int skipmin) {
        this.adm = adm;
        this.skip = skip;
        this.skipmin = skipmin;
    }

    public String getAdm() {
        return adm;
    }

    public Boolean getSkip() {
        return skip;
    }

    public int getSkipmin() {
        return skipmin;
    }
}
