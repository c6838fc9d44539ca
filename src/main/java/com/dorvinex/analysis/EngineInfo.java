/*
 * A serializable record of one engine: its display name, its file name, and three integer flags
 * for active, user-supplied and downloaded.
 */
package com.dorvinex.analysis;

import java.io.Serializable;

public class EngineInfo implements Serializable
{
    /**
     * A fixed serialVersionUID keeps stored instances readable as long as the field layout stays
     * the same.
     */
    private static final long serialVersionUID = 1L;
    public EngineInfo(String engineDisplayName, String engineFileName, int isActive, int isUserEngine, int isDownloaded)
    {
        this.engineDisplayName = engineDisplayName;
        this.engineFileName = engineFileName;
        this.isActive = isActive;
        this.isUserEngine = isUserEngine;
        this.isDownloaded = isDownloaded;
    }

    public String engineDisplayName;
    public String engineFileName;
    /**
     * The flags are plain ints, and nothing here limits them to 0 or 1.
     */
    public int isActive;
    public int isUserEngine;
    public int isDownloaded;

    @Override
    public String toString() {
        return "EngineInfo [engineDisplayName=" + engineDisplayName
                + ", engineFileName=" + engineFileName + ", isActive="
                + isActive + ", isUserEngine=" + isUserEngine
                + ", isDownloaded=" + isDownloaded + "]";
    }
}
