package com.pb.spectrum.egm.cli.dbresource.util;

import java.util.Map;

/**
 * A database resource as the server keeps it: the product and module it belongs to, its name,
 * its pool size and its data properties.
 */
public class ConfigurationModel {
    private String product;
    private String module;
    private String name;
    private int maxActive;
    private Map<String, String> properties;

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
