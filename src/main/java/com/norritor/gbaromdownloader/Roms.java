/*
 * Data holder for one rom entry, with getters only and no setters. RomAdapter reads the name,
 * language, cover art URL, download link and file name from it; totalDownloads is also public.
 */
package com.norritor.gbaromdownloader;

class Roms {

    private String romName,LANG,coverArt,downloadName,downloadLink;
    public int totalDownloads;
    private String language;
    private int rotation;

    public int getRotation() {
        return rotation;
    }

    public int getTotalDownloads() {
        return totalDownloads;
    }

    public String getCoverArt() {
        return coverArt;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getLANG() {
        return LANG;
    }

    public String getRomName() {
        return romName;
    }



    public String getDownloadName() {
        return downloadName;
    }

    public String getLanguage() {
        return language;
    }


}
