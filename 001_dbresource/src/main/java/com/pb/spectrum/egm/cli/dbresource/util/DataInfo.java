/*
 * A plain bean holding the descriptive fields of one data set (name, country, product,
 * description, vintage and path) plus two boolean flags, with getters, setters and a toString for
 * logging.
 */
package com.pb.spectrum.egm.cli.dbresource.util;

/**
 * JavaBean used to hold essential data information
 */
public class DataInfo {
    /**
     * Every String field starts null until its setter is called, and no setter checks its
     * argument.
     */
    private String dataName;
    private String dataCountry;
    private String dataProduct;
    private String dataDescription;
    private String dataVintage;
    private String dataPath;
    /**
     * Read through isUd and written through setUd; it is false until set.
     */
    private boolean ud;
    /**
     * Defaults to false, so a new instance reads as not valid until setDataValid(true) is called.
     */
    private boolean dataValid;

    public boolean isUd() {
        return ud;
    }

    public void setUd(boolean ud) {
        this.ud = ud;
    }

    public String getDataName() {
        return dataName;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public String getDataCountry() {
        return dataCountry;
    }

    public void setDataCountry(String dataCountry) {
        this.dataCountry = dataCountry;
    }

    public String getDataProduct() {
        return dataProduct;
    }

    public void setDataProduct(String dataProduct) {
        this.dataProduct = dataProduct;
    }

    public String getDataDescription() {
        return dataDescription;
    }

    public void setDataDescription(String dataDescription) {
        this.dataDescription = dataDescription;
    }

    public String getDataVintage() {
        return dataVintage;
    }

    public void setDataVintage(String dataVintage) {
        this.dataVintage = dataVintage;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public boolean isDataValid() {
        return dataValid;
    }

    public void setDataValid(boolean dataValid) {
        this.dataValid = dataValid;
    }

    @Override
    public String toString() {
        // Null fields print as 'null'; for example, a fresh instance gives
        // "DataInfo{dataName='null', ... isUd='false', dataValid=false}", with ud quoted and
        // labelled isUd while dataValid is not quoted.
        final StringBuilder sb = new StringBuilder("DataInfo{");
        sb.append("dataName='").append(dataName).append('\'');
        sb.append(", dataCountry='").append(dataCountry).append('\'');
        sb.append(", dataProduct='").append(dataProduct).append('\'');
        sb.append(", dataDescription='").append(dataDescription).append('\'');
        sb.append(", dataVintage='").append(dataVintage).append('\'');
        sb.append(", dataPath='").append(dataPath).append('\'');
        sb.append(", isUd='").append(ud).append('\'');
        sb.append(", dataValid=").append(dataValid);
        sb.append('}');
        return sb.toString();
    }
}
