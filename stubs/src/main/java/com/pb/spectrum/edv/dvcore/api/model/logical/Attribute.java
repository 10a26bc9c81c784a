// Stand-in for an outside model class: a named, typed attribute of an entity or link.
package com.pb.spectrum.edv.dvcore.api.model.logical;

public class Attribute {

    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
